/*
 * checkUpdatesManually posts to the version endpoint through HttpAsyncTask with no dialog, and the
 * answer arrives on the main thread. There, a higher versionCode, a non-empty url and an allowed
 * network together start download on a new thread. download writes the file, then posts to the
 * main looper, so updateInfo is set and observers are notified only once the file is complete.
 * Observers must be added before the check; getUpdateInfo() stays null until then. A failure at
 * any step ends the check with no notification.
 */
package cn.com.elrotor.android.outdoor.versionupdate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Asks the server for the newest version. When its version code is above the installed one and
 * the network allows it (wifi, or mobile once enableMobileUpdates() was called) it downloads the
 * apk to storage on a background thread, then notifies the observers on the main thread with
 * "autoupdate_got_update"; getUpdateInfo() then gives the version name and the file.
 */
public class AutoUpdateApk extends Observable {

	public static final String AUTOUPDATE_GOT_UPDATE = "autoupdate_got_update";

	/**
	 * Static, so enabling mobile downloads applies to every instance for the rest of the process.
	 */
	private static boolean mobileUpdates = false;

	private Context context;
	private UpdateInfo updateInfo;
	private Handler handler;

	public AutoUpdateApk(Context context) {
		this.context = context;
		// Bound to the main looper, so posts from the download thread run on the UI thread,
		// whichever thread built this object.
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Allows downloads over the mobile network too.
	 */
	public static void enableMobileUpdates() {
		mobileUpdates = true;
	}

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public void checkUpdatesManually() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=Other&act=version");
		HttpAsyncTask task = new HttpAsyncTask(context);
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String res) {
				if (Content.DEBUG)
					Log.e("debug", "checkUpdates res=" + res);
				if (TextUtils.isEmpty(res)) {
					return;
				}
				try {
					JSONObject json = new JSONObject(res);
					// optString gives "" when status is absent, so a missing status ends the check
					// like any status other than "1".
					if (!json.optString("status").equals("1")) {
						return;
					}
					JSONObject data = json.getJSONObject("data");
					int versionCode = data.optInt("versionCode");
					String versionName = data.optString("versionName");
					String url = data.optString("url");
					// Example: with 12 installed, a server versionCode of 13 with a url over wifi
					// starts a download; 12, or an empty url, does nothing.
					if (versionCode > getInstalledVersionCode()
							&& !TextUtils.isEmpty(url) && isNetworkAllowed()) {
						download(versionCode, versionName, url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		task.execute(map);
	}

	private int getInstalledVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returning 0 makes any server versionCode above 0 count as newer.
			return 0;
		}
	}

	private boolean isNetworkAllowed() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager, no active network, or a disconnected network all mean no
		// download.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		// Any other network type, and mobile before enableMobileUpdates(), returns false.
		return info.getType() == ConnectivityManager.TYPE_MOBILE && mobileUpdates;
	}

	private void download(final int versionCode, final String versionName,
			final String url) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// Tries the app's own external directory first and falls back to a folder
					// under the external storage root when that is unavailable.
					File dir = context.getExternalFilesDir(null);
					if (dir == null) {
						dir = new File(Environment.getExternalStorageDirectory(),
								"vocoutdoor");
					}
					dir.mkdirs();
					// Named by versionCode, so downloading the same version again overwrites the
					// earlier file.
					File file = new File(dir, "outdoor_" + versionCode + ".apk");
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						if (Content.DEBUG)
							Log.e("debug", "apk download failed code=" + conn.getResponseCode());
						return;
					}
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
					final UpdateInfo info = new UpdateInfo(versionName,
							file.getAbsolutePath());
					// updateInfo is assigned on the main thread, right before the notification, so
					// observers reading getUpdateInfo() there see the new value.
					handler.post(new Runnable() {

						@Override
						public void run() {
							updateInfo = info;
							// Observable notifies nobody unless setChanged has been called first.
							setChanged();
							notifyObservers(AUTOUPDATE_GOT_UPDATE);
						}
					});
				} catch (Exception e) {
					if (Content.DEBUG)
						Log.e("debug", "apk download failed: " + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, "apk-download").start();
	}
}
