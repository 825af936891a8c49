/*
 * Callers build the map, set the callback and optionally the dialog flag, then call execute once,
 * because an AsyncTask runs only once. onPreExecute may show a dialog, doInBackground does the
 * whole POST and read, and onPostExecute closes the dialog and hands over the answer. Failures
 * never reach the callback as exceptions; they arrive as "". A map without "website" makes the URL
 * constructor throw, which also ends as "".
 */
package cn.com.elrotor.android.outdoor.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.elrotor.android.outdoor.unit.Content;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a form to a server address off the main thread. The map's "website" entry is the address;
 * every other entry is a form field, sent UTF-8 url-encoded. The answer body, or "" on a non-200
 * answer or any failure, goes to the MyHttpResponse on the main thread.
 */
public class HttpAsyncTask extends AsyncTask<HashMap<String, String>, Void, String> {

	/**
	 * Used for both connecting and reading, in milliseconds, so each phase gives up after 15 s.
	 */
	private static final int TIMEOUT = 15000;

	private Context mContext;
	private boolean mShowProgress = true;
	private MyHttpResponse mResponseCallback;
	private ProgressDialog mProgressDialog;

	public HttpAsyncTask(Context context) {
		mContext = context;
	}

	/**
	 * Whether a progress dialog shows while the call runs (default true).
	 */
	public void setShowProgress(boolean showProgress) {
		mShowProgress = showProgress;
	}

	public void setResponseCallback(MyHttpResponse callback) {
		mResponseCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Only an Activity that is still running can hold a dialog.
		if (mShowProgress && mContext instanceof Activity
				&& !((Activity) mContext).isFinishing()) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("正在加载，请稍候...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}

	@Override
	protected String doInBackground(HashMap<String, String>... params) {
		// With no map there is no address, so the callback gets "" and no network call is made.
		if (params == null || params.length == 0 || params[0] == null) {
			return "";
		}
		HashMap<String, String> map = params[0];
		String result = "";
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// The address entry is kept out of the body. The order of the other fields follows
				// HashMap iteration and is not fixed.
				if (entry.getKey().equals("website")) {
					continue;
				}
				if (form.length() > 0) {
					form.append('&');
				}
				// A null value is sent as an empty field: a=null becomes "a=".
				String value = entry.getValue() == null ? "" : entry.getValue();
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				form.append('=');
				form.append(URLEncoder.encode(value, "UTF-8"));
			}
			// The length comes from the encoded bytes, so the fixed streaming length matches
			// exactly what is written.
			byte[] body = form.toString().getBytes("UTF-8");
			if (Content.DEBUG)
				Log.e("debug", "HttpAsyncTask website=" + map.get("website"));

			conn = (HttpURLConnection) new URL(map.get("website")).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// The body streams out without being buffered whole, so writing a different byte count
			// than declared would fail the request.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int code = conn.getResponseCode();
			if (Content.DEBUG)
				Log.e("debug", "HttpAsyncTask StatusCode=" + code);
			// Any other code, even another 2xx, leaves result as "" and the body unread.
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					bytes.write(buf, 0, n);
				}
				in.close();
				result = new String(bytes.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
			if (Content.DEBUG)
				Log.e("debug", "HttpAsyncTask failed: " + e);
			result = "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The dialog exists only if onPreExecute created it.
		if (mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// the window may already be gone
			}
			mProgressDialog = null;
		}
		if (mResponseCallback != null) {
			// A null result is turned into "", so callers only need to test for empty.
			mResponseCallback.HttpResponseCallback(result == null ? "" : result);
		}
	}
}
