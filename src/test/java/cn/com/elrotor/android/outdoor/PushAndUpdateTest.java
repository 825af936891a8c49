package cn.com.elrotor.android.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.HomeDataFile;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.com.elrotor.android.pn.client.NotificationService;
import cn.com.elrotor.android.pn.client.ServiceManager;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.PushServer;

/**
 * The background parts: new-message polling and its badge, the push client, the update check,
 * and the failure answer of server calls.
 */
public class PushAndUpdateTest extends AppTestBase {

	@Test
	public void newMessagePollingShowsBadgeUntilMessagesTabIsOpened() {
		login("13800000002", "walker123");
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		Intent msgService = shadowOf(main).getNextStartedService();
		assertEquals(GetMsgService.class.getName(), msgService.getComponent().getClassName());
		final TextView badge = (TextView) ((ViewGroup) main.findViewById(R.id.badgebg_3).getParent()).getChildAt(1);
		assertEquals(View.GONE, badge.getVisibility());

		Robolectric.buildService(GetMsgService.class, msgService).create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE;
			}
		});
		// walker has two notifications and has never read the list
		assertEquals("2", badge.getText().toString());

		main.findViewById(R.id.radio_button3).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void pushBecomesNotificationOpeningItsPage() {
		PushServer push = PushServer.start(0);
		ServiceController<NotificationService> client = null;
		try {
			client = launchPushClient(push);
			String uri = "{\"type\":\"1\",\"id\":\"2\",\"uid\":\"1\"}";
			assertTrue(push.send(pushAccount(), "岳麓山夜爬", "周五晚上出发，自备头灯", uri));
			Notification n = waitForNotifications(1).get(0);
			assertEquals("岳麓山夜爬", n.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("周五晚上出发，自备头灯", n.extras.getString(Notification.EXTRA_TEXT));

			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(WebDetailActivity.class.getName(), tap.getComponent().getClassName());
			assertEquals("push", tap.getStringExtra("action"));
			assertEquals("岳麓山夜爬", tap.getStringExtra("NOTIFICATION_TITLE"));
			assertEquals("周五晚上出发，自备头灯", tap.getStringExtra("NOTIFICATION_MESSAGE"));
			assertEquals(uri, tap.getStringExtra("NOTIFICATION_URI"));
			WebDetailActivity page = start(WebDetailActivity.class, tap);
			assertEquals("岳麓山夜爬", text(page, R.id.titlername));
			// Back from a push page brings the main screen to the top instead of stacking another
			page.onBackPressed();
			Intent home = nextStarted(page);
			assertEquals(MainFragmentTabs.class.getName(), home.getComponent().getClassName());
			int topFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
			assertEquals(topFlags, home.getFlags() & topFlags);
		} finally {
			if (client != null) {
				client.destroy();
			}
			push.stop();
		}
	}

	@Test
	public void pushWithSettingsSwitchOffPostsNothing() {
		setPushSwitch(false);
		PushServer push = PushServer.start(0);
		ServiceController<NotificationService> client = null;
		try {
			client = launchPushClient(push);
			String uri = "{\"type\":\"1\",\"id\":\"2\",\"uid\":\"1\"}";
			assertTrue(push.send(pushAccount(), "关着时的推送", "不该出现", uri));
			// nothing else is under way: the first work reaching the main thread is that push
			waitForMainThreadWork();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, waitForNotifications(0).size());
			// the switch back on: the next push is posted, and only that one
			setPushSwitch(true);
			assertTrue(push.send(pushAccount(), "打开后的推送", "应该出现", uri));
			List<Notification> posted = waitForNotifications(1);
			assertEquals(1, posted.size());
			assertEquals("打开后的推送", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		} finally {
			if (client != null) {
				client.destroy();
			}
			push.stop();
		}
	}

	@Test
	public void newerVersionOnServerRaisesUpdateDialog() {
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("版本升级", shadowOf(dialog).getTitle().toString());
		assertEquals("1.1.0发布了，赶紧升级哟！", shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertTrue(apk.getName().endsWith(".apk"));
		assertTrue(apk.length() > 0);
	}

	@Test
	public void serverCallAnswersEmptyOnErrorStatusAndUnreachableAddress() throws Exception {
		int freePort;
		ServerSocket s = new ServerSocket(0);
		freePort = s.getLocalPort();
		s.close();
		final List<String> answers = new ArrayList<String>();
		for (String website : new String[] { server.url() + "/missing.php", "http://127.0.0.1:" + freePort + "/index.php" }) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("website", website);
			HttpAsyncTask task = new HttpAsyncTask(RuntimeEnvironment.getApplication());
			task.setShowProgress(false);
			task.setResponseCallback(new MyHttpResponse() {
				public void HttpResponseCallback(String res) {
					answers.add(res);
				}
			});
			task.execute(map);
		}
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return answers.size() == 2;
			}
		});
		assertEquals("", answers.get(0));
		assertEquals("", answers.get(1));
	}

	/**
	 * Launches the app as the launcher does, lets the splash pass and runs the push service it
	 * starts, as Android would; returns once the service is logged in at the push server.
	 */
	private ServiceController<NotificationService> launchPushClient(final PushServer push) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("cn.com.elrotor.android.outdoor", SplashActivity.class.getName());
		final SplashActivity splash = start(SplashActivity.class, launch);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// its two server calls are answered, so nothing of the splash is left under way
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return CustomSharedPreferences.getSharedPreferencesValue(splash, "Preferences_Filter", "days").length() > 0
						&& new HomeDataFile(splash).readHomeDataFile().length() > 0;
			}
		});
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(service);
		ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class, service)
				.create().startCommand(0, 1);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return push.isOnline(pushAccount());
			}
		});
		return c;
	}

	/** Waits, without running it, until work is due on the main thread. */
	private static void waitForMainThreadWork() {
		long end = System.currentTimeMillis() + 15000;
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The account the splash gives the push client: the device address and the package. */
	private static String pushAccount() {
		return new ServiceManager(RuntimeEnvironment.getApplication()).getLocalMacAddress()
				+ ";cn.com.elrotor.android.outdoor";
	}

	private static List<Notification> waitForNotifications(final int n) {
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getAllNotifications().size() >= n;
			}
		});
		return shadowOf(nm).getAllNotifications();
	}

	/** Sets the push switch on the settings screen, as a user would. */
	private static void setPushSwitch(boolean on) {
		SettingsActivity settings = start(SettingsActivity.class, null);
		android.widget.CompoundButton sw = (android.widget.CompoundButton) settings.findViewById(R.id.switch_a);
		if (sw.isChecked() != on) {
			sw.performClick();
		}
		assertEquals(on, sw.isChecked());
		settings.finish();
	}
}
