/*
 * Stand-in for the HTTP client of an outside library that no registry serves: it really sends a
 * GET with the request's params URL-encoded, off the main thread, and hands the body of a 200
 * answer to the callback on the main thread; any other answer or a failure calls nothing.
 */
package com.cnet;

import android.os.AsyncTask;

import com.alnolia.phone.data.request.MCallback;
import com.alnolia.phone.data.request.MReqeust;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpRequester {

    private HttpRequester() {
    }

    public static void get(final String url, final MReqeust request, final MCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url + "?" + request.getQuery()).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    return connection.getResponseCode() == HttpURLConnection.HTTP_OK
                            ? IOUtils.toString(connection.getInputStream(), "UTF-8") : null;
                } catch (IOException e) {
                    return null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String body) {
                if (body != null) {
                    callback.success(body);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
