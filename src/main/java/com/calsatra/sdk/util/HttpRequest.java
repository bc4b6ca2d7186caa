/*
 * Sends one HTTP GET or POST on a background AsyncTask and reports the outcome to a
 * ResponseCallback on the main thread. send builds an HttpTask, fills its fields, and passes url
 * and method as the task's two arguments. doInBackground runs request, which stores the
 * HttpResponse in the task and returns the body text. onPostExecute then calls onSuccess when a
 * response was stored and onFailure otherwise. onPreExecute starts a 10-second timer that cancels
 * a still-running task and calls onFailure with an empty string.
 */
package com.calsatra.sdk.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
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
import org.apache.http.protocol.HTTP;

public class HttpRequest {

	/**
	 * onSuccess gets the response after its body has already been read into responseData, so the
	 * entity stream is consumed.
	 */
	public interface ResponseCallback
	{
		public void onSuccess(HttpResponse response, String responseData);
		public void onFailure(String responseData);
	}


	/**
	 * Each instance serves one request. The public fields are set before execution and read back
	 * by onPostExecute.
	 */
	private static class HttpTask extends AsyncTask<String, String, String> {

		private String TAG = "HttpAsyncTask";
		private final String charset = "UTF-8";
		private final int timeoutMs = 10000;
		public RequestParams params = null;
		public List<NameValuePair> headers = null;
		public List<NameValuePair> formParams = null;
		public String body = "";
		/**
		 * Written on the worker thread by request and read in onPostExecute. It stays null when
		 * the request threw or the method was neither "GET" nor "POST".
		 */
		public HttpResponse response = null;
		public ResponseCallback callback = null;

		/**
		 * Reads the whole stream with the platform default charset and drops line terminators, so
		 * "a\nb" comes back as "ab". Closes the stream, also when a read fails.
		 */
		private String readStream(InputStream is) throws IOException {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			String responseStr, line;
			responseStr = "";
			try {
				while ((line = reader.readLine()) != null) {
					responseStr += line;
				}
			} finally {
				is.close();
			}
			return responseStr;
		}

		/**
		 * Method names are compared exactly, so "get" sends nothing, returns "" and ends in
		 * onFailure.
		 */
		private String request(String url, String method) {

			String responseStr = "";

			try {
				HttpClient hc = new DefaultHttpClient();
				HttpResponse hr = null;

				if ("GET".equals(method)) {
					HttpGet get = new HttpGet(url);
					if (headers != null) {
						for (NameValuePair header : headers) {
							get.addHeader(header.getName(), header.getValue());
						}
					}
					hr = hc.execute(get);
				} else if ("POST".equals(method)) {
					HttpPost post = new HttpPost(url);
					if (headers != null) {
						for (NameValuePair header : headers) {
							post.addHeader(header.getName(), header.getValue());
						}
					}
					// Form parameters take precedence. The raw body is sent only when there are
					// none and it is non-empty.
					if (formParams != null)
						post.setEntity(new UrlEncodedFormEntity(formParams,
								HTTP.UTF_8));
					else
					if (body.length() > 0)
						post.setEntity(new StringEntity(body, charset));
					hr = hc.execute(post);
				}

				if (hr == null) {
					responseStr = "";
				}
				else {
					// A response without an entity, such as 204 No Content, has an empty body.
					InputStream is = hr.getEntity() != null ? hr.getEntity().getContent() : null;
					if (is != null) {
						responseStr = readStream(is);
					} else if (hr.getEntity() != null) {
						// An entity whose content stream is null gives this placeholder text
						// instead of an empty body.
						responseStr = "Did not work!";
					}

					if (params != null && params.getParams() != null) {
						List<NameValuePair> headers = new ArrayList<NameValuePair>();
						for (Map.Entry<String, String> entry : params.getParams().entrySet()) {
							headers.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
						}
						if (!headers.isEmpty()) {
							for (NameValuePair header : headers) {
								((HttpMessage) hc).addHeader(header.getName(),
										header.getValue());
							}
						}
					}

					response = hr;
				}
			} catch (Exception e) {
				Logger.logMessage(e.getLocalizedMessage());
				response = null;
			}

			return responseStr;
		}

		@SuppressLint("NewApi")
		public static <P, T extends AsyncTask<P, ?, ?>> void executeTask(T task, P... args) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
			} else {
				task.execute(args);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			Logger.logMessage("params[0] : " + params[0] + " params[1] : " + params[1]);
			return request(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			Logger.logMessage("[onPostExecute] result : " + result);

			if (response != null) {
				if (callback != null)
					callback.onSuccess(response, result);
			}
			else {
				if (callback != null)
					callback.onFailure(result);
			}
		}

		@Override
		protected void onPreExecute() {

			final HttpTask task = this;

			// The timer is built inside a main-looper runnable because CountDownTimer posts
			// through a Handler on the looper of the thread that creates it.
			new Handler(Looper.getMainLooper()).postDelayed(
					new Runnable() {
						public void run() {
							// The interval equals the total time, so onTick adds nothing and
							// onFinish fires after 10000 ms.
							new CountDownTimer(timeoutMs, timeoutMs) {
								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									if (task.getStatus() == AsyncTask.Status.RUNNING) {
										// cancel(false) does not interrupt the worker. Because the
										// task is cancelled, AsyncTask skips onPostExecute, so
										// this onFailure is the only callback.
										task.cancel(false);	// timeout
										Logger.logMessage("[onPreExecute] network connection was timeout.");
										if (callback != null)
											callback.onFailure("");
									}
								}
							}.start();
						}
					}, 0);
		}
		
	}

	/**
	 * An empty url sends nothing and calls no callback. Form parameters and headers are cleared,
	 * so only the body string is sent.
	 */
	static public void send(String url, String method, String body,
			ResponseCallback callback) {

		if (url.length() > 0) {
			Logger.logMessage("[sendAsyncRequest] url : " + url);

			HttpTask http = new HttpTask();

			http.formParams = null;
			http.headers = null;
			http.body = body;
			http.callback = callback;
			HttpTask.executeTask(http, url, method);
		}

	}
}
