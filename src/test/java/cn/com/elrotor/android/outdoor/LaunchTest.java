/*
 * Drives the app's entry screens through Robolectric. Each test starts an activity with the base
 * class's start helper and acts on its views. It then advances the main looper, or polls with
 * waitUntil, so that background work and posted delays finish before the asserts. The splash test
 * reads the filter preferences the splash writes and checks that the tab screen opens exactly at
 * 3000 ms of looper time. The tab tests inspect the activities started, the results returned and
 * the tab host's current tag. Results from LoginActivity are passed back to the tab screen by hand
 * with receiveResult.
 */
package cn.com.elrotor.android.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.widget.EditText;

import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.pn.client.NotificationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The launch (splash) and the main tabs: login redirects, the personal tab, double Back, push
 * routing.
 */
public class LaunchTest extends AppTestBase {

	@Test
	public void splashCachesFiltersStartsPushAndOpensTabsAfterDelay() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("cn.com.elrotor.android.outdoor", SplashActivity.class.getName());
		final SplashActivity splash = start(SplashActivity.class, launch);
		// The filter values arrive asynchronously, so the test polls until the days entry is
		// non-empty before it checks the dest and order entries.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return CustomSharedPreferences.getSharedPreferencesValue(splash, "Preferences_Filter", "days").length() > 0;
			}
		});
		assertTrue(CustomSharedPreferences.getSharedPreferencesValue(splash, "Preferences_Filter", "dest").contains("张家界"));
		assertTrue(CustomSharedPreferences.getSharedPreferencesValue(splash, "Preferences_Filter", "order").contains("最新发布"));

		// 2900 ms of looper time is just short of the splash delay, so nothing may be started yet
		// and the splash must still be open. The next 100 ms reaches 3000 ms, which must both
		// start the tab screen and finish the splash.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(nextStarted(splash));
		assertFalse(splash.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainFragmentTabs.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The push service start is read from the application's shadow, not the splash's.
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), push.getComponent().getClassName());
	}

	@Test
	public void tabsAskForLoginThenPersonalTabShowsUserAndExitLogsOut() {
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		// Tapping the third button while logged out asks for login with request code 111. The tab
		// host stays on TAB_ITEM_2 and the first radio button is checked again, so the tab does
		// not switch without a user.
		main.findViewById(R.id.radio_button3).performClick();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(111, login.requestCode);
		assertEquals(MainFragmentTabs.TAB_ITEM_2, currentTab(main));
		assertTrue(main.m_radio1.isChecked());

		// The fourth button asks for login with code 222, and the login answer for this code ends
		// on TAB_ITEM_4 further down.
		main.findViewById(R.id.radio_button4).performClick();
		login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(222, login.requestCode);
		assertEquals(MainFragmentTabs.TAB_ITEM_2, currentTab(main));

		LoginActivity a = loginWith(login.intent, "13800000001", "leader123");
		assertTrue(a.isFinishing());
		// receiveResult passes the login screen's result code and intent to the tab screen. The
		// idle lets the tab switch and the personal tab's views settle before they are read.
		shadowOf(main).receiveResult(login.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainFragmentTabs.TAB_ITEM_4, currentTab(main));
		assertEquals("个人中心", text(main, R.id.titlername));
		assertEquals("山野领队", text(main, R.id.uname));
		assertEquals("13800000001", text(main, R.id.uid));
		main.findViewById(R.id.setting).performClick();
		assertEquals(SettingsActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		// Exit clears the login and returns to TAB_ITEM_2 with the first radio button checked. A
		// following tap on the fourth button must ask for login again with 222.
		main.findViewById(R.id.exit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MyApplication.getInstance().mUser.isLogin());
		assertEquals(MainFragmentTabs.TAB_ITEM_2, currentTab(main));
		assertTrue(main.m_radio1.isChecked());
		main.findViewById(R.id.radio_button4).performClick();
		assertEquals(222, shadowOf(main).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void firstStartPostsTheWelcomeMessages() {
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first start posts two notifications and clears key_first off the main thread, so
		// both conditions are awaited together.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getAllNotifications().size() == 2
						&& !CustomSharedPreferences.getSharedPreferencesBooleanValue(RuntimeEnvironment.getApplication(), "Preferences_first", "key_first");
			}
		});
		List<String> titles = new ArrayList<String>();
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// Each notification's content intent must open WebDetailActivity and carry its title
			// in NOTIFICATION_TITLE.
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(WebDetailActivity.class.getName(), tap.getComponent().getClassName());
			titles.add(tap.getStringExtra("NOTIFICATION_TITLE"));
		}
		// Passing titles.toString() as the message shows which titles arrived when one is missing.
		assertTrue(titles.toString(), titles.contains("欢迎使用一起走吧") && titles.contains("百公里攻略"));
	}

	@Test
	public void backTwiceExits() {
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		// The first Back only shows the toast and keeps the activity open; the second, sent right
		// after, finishes it.
		back(main);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void pushOfTypeThreeOpensMessagesTab() {
		login("13800000002", "walker123");
		// A push intent with action "push" and a NOTIFICATION_URI whose JSON type is "3" must open
		// TAB_ITEM_3 directly with the second radio button checked. Because the user logs in
		// first, no login is asked for.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MainFragmentTabs.class)
				.putExtra("action", "push").putExtra("NOTIFICATION_TITLE", "新消息")
				.putExtra("NOTIFICATION_MESSAGE", "你有一条新通知")
				.putExtra("NOTIFICATION_URI", "{\"type\":\"3\",\"id\":\"1\",\"uid\":\"2\"}");
		MainFragmentTabs main = start(MainFragmentTabs.class, push);
		assertEquals(MainFragmentTabs.TAB_ITEM_3, currentTab(main));
		assertTrue(main.m_radio2.isChecked());
		assertEquals("消息", text(main, R.id.titlername));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	private static String currentTab(MainFragmentTabs main) {
		// The current tag is compared with the MainFragmentTabs TAB_ITEM constants.
		return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag();
	}

	/** Logs in on the login screen started with the given intent and waits for its answer. */
	private static LoginActivity loginWith(Intent intent, String account, String password) {
		final LoginActivity a = start(LoginActivity.class, intent);
		((EditText) a.findViewById(R.id.inputid)).setText(account);
		((EditText) a.findViewById(R.id.inputpassword)).setText(password);
		// The view returned by getRight() submits the form. The answer comes from the server off
		// the main thread, so the helper waits for the screen to finish.
		a.getRight().performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		// Finishing alone does not prove success, so the result code must be RESULT_OK before the
		// caller forwards it.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return a;
	}

	private static void back(Activity a) {
		// Down and up are both dispatched, as a real key press delivers them; the idle then runs
		// posted work such as the toast.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
