/*
 * Runs HTTP GET and POST requests off the main thread as Android AsyncTasks and reports each
 * outcome to one shared callback. get and post ignore null or empty URLs and start a new task; the
 * task's doInBackground opens an HTTP or HTTPS connection, records the status code and any
 * IOException, and reads the body as text. onPostExecute then chooses between onDataReceived and
 * onError. GET tasks share the client's useCache flag and etag, so with caching on, each GET sends
 * the etag the previous GET received.
 */
package uk.co.quarator.echo.network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import uk.co.quarator.echo.delegate.bbc.eventmodel.BBCMessage;
import uk.co.quarator.echo.interfaces.AsyncHttpClientCallback;
import uk.co.quarator.echo.util.EchoDebug;
import uk.co.quarator.echo.util.StringUtils;

public class AsyncHttpClient {

	/**
	 * Both timeouts are in milliseconds, so each is 10 seconds.
	 */
	public static final int READ_TIMEOUT = 10000;
	public static final int CONNECT_TIMEOUT = 10000;
	public static final String REQUEST_METHOD = "GET";
	public static final String ENCODING = "UTF-8";
	public static final int BUFFER_SIZE = 8;

	/**
	 * responseCode and exception are written in doInBackground and read in onPostExecute, which
	 * runs after it.
	 */
	private class HttpGetTask extends AsyncTask<String, Integer, String> {
		private IOException exception;
		private int responseCode;

