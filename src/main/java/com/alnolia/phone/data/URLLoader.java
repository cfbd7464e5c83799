package com.alnolia.phone.data;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an API URL and parses its Response envelope with Gson. Blocks, so call it off the main
 * thread.
 */
public class URLLoader {

    private static final URLLoader instance = new URLLoader();

    private final Gson gson = new Gson();

    public static URLLoader getInstance() {
        return instance;
    }

    /**
     * type is the Response type to parse, such as Response&lt;MovieList&gt;. Returns its data, or
     * null when the request fails or rtn is not 0.
     */
    public Object loadObject(String url, Type type) {
        return loadObject(url, null, type);
    }

    /**
     * Posts the form body when it is not null.
     */
    public Object loadObject(String url, String formBody, Type type) {
        Response<?> response = loadResponse(url, formBody, type);
        return response != null && response.rtn == 0 ? response.data : null;
    }

    /**
     * The whole answer, whatever its rtn; null when the request fails.
     */
    public Response<?> loadResponse(String url, String formBody, Type type) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (formBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(formBody.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return gson.fromJson(new InputStreamReader(connection.getInputStream(), "UTF-8"), type);
        } catch (IOException | JsonParseException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
