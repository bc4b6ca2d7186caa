/*
 * Runs HTTP GET or POST requests on an AsyncTask and reports the outcome to an HttpCallback on the
 * main thread. sendAsyncRequest builds an HttpAsyncTask, attaches the callback and starts it with
 * the url and "GET". doInBackground hands both strings to executeRequest, which sets the response
 * field and returns the body text. onPreExecute starts a 10 second timer on the main looper that
 * cancels a still-running task and reports failure. onPostExecute picks onSuccess or onFailure by
 * whether response was set, so the task's public fields have to be filled before it is started.
 */
package com.calsatra.gapps.service;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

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

import com.calsatra.gapps.util.Logger;

public class HttpRequest {
    /**
     * Called on the main thread. onSuccess gets the raw response and its body text for any HTTP
     * status. onFailure gets a message that may be empty, as on timeout or after an exception.
     */
    public interface HttpCallback {
        public void onSuccess(HttpResponse response, String content);
        public void onFailure(String message);
    }
    /**
     * One instance serves one request; an AsyncTask can be executed only once, so sendAsyncRequest
     * builds a new task for every call.
     */
    private static class HttpAsyncTask extends AsyncTask<String, Void, String> {

        private String TAG = "HttpAsyncTask";

        private final String CHARSET = "UTF-8";
        /**
         * Measured from onPreExecute. It is also the timer's tick interval, and onTick does
         * nothing, so only onFinish matters.
         */
        private final int TIMEOUT_MS = 10 * 1000;

        public List<NameValuePair> headers;
        /**
         * For POST, formParams win over body when set, and body is sent only when non-empty; a GET
         * sends neither.
         */
        public List<NameValuePair> formParams;
        public String body;
        public RequestParams params;
        /**
         * Non-null only when an HTTP response arrived; after an exception or an unknown method it
         * stays or becomes null, which onPostExecute treats as failure.
         */
        public HttpResponse response;
        public HttpCallback callback;

        private HttpAsyncTask()
        {
            this.params = null;
            this.headers = null;
            this.formParams = null;
            this.body = "";
            this.response = null;
            this.callback = null;
        }

        /**
         * Lines are joined without their line breaks, so a multi-line body comes back as one line.
         * The stream is closed once the end is reached, or a read fails.
         */
        private String readStream(InputStream is) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String result = "";

            String line;
            try {
                while ((line = reader.readLine()) != null)
                {
                    result += line;
                }
            } finally {
                is.close();
            }
            return result;
        }

        /**
         * Returns the response body as text, or "" when no request was sent or the call threw; on
         * a throw response is reset to null so the failure path runs. Example: a 404 with an HTML
         * page still sets response and returns the page, so the caller gets onSuccess.
         */
        private String executeRequest(String url, String method)
        {
            String result = "";

            try {
                HttpResponse res = null;
                HttpClient client = new DefaultHttpClient();
                if (method == "GET") {
                    HttpGet request = new HttpGet(url);
                    if (this.headers != null) {
                        for(NameValuePair header : this.headers) {
                            request.addHeader(header.getName(), header.getValue());
                        }
                    }
                    res = client.execute(request);
                }
                else if (method == "POST") {
                    HttpPost request = new HttpPost(url);
                    if (this.headers != null) {
                        for(NameValuePair header : this.headers) {
                            request.addHeader(header.getName(), header.getValue());
                        }
                    }
                    if (this.formParams != null) {
                        request.setEntity(new UrlEncodedFormEntity(this.formParams, CHARSET));
                    }
                    else if (body.length() > 0) {
                        request.setEntity(new StringEntity(body, CHARSET));
                    }
                    res = client.execute(request);
                }
                if (res == null) {
                    result = "";
                }
                else {
                    // read response stream
                    // A response without an entity, such as 204 No Content, has an empty body.
                    InputStream is = res.getEntity() != null ? res.getEntity().getContent() : null;
                    if (is != null) {
                        result = readStream(is);
                    }
                    else if (res.getEntity() != null) {
                        // The entity exists but getContent() gave null, so a fixed marker text is
                        // returned in place of a body.
                        result = "Did not work!";
                    }

                    // Add parameters if there's any.
                    if (this.params != null && this.params.getParams() != null) {
                        List<NameValuePair> lstParam = new ArrayList<NameValuePair>();
                        for (Map.Entry<String, String> entry : this.params.getParams().entrySet()) {
                            lstParam.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                        }
                        if (!lstParam.isEmpty()) {
                            for(NameValuePair header : lstParam) {
                                ((HttpMessage) client).addHeader(header.getName(), header.getValue());
                            }
                        }
                    }

                    this.response = res;
                }
            }
            catch (Exception e) {
                Logger.logMessage(e.getLocalizedMessage());
                this.response = null;
            }
            return result;
        }

        /**
         * Generic over any AsyncTask. On API 11 and later it runs on the shared thread pool so
         * several requests can run at once; older devices use execute().
         */
        @SuppressLint("NewApi")
        public static <P, T extends AsyncTask<P, ?, ?>> void executeTask(T task, P... param) {
            // Have to check whether the device supports the executeOnExecutor method
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(THREAD_POOL_EXECUTOR, param);
            } else {
                task.execute(param);
            }
        }

        /*
        `params` has 2 parameters.
        params[0] : Http url
         params[1] : method ('GET' or 'POST')
         */
        @Override
        protected String doInBackground(String... params) {

            // params comes from the execute() call: params[0] is the url.
            Logger.logMessage("params[0] : " + params[0] + " params[1] : " + params[1]);
            // Both entries are read, so passing fewer than two strings throws; sendAsyncRequest
            // passes the url and "GET".
            return executeRequest(params[0], params[1]);
        }

        @Override
        protected void onPreExecute() {
            final HttpAsyncTask task = this;
            // onPreExecute runs on the main thread. Posting through a main-looper Handler creates
            // the CountDownTimer on that looper, so onFinish is delivered on the main thread too.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new CountDownTimer(TIMEOUT_MS, TIMEOUT_MS) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // Only a task still RUNNING is cancelled; a FINISHED task has already
                            // reported through onPostExecute. cancel(false) does not stop the
                            // blocking request, but a cancelled AsyncTask calls onCancelled
                            // instead of onPostExecute, so the callback is not also told
                            // onSuccess.
                            if (task.getStatus() == Status.RUNNING) {
                                task.cancel(false);
                                Logger.logMessage("[onPreExecute] network connection was timeout.");
                                if (callback != null) {
                                    callback.onFailure("");
                                }
                            }
                        }
                    }.start();
                }
            }, 0);
        }

        @Override
        protected void onPostExecute(String result) {
            Logger.logMessage("[onPostExecute] result : " + result);
            // A set response means some HTTP response arrived, whatever its status code.
            if (this.response != null) {
                if (callback != null) {
                    callback.onSuccess(this.response, result);
                }
            }
            else {
                if (callback != null) {
                    callback.onFailure(result);
                }
            }

        }
    }
    public static void sendAsyncRequest(final String url, final HttpCallback callback)
    {
        // An empty url starts nothing and the callback is never called; a null url throws on
        // length().
        if (url.length() > 0) {
            Logger.logMessage("[sendAsyncRequest] url : " + url);
            HttpAsyncTask task = new HttpAsyncTask();
            task.callback = callback;
            HttpAsyncTask.executeTask(task, url, "GET");
        }
    }
}
