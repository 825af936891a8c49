package cn.com.elrotor.android.pn.client;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;

/**
 * Front of the push client: stores the push account, the notification icon and which activity a
 * push of each type opens (all in "client_preferences", beside the settings switch
 * SETTINGS_NOTIFICATION_ENABLED), and starts or stops NotificationService, which keeps the
 * connection to the push server.
 */
public class ServiceManager {

	public static final String SHARED_PREFERENCE_NAME = "client_preferences";
	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	public static final String PUSH_USERNAME = "PUSH_USERNAME";
	public static final String PUSH_PASSWORD = "PUSH_PASSWORD";
	public static final String PUSH_PACKAGE = "PUSH_PACKAGE_";
	public static final String PUSH_ACTIVITY = "PUSH_ACTIVITY_";
	public static final String PUSH_TYPE = "PUSH_TYPE_";

	private Context context;

	public ServiceManager(Context context) {
		this.context = context;
	}

	public void setNotificationIcon(int iconId) {
		CustomSharedPreferences.saveSharedPreferences(context,
				SHARED_PREFERENCE_NAME, NOTIFICATION_ICON, iconId);
	}

	/**
	 * The Wi-Fi MAC address; where the system hides it (null or 02:00:00:00:00:00) the app's
	 * stored device id, so the push account stays the same across starts.
	 */
	public String getLocalMacAddress() {
		String mac = null;
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			if (info != null) {
				mac = info.getMacAddress();
			}
		} catch (Exception e) {
			mac = null;
		}
		if (TextUtils.isEmpty(mac) || mac.equals("02:00:00:00:00:00")) {
			mac = Content.getLocalMacAddressUUID(context);
		}
		if (Content.DEBUG)
			Log.e("debug", "getLocalMacAddress mac=" + mac);
		return mac;
	}

	/**
	 * Stores the activity that a push whose uri "type" equals id opens.
	 */
	public static void PushStartPackageAndActivity(Context context, String id,
			String type, String packageName, String activityName) {
		CustomSharedPreferences.saveSharedPreferences(context,
				SHARED_PREFERENCE_NAME, PUSH_TYPE + id, type);
		CustomSharedPreferences.saveSharedPreferences(context,
				SHARED_PREFERENCE_NAME, PUSH_PACKAGE + id, packageName);
		CustomSharedPreferences.saveSharedPreferences(context,
				SHARED_PREFERENCE_NAME, PUSH_ACTIVITY + id, activityName);
	}

	public static void setUserNameAndPassword(Context context, String userName,
			String password) {
		CustomSharedPreferences.saveSharedPreferences(context,
				SHARED_PREFERENCE_NAME, PUSH_USERNAME, userName);
		CustomSharedPreferences.saveSharedPreferences(context,
				SHARED_PREFERENCE_NAME, PUSH_PASSWORD, password);
	}

	public void startService() {
		context.startService(new Intent(context, NotificationService.class));
	}

	public void stopService() {
		context.stopService(new Intent(context, NotificationService.class));
	}
}
