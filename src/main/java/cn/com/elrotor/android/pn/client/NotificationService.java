package cn.com.elrotor.android.pn.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Keeps a TCP connection to the push server (System property "outdoor.push", "host:port") on a
 * background thread. The protocol is one JSON object per line: the client sends
 * {"user":..,"password":..}, the server answers {"ok":true}, then sends one
 * {"title":..,"message":..,"uri":..} line per push. Each push becomes a notification opening the
 * activity stored for the uri's "type" (ServiceManager.PushStartPackageAndActivity), unless the
 * settings switch is off. Without a server it retries every few seconds.
 */
public class NotificationService extends Service {

	private static final String CHANNEL_ID = "outdoor_push";
	private static final int RETRY_DELAY = 3000;
	private static final int CONNECT_TIMEOUT = 5000;

	private Handler handler;
	private Thread connectThread;
	private volatile boolean running;
	private volatile Socket socket;
	private int notificationId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		running = true;
		connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				connectLoop();
			}
		}, "push-connection");
		connectThread.setDaemon(true);
		connectThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		closeSocket();
		if (connectThread != null) {
			connectThread.interrupt();
		}
		super.onDestroy();
	}

	private void connectLoop() {
		while (running) {
			try {
				String address = System.getProperty("outdoor.push");
				if (!TextUtils.isEmpty(address) && address.lastIndexOf(':') > 0) {
					connectAndRead(address);
				}
			} catch (Exception e) {
				if (Content.DEBUG)
					Log.e("debug", "push connection: " + e);
			} finally {
				closeSocket();
			}
			if (!running) {
				break;
			}
			try {
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException e) {
				// woken by onDestroy; the loop checks running
			}
		}
	}

	private void connectAndRead(String address) throws Exception {
		int colon = address.lastIndexOf(':');
		String host = address.substring(0, colon);
		int port = Integer.parseInt(address.substring(colon + 1).trim());
		Socket s = new Socket();
		socket = s;
		s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				s.getInputStream(), "UTF-8"));
		Writer writer = new OutputStreamWriter(s.getOutputStream(), "UTF-8");

		JSONObject login = new JSONObject();
		login.put("user", CustomSharedPreferences.getSharedPreferencesValue(this,
				ServiceManager.SHARED_PREFERENCE_NAME, ServiceManager.PUSH_USERNAME));
		login.put("password", CustomSharedPreferences.getSharedPreferencesValue(this,
				ServiceManager.SHARED_PREFERENCE_NAME, ServiceManager.PUSH_PASSWORD));
		writer.write(login.toString() + "\n");
		writer.flush();

		String line = reader.readLine();
		if (line == null || !new JSONObject(line).optBoolean("ok")) {
			if (Content.DEBUG)
				Log.e("debug", "push login refused: " + line);
			return;
		}
		if (Content.DEBUG)
			Log.e("debug", "push logged in at " + address);

		while (running && (line = reader.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			JSONObject push = new JSONObject(line);
			final String title = push.optString("title");
			final String message = push.optString("message");
			final String uri = push.optString("uri");
			handler.post(new Runnable() {
				@Override
				public void run() {
					showNotification(title, message, uri);
				}
			});
		}
	}

	private void closeSocket() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (Exception e) {
				// already closed
			}
		}
	}

	private void showNotification(String title, String message, String uri) {
		if (Content.DEBUG)
			Log.e("debug", "push title=" + title + " message=" + message + " uri=" + uri);
		// 设置里关闭了推送
		if (!CustomSharedPreferences.getSharedPreferencesBooleanValue(this,
				ServiceManager.SHARED_PREFERENCE_NAME,
				ServiceManager.SETTINGS_NOTIFICATION_ENABLED)) {
			return;
		}
		String type = "";
		try {
			type = new JSONObject(uri).getString("type");
		} catch (Exception e) {
			type = "";
		}
		String packageName = CustomSharedPreferences.getSharedPreferencesValue(this,
				ServiceManager.SHARED_PREFERENCE_NAME, ServiceManager.PUSH_PACKAGE + type);
		String activityName = CustomSharedPreferences.getSharedPreferencesValue(this,
				ServiceManager.SHARED_PREFERENCE_NAME, ServiceManager.PUSH_ACTIVITY + type);
		// A push whose type has no stored activity posts nothing.
		if (TextUtils.isEmpty(type) || TextUtils.isEmpty(packageName)
				|| TextUtils.isEmpty(activityName)) {
			return;
		}

		Intent intent = new Intent();
		intent.setComponent(new ComponentName(packageName, activityName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("action", "push");
		intent.putExtra("NOTIFICATION_TITLE", title);
		intent.putExtra("NOTIFICATION_MESSAGE", message);
		intent.putExtra("NOTIFICATION_URI", uri.trim());

		notificationId++;
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);

		int icon = CustomSharedPreferences.getSharedPreferencesIntValue(this,
				ServiceManager.SHARED_PREFERENCE_NAME, ServiceManager.NOTIFICATION_ICON);
		if (icon == 0) {
			icon = getApplicationInfo().icon;
		}

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(
						CHANNEL_ID, "推送消息", NotificationManager.IMPORTANCE_DEFAULT));
			}
			notification = new Notification.Builder(this, CHANNEL_ID)
					.setSmallIcon(icon).setContentTitle(title)
					.setContentText(message).setTicker(title)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true)
					.setContentIntent(contentIntent).build();
		} else {
			notification = new NotificationCompat.Builder(this)
					.setSmallIcon(icon).setContentTitle(title)
					.setContentText(message).setTicker(title)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_LIGHTS)
					.setContentIntent(contentIntent).build();
		}
		manager.notify(notificationId, notification);
	}
}