		@Override
		protected String doInBackground(String... inputUrl) {
			String result = null;

			URL url;
			InputStream is = null;
			BufferedReader reader = null;
			HttpURLConnection urlConnection = null;

			try {
				url = new URL(inputUrl[0]);
				// Only the exact protocol "http" takes the plain branch; https URLs get an
				// HttpsURLConnection.
				if (url.getProtocol().equals("http")) {
					urlConnection = (HttpURLConnection) url.openConnection();
				} else {
					urlConnection = (HttpsURLConnection) url.openConnection();
				}

				// With caching on and an etag from an earlier GET, If-None-Match lets the server
				// answer 304 instead of resending the body.
				if (useCache) {
					urlConnection.setUseCaches(true);
					if (!StringUtils.isNullOrEmpty(etag)) {
						urlConnection.setRequestProperty("If-None-Match", etag);
					}
				}

				urlConnection.setReadTimeout(READ_TIMEOUT);
				urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
				urlConnection.setRequestMethod(REQUEST_METHOD);
				urlConnection.connect();
				// The status is stored before the body is read. If getInputStream then throws, as
				// HttpURLConnection does for codes of 400 and above, onPostExecute can still
				// report the code; a 404 becomes onError("404").
				responseCode = urlConnection.getResponseCode();
				// Each response overwrites the shared etag, with null if the header is absent,
				// which stops If-None-Match on the next GET.
				etag = urlConnection.getHeaderField("etag");
				is = urlConnection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is, ENCODING), BUFFER_SIZE);
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// readLine drops line terminators, so each line is rejoined with "\n" and the
					// result always ends in a newline when non-empty.
					stringBuilder.append(line).append("\n");
				}
				result = stringBuilder.toString();
			} catch (IOException e) {
				// On failure result stays null, and the exception is kept so onPostExecute can
				// tell a timeout apart.
				exception = e;
				EchoDebug.reportError(new RuntimeException(e), true);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						exception = e;
						EchoDebug.reportError(new RuntimeException(e), true);
					}
				}
				if (reader != null) {
					try{reader.close();}catch(IOException e){exception = e;EchoDebug.reportError(new RuntimeException(e), true);}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String output) {
			if (clientCallback != null) {
				// 304 Not Modified also counts as success and passes on whatever body was read.
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
					clientCallback.onDataReceived(output);
				} else if (exception != null && exception.getClass().equals(SocketTimeoutException.class)) {
					clientCallback.onError("timeout");
				} else {
					clientCallback.onError(String.valueOf(responseCode));
				}
			}
		}
	}

	/**
	 * The URL and message come in through the constructor; doInBackground also reads its message
	 * from data[0], which post fills with the same object.
	 */
	class HttpPostTask extends AsyncTask<BBCMessage, Integer, String> {
		private IOException exception;
		private int responseCode;
		private final String requestUrl;
		// The message of the post call that made this task.
		private final BBCMessage sentActivity;

		HttpPostTask(String requestUrl, BBCMessage sentActivity) {
			this.requestUrl = requestUrl;
			this.sentActivity = sentActivity;
		}

		@Override
		protected String doInBackground(BBCMessage... data) {
			String result = null;

			HttpURLConnection connection = null;

			try {
				// createConnection has already written the request body by the time connect is
				// called.
				connection = createConnection(data);
				connection.connect();
				responseCode = connection.getResponseCode();
				// A failing status usually makes getResponse return its fixed fallback text, so
				// onPostExecute relies on responseCode, not on the output.
				result = getResponse(connection);
			} catch (IOException e) {
				exception = e;
				EchoDebug.reportError(new RuntimeException(e), true);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		private HttpURLConnection createConnection(BBCMessage... data) throws IOException {
			URL url = new URL(requestUrl);
			HttpURLConnection connection;

			if (url.getProtocol().equals("http")) {
				connection = (HttpURLConnection) url.openConnection();
			} else {
				connection = (HttpsURLConnection) url.openConnection();
			}

			connection.setReadTimeout(READ_TIMEOUT);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; utf-8");
			// The identity and access tokens from the message are sent as request headers.
			connection.setRequestProperty("identity_token", data[0].getIdentityToken());
			connection.setRequestProperty("access_token", data[0].getAccessToken());
			connection.setRequestProperty("Accept", "application/json");
			connection.setDoOutput(true);

			String body = data[0].toJsonString();
			// The writer has no charset argument, so the platform default is used. Closing it
			// finishes the body before the response is read.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
			writer.write(body);
			writer.close();
			return connection;
		}

		private String getResponse(HttpURLConnection connection) throws IOException {
			String result;

			InputStream is = null;
			BufferedReader reader = null;

			try {
				is = connection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is, ENCODING), BUFFER_SIZE);
				StringBuilder stringBuilder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				result = stringBuilder.toString();
			} catch (Throwable e) {
				result = "Unable to obtain response";
			}

			// The streams are closed outside the try, so a close failure propagates to
			// doInBackground's IOException handler.
			if (is != null) {
				is.close();
			}

			if (reader != null) {
				reader.close();
			}

			return result;
		}

		@Override
		protected void onPostExecute(final String output) {
			if (clientCallback != null) {
				// Unlike GET, only 200 counts as success here. sentActivity is this task's own
				// message, even when later posts have been made since.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					clientCallback.onDataReceived(output);
				} else if (exception != null && exception.getClass().equals(SocketTimeoutException.class)) {
					clientCallback.onError("timeout", sentActivity);
				} else {
					clientCallback.onError(String.valueOf(responseCode), sentActivity);
				}
			}
		}
	}

	/**
	 * Null or empty URLs are dropped silently. Each call creates a fresh task, because an
	 * AsyncTask can run only once.
	 */
	public void get(final String urlString) {
		if (urlString != null && !urlString.equals("")) {
			HttpGetTask task = new HttpGetTask();
			task.execute(urlString);
		}
	}

	public void post(final String urlString, BBCMessage activity) {
		if (urlString != null && !urlString.equals("")) {
			HttpPostTask task = new HttpPostTask(urlString, activity);
			task.execute(activity);
		}
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	/**
	 * etag is shared by every GET task this client starts.
	 */
	protected boolean useCache = false;
	protected String etag;

	/**
	 * The callback is read when each task finishes, so the callback set at that moment gets the
	 * result.
	 */
	private AsyncHttpClientCallback clientCallback;

	public void setCallbackClass(AsyncHttpClientCallback clientCallback) {
		this.clientCallback = clientCallback;
	}
}
