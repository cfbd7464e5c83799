/*
 * Sends free-text feedback, with an optional contact number, as a form-encoded POST.
 * submitFeedback checks the input, builds the body and starts a FeedbackSendTask on the thread
 * pool. The task's send and writeBody open the connection, write the body and wait for a response
 * code. The result comes back as a SEND_STATUS, which onPostExecute passes to reportResult on the
 * main thread to clear the form or show a message. Only one task runs at a time, and onDestroy
 * cancels any task still running.
 */
package com.alnolia.phone.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alnolia.phone.KankanToolbarBaseMenuFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.update.AppVersion;
import com.alnolia.phone.util.KKToast;
import com.xiangchao.kankan.R;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackFragment extends KankanToolbarBaseMenuFragment {

    private Button submitButton;
    private EditText contentField;
    private EditText qqField;
    private FeedbackSendTask sendTask;
    /**
     * Character limit for the feedback text, enforced by contentWatcher.
     */
    private final int CONTENT_LENGTH_MAX = 500;

    private final TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // DO NOTHING
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // DO NOTHING
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String text = s.toString();
            // Pasting 520 characters cuts the text to the first 500 and puts the cursor at the
            // end. setText fires this watcher again, but the length is then 500, so it stops
            // there.
            if (text.length() > CONTENT_LENGTH_MAX) {
                contentField.setText(text.substring(0, CONTENT_LENGTH_MAX));
                contentField.setSelection(CONTENT_LENGTH_MAX);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("意见反馈");
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) PhoneKankanApplication.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(qqField.getApplicationWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling with true interrupts the worker thread, and reportResult then skips updating
        // the views of this fragment.
        if (sendTask != null) {
            sendTask.cancel(true);
            sendTask = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(102);
    }

    private void bindViews(View view) {
        submitButton = (Button) view.findViewById(R.id.feedback_submit);
        contentField = (EditText) view.findViewById(R.id.feedback_content);
        qqField = (EditText) view.findViewById(R.id.feedback_qqnum);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });

        contentField.addTextChangedListener(contentWatcher);
    }

    @TargetApi(11)
    private void submitFeedback() {
        // A tap while a send is still pending or running does nothing, so feedback is never sent
        // twice at once.
        if (sendTask == null || sendTask.getStatus() == AsyncTask.Status.FINISHED) {
            final String content = contentField.getText().toString().trim();
            final String qq = qqField.getText().toString().trim();
            // The contact number may be empty, but the content may not; whitespace-only content
            // counts as empty after trim.
            if (!TextUtils.isEmpty(content)) {
                StringBuilder builder = new StringBuilder();
                // For qq "123" and content "a&b", the body starts
                // "type=2&qq=123&content=a%26b&ext4=android&useragent=", followed by the app
                // version, OS release and device model separated by "|".
                builder.append("type=2")
                        .append("&qq=").append(encodeFormValue(qq))
                        .append("&content=").append(encodeFormValue(content))
                        .append("&ext4=android")
                        .append("&useragent=").append(AppVersion.getVersion())
                        .append("|").append(android.os.Build.VERSION.RELEASE)
                        .append("|").append(android.os.Build.MODEL);

                final String body = builder.toString();
                sendTask = new FeedbackSendTask();
                // executeOnExecutor needs API 11, which is why the method is annotated with
                // TargetApi(11); the thread pool lets this task run alongside other AsyncTasks.
                sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
            } else {
                KKToast.showText("您还没有填写反馈内容", Toast.LENGTH_SHORT);
            }
        }
    }

    // Keeps user text such as '&' or '=' from breaking the form body.
    private static String encodeFormValue(String value) {
        try {
            // UTF-8 support is required of every Java platform, so the fallback that returns the
            // raw text is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Result of one send: OK after a response, NO_NET for any IOException, and FAIL for an
     * interrupted send.
     */
    private enum SEND_STATUS {
        OK, FAIL, NO_NET
    }

    private class FeedbackSendTask extends AsyncTask<String, Void, SEND_STATUS> {

        private static final String SAVE_URL = "http://feedback.example/help/save.php";
        /**
         * A connect longer than 5 s or a read longer than 6 s throws an IOException, which send
         * reports as NO_NET.
         */
        private static final int CONNECT_TIMEOUT_MS = 5000;
        private static final int READ_TIMEOUT_MS = 6000;

        @Override
        protected SEND_STATUS doInBackground(String... params) {
            return send(params);
        }

        /**
         * Any IOException, including a timeout, reports NO_NET. OK means the body was sent and the
         * server answered.
         */
        protected SEND_STATUS send(String... bodyStrings) {
            try {
                writeBody(bodyStrings[0]);
            } catch (IOException e) {
                return SEND_STATUS.NO_NET;
            } catch (InterruptedException e) {
                // FAIL is reported when the send is interrupted; reportResult shows nothing for
                // it.
                return SEND_STATUS.FAIL;
            }

            return SEND_STATUS.OK;
        }

        protected void reportResult(SEND_STATUS status) {
            // Once onDestroy has cancelled the task, the fragment's views are left untouched.
            if (isCancelled()) {
                return;
            }
            switch (status) {
            case OK:
                // On success both fields are cleared, so the same text cannot be sent again by
                // mistake.
                contentField.setText("");
                qqField.setText("");
                contentField.requestFocus();
                KKToast.showText(getString(R.string.feedback_submit_success), Toast.LENGTH_SHORT);
                break;
            case NO_NET:
                KKToast.showText(getString(R.string.feedback_submit_failure), Toast.LENGTH_SHORT);
                break;
            // 未做处理
            case FAIL:
            default:
            }
        }

        /**
         * Sets up the connection without sending anything; setDoOutput(true) is needed for
         * getOutputStream in writeBody. If setup fails, the connection is dropped and the
         * exception passed on.
         */
        private HttpURLConnection openConnection() throws IOException {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(SAVE_URL);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                urlConnection.setReadTimeout(READ_TIMEOUT_MS);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Accept-Encoding", "gzip,deflate");

                return urlConnection;
            } catch (IOException e) {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                throw e;
            }
        }

        private void writeBody(String body) throws IOException, InterruptedException {
            // Open, write, then ask for the response code; any IOException along the way reaches
            // send.
            HttpURLConnection connection = openConnection();
            OutputStream out = null;

            try {
                out = connection.getOutputStream();
                out.write(body.getBytes());
                out.flush();
                out.close();
                // The request is only sent once the response is asked for.
                connection.getResponseCode();
            } finally {
                // Closes the stream again in case the write failed part way. The connection is
                // disconnected whether or not an exception is passed on.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
                connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(SEND_STATUS res) {
            // Runs on the main thread, which is why reportResult may touch the views and show
            // toasts.
            reportResult(res);
        }
    }

}
