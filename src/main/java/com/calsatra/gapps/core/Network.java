/*
 * Sends HTTP GET or POST requests off the main thread and reports the outcome to a
 * NetworkListener. Each sendAsyncRequest overload fills the fields of a fresh HttpAsyncTask
 * (headers, form body or JSON body, listener) and starts it with the URL and method as parameters.
 * doInBackground runs requestHttp, which stores the HttpResponse on the task and returns the body
 * text. onPostExecute then calls didFinished when a response object exists and didFailed
 * otherwise. A timer started from onPreExecute cancels a task still running after ten seconds and
 * reports didFailed with an empty string instead.
 */
package com.calsatra.gapps.core;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.calsatra.gapps.util.GPLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Network {

    /**
     * Both callbacks run on the main thread; didFinished gets the raw response plus its body text,
     * and didFailed gets whatever body text was read, often empty.
     */
    public interface NetworkListener {
        void didFinished(HttpResponse httpResponse, String result);
        void didFailed(String result);
    };

    /**
     * An empty url does nothing and the listener is never called. No headers are sent, and method
     * should be GET or POST, since requestHttp sends nothing for any other value and the request
     * ends in didFailed.
     */
    public static void sendAsyncRequest(String url, String method, List<NameValuePair> body, NetworkListener listener) {
        if (url.length() > 0) {
            GPLog.pushLog("[sendAsyncRequest] url : " + url);
            HttpAsyncTask task = new HttpAsyncTask();
            task.mBody = body;
            task.mHeader = null;
            task.mListener = listener;
            HttpAsyncTask.execute(task, new String[]{url, method});
        }
    }

    /**
     * Plain GET with no headers and no body.
     */
    public static void sendAsyncRequest(String url, NetworkListener listener) {
        if (url.length() > 0) {
            GPLog.pushLog("[sendAsyncRequest] url : " + url);
            HttpAsyncTask task = new HttpAsyncTask();
            task.mListener = listener;
            HttpAsyncTask.execute(task, new String[]{url, "GET"});
        }
    }

    /**
     * Most general form: headers apply to both GET and POST, while the form body is used only for
     * POST.
     */
    public static void sendAsyncRequest(String url, String method, List<NameValuePair> header, List<NameValuePair> body, NetworkListener listener) {
        if (url.length() > 0) {
            GPLog.pushLog("[sendAsyncRequest] url : " + url);
            HttpAsyncTask task = new HttpAsyncTask();
            task.mBody = body;
            task.mHeader = header;
            task.mListener = listener;
            HttpAsyncTask.execute(task, new String[]{url, method});
        }
    }

    /**
     * GET with extra headers and no body.
     */
    public static void sendAsyncRequest(String url, List<NameValuePair> header, NetworkListener listener) {
        if (url.length() > 0) {
            GPLog.pushLog("[sendAsyncRequest] url : " + url);
            HttpAsyncTask task = new HttpAsyncTask();
            task.mBody = null;
            task.mHeader = header;
            task.mListener = listener;
            HttpAsyncTask.execute(task, new String[]{url, "GET"});
        }
    }

    /**
     * Always POST, with the body URL-encoded as form fields in UTF-8.
     */
    public static void sendAsyncRequest(String url, List<NameValuePair> header, List<NameValuePair> body, NetworkListener listener) {
        if (url.length() > 0) {
            GPLog.pushLog("[sendAsyncRequest] url : " + url);
            HttpAsyncTask task = new HttpAsyncTask();
            task.mBody = body;
            task.mHeader = header;
            task.mListener = listener;
            HttpAsyncTask.execute(task, new String[]{url, "POST"});
        }
    }

    /**
     * The string is sent as a UTF-8 StringEntity only for a POST, and no Content-Type header is
     * added here. A null body makes the mBodyJson length check throw inside requestHttp; that
     * exception is caught there and reported through didFailed.
     */
    public static void sendAsyncRequestJSON(String url, String method, String body, NetworkListener listener) {
        if (url.length() > 0) {
            GPLog.pushLog("[sendAsyncRequest] url : " + url);
            HttpAsyncTask task = new HttpAsyncTask();
            task.mBody = null;
            task.mHeader = null;
            task.mBodyJson = body;
            task.mListener = listener;
            HttpAsyncTask.execute(task, new String[]{url, method});
        }
    }

    private static class HttpAsyncTask extends AsyncTask<String, String, String> {
        private String TAG = "HttpAsyncTask";

        private final String DEFAULT_CHARSET      = "UTF-8";
        private final int NETWORK_TIMEOUT_MILLISEC = 10000;

        public RequestParams mParams = null;

        public List<NameValuePair> mHeader = null;
        public List<NameValuePair> mBody   = null;
        /**
         * Defaults to an empty string, so a POST with neither a form body nor JSON is sent with no
         * entity.
         */
        public String mBodyJson            = "";

        /**
         * Set only once a response has been received and read; onPostExecute treats its presence
         * as success.
         */
        public HttpResponse mHttpResponse = null;
        public NetworkListener mListener  = null;

        public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task) {
            execute(task, (P[]) null);
        }

        /**
         * On API 11 and later, tasks go to the shared thread pool, so several requests run in
         * parallel instead of one after another; older versions fall back to plain execute.
         */
        @SuppressLint("NewApi")
        public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task,
                                                                     P... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the URL and params[1] the method, in the order every sendAsyncRequest
            // overload passes them.
            GPLog.pushLog("params[0] : " + params[0] + " params[1] : " + params[1]);
            return requestHttp(params[0], params[1]);
        }

        @Override
        protected void onPreExecute() {
            // Posting through a main-looper Handler creates the CountDownTimer on the main thread,
            // so onFinish and the didFailed call also run there.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final HttpAsyncTask task = this;
            mHandler.postDelayed(new Runnable() {
                public void run() {

                    // Cancels the request if it is still running once the timeout elapses.
                    new CountDownTimer(NETWORK_TIMEOUT_MILLISEC, NETWORK_TIMEOUT_MILLISEC) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            // Only a task still RUNNING is cancelled. cancel(false) lets
                            // doInBackground finish, but AsyncTask then calls onCancelled instead
                            // of onPostExecute, so this didFailed("") is the only callback. For
                            // example, a server that answers after 12 seconds still completes the
                            // request, but its result is discarded.
                            if (task.getStatus() == Status.RUNNING) {
                                task.cancel(false);

                                GPLog.pushLog("[onPreExecute] network connection was timeout.");

                                if (mListener != null) {
                                    mListener.didFailed("");
                                }
                            }
                        }
                    }.start();
                }
            }, 0);
        }

        @Override
        protected void onPostExecute(String result) {
            GPLog.pushLog("[onPostExecute] result : " + result);

            // Success means a response object came back, whatever the HTTP status; a 404 or 500
            // still reaches didFinished with its body, so listeners must check the status
            // themselves.
            if (mHttpResponse != null) {
                if (mListener != null) {
                    mListener.didFinished(mHttpResponse, result);
                }
            } else {
                if (mListener != null) {
                    mListener.didFailed(result);
                }
            }
        }

        /**
         * Returns the body text, or "" when the method is neither GET nor POST, when the response
         * has no entity, or when an exception occurs. Any exception is logged and leaves
         * mHttpResponse null, so the listener receives didFailed.
         */
        private String requestHttp(String url, String method) {
            HttpResponse LResponse = null;
            String result = "";

            try {
                // A new client is created for each request, so no cookies or connections carry
                // over between calls.
                HttpClient httpclient = new DefaultHttpClient();

                if ("GET".equals(method)) {
                    HttpGet get = new HttpGet(url);

                    if (mHeader != null) {
                        for (NameValuePair h : mHeader) {
                            get.addHeader(h.getName(), h.getValue());
                        }
                    }

                    LResponse = httpclient.execute(get);
                } else if ("POST".equals(method)) {
                    HttpPost post = new HttpPost(url);

                    if (mHeader != null) {
                        for (NameValuePair h : mHeader) {
                            post.addHeader(h.getName(), h.getValue());
                        }
                    }

                    // The form body takes precedence over the JSON body, and only one entity is
                    // ever set.
                    if (mBody != null) {
                        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                            mBody, "UTF-8");
                        post.setEntity(entity);
                    } else if (mBodyJson.length() > 0) {
                        StringEntity entity = new StringEntity(mBodyJson, "UTF-8");
                        post.setEntity(entity);
                    }

                    LResponse = httpclient.execute(post);
                }

                if (LResponse == null) {
                    result = "";
                } else {
                    // A response without an entity, such as 204 No Content, has an empty body.
                    InputStream inputStream = LResponse.getEntity() != null ? LResponse.getEntity().getContent() : null;

                    // An entity whose content stream is null gives the text "Did not work!", while
                    // a response with no entity at all gives "".
                    if (inputStream != null)
                        result = convertInputStreamToString(inputStream);
                    else if (LResponse.getEntity() != null)
                        result = "Did not work!";

                    if ((mParams != null) && (mParams.getHeaders() != null)) {
                        List<NameValuePair> headers = new ArrayList<NameValuePair>();;

                        for (Map.Entry<String, String> entry : mParams.getHeaders().entrySet()) {
                            headers.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                        }

                        if (!headers.isEmpty()) {
                            for (NameValuePair h : headers) {
                                ((HttpMessage) httpclient).addHeader(h.getName(), h.getValue());
                            }
                        }
                    }

                    // Stored only after the body has been read, so a failure while reading leaves
                    // the response unset and ends in didFailed.
                    mHttpResponse = LResponse;
                }
            } catch (Exception e) {
                GPLog.pushLog(e.getLocalizedMessage());
                mHttpResponse = null;
            }

            return result;
        }

        /**
         * Joins the lines read with the default charset and drops line breaks, so "a\nb" becomes
         * "ab". The stream is closed even when reading fails.
         */
        private String convertInputStreamToString(InputStream inputStream)
            throws IOException {
            BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
            String line = "";
            String result = "";

            try {
                while ((line = bufferedReader.readLine()) != null)
                    result += line;
            } finally {
                inputStream.close();
            }

            return result;
        }
    }
}
