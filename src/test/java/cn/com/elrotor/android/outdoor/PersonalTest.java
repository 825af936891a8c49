/*
 * Exercises the personal area against the test server that the base class holds as server. Tests
 * log in through base helpers, open screens with start, and then wait on rows, toasts, progress
 * dialogs or finishing, because server calls answer off the main thread. Rows are found by their
 * text with indexOf, so the assertions do not depend on the server's row order. Some tests prepare
 * server state directly: signUpUnpaidForBigEvent sends a raw HTTP request. Several tests open two
 * screens on the same data to check that a refused change keeps the row and shows the server's
 * message.
 */
package cn.com.elrotor.android.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.MessageItem;
import cn.com.elrotor.android.outdoor.unit.MsgListItem;
import cn.com.elrotor.android.outdoor.unit.User;
import cn.com.elrotor.android.pn.client.NotificationService;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The personal area: messages tab, personal screens, my events, my messages and chat, settings
 * and help, login and registration (GUIDE §3, jobs 12–15, 18, 19).
 */
public class PersonalTest extends AppTestBase {

	// ---------------------------------------------------------------- 12. messages tab

	@Test
	public void messagesTabDeletesCheckedNotifications() {
		login("13800000002", "walker123");
		MainFragmentTabs main = openMessagesTab();
		ListView list = tabList(main);
		waitForRows(list, 2);
		// After login the messages tab lists two notifications, and the first row's title is
		// checked so the deletion below can be seen.
		assertEquals("你已成功报名：岳麓山夜爬", rowText(list, 0, R.id.title));

		// The action bar's right button switches the rows into edit mode, which shows each row's
		// del mark. After row 0 is checked with a tap, the same button deletes the checked rows,
		// reports it with a toast, and leaves one row.
		View right = main.getSupportActionBar().getCustomView().findViewById(R.id.right);
		right.performClick();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.del).getVisibility());
		click(list, 0);
		right.performClick();
		waitForToast("删除成功");
		assertEquals(1, rows(list));

		// A fresh tab screen reloads from the server, which proves the deletion was stored there
		// and that the remaining row is the other notification.
		list = tabList(openMessagesTab());
		waitForRows(list, 1);
		assertEquals(1, rows(list));
		assertEquals("欢迎加入一起走吧", rowText(list, 0, R.id.title));
	}

	// ---------------------------------------------------------------- 13. personal screens

	@Test
	public void personalScreensShowTheUsersData() {
		login("13800000002", "walker123");
		PersonalActivity personal = start(PersonalActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
		assertEquals("小溪", text(personal, R.id.uname));
		assertEquals("13800000002", text(personal, R.id.uid));

		personal.findViewById(R.id.more).performClick();
		Intent next = nextStarted(personal);
		assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
		// a stale local copy: the screen has to fill it from User&show
		MyApplication.getInstance().mUser.email = "";
		final PersonalInfoActivity info = start(PersonalInfoActivity.class, next);
		// waitForCall takes the latest dialog right after start, so it must run before anything
		// else shows a dialog; the email can only match once the server's data has been filled in.
		waitForCall();
		assertEquals("小溪", text(info, R.id.uname));
		assertEquals("13800000002", text(info, R.id.uid));
		assertEquals("xiaoxi@club.example", text(info, R.id.uemail));

		final UserInfo2Activity other = start(UserInfo2Activity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserInfo2Activity.class).putExtra("uid", "3"));
		waitForCall();
		assertEquals("阿峰", text(other, R.id.uname));
		assertEquals("13800000003", text(other, R.id.uid));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- 14. my events

	@Test
	public void myEventsCancelUncollectPayAndOpen() throws Exception {
		login("13800000002", "walker123");
		// The unpaid sign-up makes five rows. Only the big event's row offers 支付; joined events
		// show another label in the same pay view.
		signUpUnpaidForBigEvent();
		MyHuoDongActivity a = start(MyHuoDongActivity.class, null);
		final ListView list = list(a);
		waitForRows(list, 5);

		final int big = indexOf(list, R.id.info, "第八届湖南百公里徒步");
		assertEquals("支付", rowText(list, big, R.id.pay));
		// Paying starts SignUpActivity with action "pay" and stores the event id, here "1", in
		// MyApplication.bigEventId.
		row(list, big).findViewById(R.id.pay).performClick();
		Intent pay = nextStarted(a);
		assertEquals(SignUpActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("pay", pay.getStringExtra("action"));
		assertEquals("1", MyApplication.getInstance().bigEventId);
		// the row that offered 支付, recycled for a joined event, offers nothing to tap
		View reused = recycled(list, big, indexOf(list, R.id.info, "岳麓山夜爬"));
		assertEquals("已参与", ((TextView) reused.findViewById(R.id.pay)).getText().toString());
		// The tap on the reused view must start nothing, since the handler acts on the item the
		// view now shows.
		reused.findViewById(R.id.pay).performClick();
		assertNull(nextStarted(a));

		View joined = row(list, indexOf(list, R.id.info, "岳麓山夜爬")).findViewById(R.id.pay);
		assertEquals(View.VISIBLE, joined.getVisibility());
		assertEquals("已参与", ((TextView) joined).getText().toString());
		// A row tap opens WebDetailActivity with the event's id as the id extra, "2" for this
		// event.
		click(list, indexOf(list, R.id.info, "岳麓山夜爬"));
		Intent open = nextStarted(a);
		assertEquals(WebDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("id"));

		assertEquals("取消", rowText(list, big, R.id.status));
		// The status view of the unpaid row cancels the sign-up. The row disappears once the
		// server answers, so the list is polled by text rather than by position.
		row(list, big).findViewById(R.id.status).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(list, R.id.info, "第八届湖南百公里徒步") < 0;
			}
		});
		// On a collected event the pay view removes the collection; the toast confirms it and the
		// row is gone.
		row(list, indexOf(list, R.id.info, "大围山杜鹃花海两日游")).findViewById(R.id.pay).performClick();
		waitForToast("已取消收藏");
		assertTrue(indexOf(list, R.id.info, "大围山杜鹃花海两日游") < 0);

		// A new screen loads three rows: five minus the cancelled event and the uncollected one,
		// while the others remain.
		ListView again = list(start(MyHuoDongActivity.class, null));
		waitForRows(again, 3);
		assertEquals(3, rows(again));
		assertTrue(indexOf(again, R.id.info, "第八届湖南百公里徒步") < 0);
		assertTrue(indexOf(again, R.id.info, "大围山杜鹃花海两日游") < 0);
		assertTrue(indexOf(again, R.id.info, "衡山祝融峰日出") >= 0);
	}

	// ---------------------------------------------------------------- 15. my messages and chat

	@Test
	public void conversationOpensChatAndSentMessageReachesTheOtherUser() throws Exception {
		login("13800000002", "walker123");
		MyMessagesActivity messages = start(MyMessagesActivity.class, null);
		ListView list = list(messages);
		waitForRows(list, 2);
		// the last message of this conversation is the user's own, so its sender is not the other member
		click(list, indexOf(list, R.id.info, "好的，谢谢！"));
		Intent chatIntent = nextStarted(messages);
		assertEquals(ChatActivity.class.getName(), chatIntent.getComponent().getClassName());
		// The uid extra must be "1", the id of the other member.
		assertEquals("1", chatIntent.getStringExtra("uid"));
		// a row recycled for a conversation sent without text or sender shows none of the other's
		MsgListItem bare = (MsgListItem) list.getAdapter().getItem(list.getHeaderViewsCount() + 1);
		bare.lastmsg.content = "";
		bare.lastmsg.fromUserInfo.uname = "";
		View reused = recycled(list, 0, 1);
		assertEquals("", ((TextView) reused.findViewById(R.id.info)).getText().toString());
		assertEquals("", ((TextView) reused.findViewById(R.id.uname)).getText().toString());

		// A controller is used so that finally can take the chat through pause, stop and destroy
		// even when an assertion fails.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
		try {
			final ListView chatList = (ListView) chat.get().findViewById(R.id.listview);
			waitForRows(chatList, 3);
			// a message sent here (local milliseconds) sorts after the server's (seconds)
			MessageItem sent = new MessageItem(0), polled = new MessageItem(1, 102);
			// A 13-digit millisecond value is compared against a 10-digit second value, and the
			// comparator must still place the local message after the polled one.
			sent.mtime = "1765872000123";
			polled.mtime = "1765870000";
			assertTrue(chat.get().MsgComparator.compare(sent, polled) > 0);

			((EditText) chat.get().findViewById(R.id.et_sendmessage)).setText("周六见");
			// holdCalls keeps the send's server answer back until release, so the answer arrives
			// while the polling may already have returned the same message.
			List<Runnable> calls = holdCalls();
			chat.get().findViewById(R.id.btn_send).performClick();
			// the message reaches the server, whose answer waits for the main thread while the
			// chat's polling brings the message back: it is still shown once
			release(calls);
			// The sleep blocks only the test thread, so server and polling work can go on. The row
			// must then show as sent, and settle(1600) lets more polls run so that a duplicate
			// would show in the count.
			Thread.sleep(2000);
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return chatRowsSent(chatList, "周六见");
				}
			});
			settle(1600);
			assertEquals(1, chatRows(chatList, "周六见"));
		} finally {
			chat.pause().stop().destroy();
		}

		// As the other member, the conversation list must show the new message as the last one,
		// under the sender's name.
		switchUser("13800000001", "leader123");
		ListView leaders = list(start(MyMessagesActivity.class, null));
		waitForRows(leaders, 1);
		assertEquals("周六见", rowText(leaders, 0, R.id.info));
		assertEquals("小溪", rowText(leaders, 0, R.id.uname));
	}

	// ---------------------------------------------------------------- 18. settings and help

	@Test
	public void settingsSwitchHelpClearCacheAndOtherPages() {
		Context app = RuntimeEnvironment.getApplication();
		SettingsActivity s = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		// Switching push off writes false to SETTINGS_NOTIFICATION_ENABLED in client_preferences
		// and stops NotificationService. Switching it back on writes true and starts the service
		// again.
		CompoundButton push = (CompoundButton) s.findViewById(R.id.switch_a);
		assertTrue(push.isChecked());
		push.performClick();
		assertFalse(CustomSharedPreferences.getSharedPreferencesBooleanValue(app, "client_preferences", "SETTINGS_NOTIFICATION_ENABLED"));
		assertEquals(NotificationService.class.getName(), shadowOf((android.app.Application) app).getNextStoppedService().getComponent().getClassName());
		push.performClick();
		assertTrue(CustomSharedPreferences.getSharedPreferencesBooleanValue(app, "client_preferences", "SETTINGS_NOTIFICATION_ENABLED"));
		assertEquals(NotificationService.class.getName(), shadowOf((android.app.Application) app).getNextStartedService().getComponent().getClassName());

		s.findViewById(R.id.usehelp).performClick();
		Intent helpIntent = nextStarted(s);
		assertEquals(HelpActivity.class.getName(), helpIntent.getComponent().getClassName());
		// The help flag is unset before help opens, opening help sets it, and clearing the cache
		// below resets it.
		assertFalse(helpRead());
		HelpActivity help = start(HelpActivity.class, helpIntent);
		assertTrue(helpRead());
		ViewPager pager = (ViewPager) help.findViewById(R.id.helppager);
		// The pager jumps to the last page without animation, and the idle lets that page be laid
		// out as a child before the close button is searched for.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		visibleCloseButton(pager).performClick();
		assertTrue(help.isFinishing());

		s.findViewById(R.id.btnclearcache).performClick();
		assertFalse(helpRead());

		// The three arrays are read by the same index. Each row must open WebDetailActivity with a
		// url ending in its act value and with its row's string resource as the title.
		int[] rows = { R.id.apprecommend, R.id.business, R.id.feedback, R.id.about };
		String[] acts = { "recommend", "cooperate", "feedback", "about" };
		int[] titles = { R.string.apprecommend, R.string.business, R.string.feedback, R.string.about };
		for (int i = 0; i < rows.length; i++) {
			s.findViewById(rows[i]).performClick();
			Intent page = nextStarted(s);
			assertEquals(WebDetailActivity.class.getName(), page.getComponent().getClassName());
			assertTrue(page.getStringExtra("url").endsWith("mod=Other&act=" + acts[i]));
			assertEquals(s.getString(titles[i]), page.getStringExtra("title"));
		}
	}

	// ---------------------------------------------------------------- 19. login and registration

	@Test
	public void loginStoresTheUser() {
		LoginActivity a = start(LoginActivity.class, null);
		fill(a, R.id.inputid, "13800000003");
		fill(a, R.id.inputpassword, "hiker123");
		a.getRight().performClick();
		waitUntilFinishing(a);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// A User built from the context reads the stored login, so the check covers what was saved
		// and not only the in-memory user; its token must equal the one MyApplication holds.
		User stored = new User(RuntimeEnvironment.getApplication());
		assertTrue(stored.isLogin());
		assertEquals("阿峰", stored.uname);
		assertEquals(MyApplication.getInstance().mUser.oauth_token, stored.oauth_token);
	}

	@Test
	public void registrationCreatesAnAccountAndLogsIn() {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.register).performClick();
		// Register is started for a result from the login screen. After registration, passing
		// RESULT_OK back with receiveResult makes the login screen finish with RESULT_OK too.
		Intent next = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		RegisterActivity r = start(RegisterActivity.class, next);
		fillRegister(r, "山雀", "13900000009", "bird123", "bird123");
		r.findViewById(R.id.sex_woman).performClick();
		r.getRight().performClick();
		waitUntilFinishing(r);
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		User stored = new User(RuntimeEnvironment.getApplication());
		assertTrue(stored.isLogin());
		assertEquals("山雀", stored.uname);
		// Sex "2" comes from the tap on the woman button.
		assertEquals("2", stored.sex);
		shadowOf(login).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Logging in again with the new credentials shows the account exists on the server.
		switchUser("13900000009", "bird123");
		assertEquals("13900000009", MyApplication.getInstance().mUser.mobile);
	}

	// ---------------------------------------------------------------- error paths

	@Test
	public void refusedLoginAndRegistrationShowWhyAndStay() {
		LoginActivity a = start(LoginActivity.class, null);
		fill(a, R.id.inputid, "13800000002");
		fill(a, R.id.inputpassword, "wrong-pass");
		a.getRight().performClick();
		// A wrong password brings the server's toast and leaves the screen open with nobody logged
		// in.
		waitForToast("账号或密码错误");
		assertFalse(a.isFinishing());
		assertFalse(MyApplication.getInstance().mUser.isLogin());

		RegisterActivity r = start(RegisterActivity.class, null);
		// A mobile number that is already registered is refused by the server.
		fillRegister(r, "新人", "13800000001", "abc123", "abc123");
		r.getRight().performClick();
		waitForToast("该手机号已注册");
		assertFalse(r.isFinishing());

		// checked on the device: no call is made
		fillRegister(r, "新人", "1380000", "abc123", "abc123");
		r.getRight().performClick();
		// These toasts are read at once, without waiting, because the checks run before any call:
		// an 11-digit rule and a matching confirmation.
		assertEquals("手机号码应为11位！", ShadowToast.getTextOfLatestToast());
		fillRegister(r, "新人", "13900000008", "abc123", "abc124");
		r.getRight().performClick();
		assertEquals("密码不一致，请重新输入!", ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());
		assertFalse(MyApplication.getInstance().mUser.isLogin());
	}

	@Test
	public void refusedChangesInMyEventsShowTheServersMessageAndKeepTheRow() throws Exception {
		login("13800000002", "walker123");
		signUpUnpaidForBigEvent();
		// Both screens are loaded before any change, so the second keeps rows that the first will
		// remove.
		MyHuoDongActivity first = start(MyHuoDongActivity.class, null);
		MyHuoDongActivity second = start(MyHuoDongActivity.class, null);
		final ListView one = list(first), two = list(second);
		waitForRows(one, 5);
		waitForRows(two, 5);
		// done on the first screen, refused on the second, which still shows the old rows
		row(one, indexOf(one, R.id.info, "第八届湖南百公里徒步")).findViewById(R.id.status).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(one, R.id.info, "第八届湖南百公里徒步") < 0;
			}
		});
		row(two, indexOf(two, R.id.info, "第八届湖南百公里徒步")).findViewById(R.id.status).performClick();
		waitForToast("你没有报名此活动");
		assertTrue(indexOf(two, R.id.info, "第八届湖南百公里徒步") >= 0);

		// The collection gets the same pairing: removing it on the first screen makes the second
		// screen's attempt fail with the server's message and keep the row.
		row(one, indexOf(one, R.id.info, "衡山祝融峰日出")).findViewById(R.id.pay).performClick();
		waitForToast("已取消收藏");
		row(two, indexOf(two, R.id.info, "衡山祝融峰日出")).findViewById(R.id.pay).performClick();
		waitForToast("你没有收藏此活动");
		assertTrue(indexOf(two, R.id.info, "衡山祝融峰日出") >= 0);
	}

	@Test
	public void unknownUserAndMessageToSelfAreRefused() {
		login("13800000002", "walker123");
		start(UserInfo2Activity.class, new Intent(RuntimeEnvironment.getApplication(), UserInfo2Activity.class).putExtra("uid", "99"));
		waitForToast("用户不存在");

		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("uid", "2")).setup();
		try {
			final ListView chatList = (ListView) chat.get().findViewById(R.id.listview);
			((EditText) chat.get().findViewById(R.id.et_sendmessage)).setText("自言自语");
			// A message to oneself is refused. The wait renders every row fresh with getView until
			// one row shows the failed state text.
			chat.get().findViewById(R.id.btn_send).performClick();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					for (int i = 0; i < chatList.getAdapter().getCount(); i++) {
						View v = chatList.getAdapter().getView(i, null, chatList);
						if (((TextView) v.findViewById(R.id.chat_state)).getText().toString().equals("发送失败")) {
							return true;
						}
					}
					return false;
				}
			});
		} finally {
			chat.pause().stop().destroy();
		}
	}

	@Test
	public void listsKeepTheirRowsWhenAPullDownFails() {
		login("13800000002", "walker123");
		MainFragmentTabs main = openMessagesTab();
		View[] lists = { tabPtr(main), start(MyHuoDongActivity.class, null).findViewById(R.id.List),
				start(MyMessagesActivity.class, null).findViewById(R.id.List) };
		// Each of the three pull-to-refresh lists first waits for two rows. Then the server is
		// stopped so that a pull down fails, and each list must keep the count it had.
		for (View ptr : lists) {
			waitForRows(((PullToRefreshListView) ptr).getRefreshableView(), 2);
		}
		server.stop();
		for (View ptr : lists) {
			ListView list = ((PullToRefreshListView) ptr).getRefreshableView();
			int shown = rows(list);
			pull(ptr, true);
			waitForRefresh(ptr);
			assertEquals(shown, rows(list));
		}
	}

	// ---------------------------------------------------------------- helpers

	private static MainFragmentTabs openMessagesTab() {
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		// The radio button switches to TAB_ITEM_3, and the idle lets the fragment's view be
		// created before tabPtr looks it up.
		main.m_radio2.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static ListView tabList(MainFragmentTabs main) {
		return ((PullToRefreshListView) tabPtr(main)).getRefreshableView();
	}

	private static View tabPtr(MainFragmentTabs main) {
		// The messages fragment is found by its tab tag, and its view exists only after the tab
		// has been shown.
		return main.getSupportFragmentManager().findFragmentByTag(MainFragmentTabs.TAB_ITEM_3).getView().findViewById(R.id.List);
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.List)).getRefreshableView();
	}

	private static String rowText(ListView list, int i, int id) {
		return ((TextView) row(list, i).findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first row whose view with the id has exactly the text, or -1; callers test < 0
	 * to see that a row was removed.
	 */
	private static int indexOf(ListView list, int id, String text) {
		for (int i = 0; i < rows(list); i++) {
			if (rowText(list, i, id).equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** A tap on a row, as the list reports it: the position counts header views. */
	private static void click(ListView list, int i) {
		// With one header, row 0 is reported as position 1, and its id is taken from the adapter
		// at that position.
		int pos = i + list.getHeaderViewsCount();
		list.performItemClick(row(list, i), pos, list.getAdapter().getItemId(pos));
	}

	/** Whether the chat holds the text and every row of it shows as sent (no sending/failed mark). */
	private static boolean chatRowsSent(ListView list, String text) {
		boolean found = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with getView(i, null, list), so it reflects current data.
			// Any matching row whose state view is not GONE gives false, and so does a text that
			// is absent.
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.chat_content)).getText().toString().equals(text)) {
				found = true;
				if (v.findViewById(R.id.chat_state).getVisibility() != View.GONE) {
					return false;
				}
			}
		}
		return found;
	}

	/**
	 * Counts rows with exactly the text, so that a duplicated message shows as more than one.
	 */
	private static int chatRows(ListView list, String text) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.chat_content)).getText().toString().equals(text)) {
				n++;
			}
		}
		return n;
	}

	/** Waits until the latest toast has the text. */
	private static void waitForToast(final String text) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until the call behind the screen's progress dialog has answered. */
	private static void waitForCall() {
		// The dialog is taken once before waiting, and a screen without a dialog passes at once.
		final Dialog d = ShadowDialog.getLatestDialog();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return d == null || !d.isShowing();
			}
		});
	}

	private static void waitUntilFinishing(final Activity a) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	private static void fill(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static void fillRegister(RegisterActivity r, String name, String mobile, String ps, String confirm) {
		fill(r, R.id.inputnickname, name);
		fill(r, R.id.inputphonenumber, mobile);
		fill(r, R.id.inputpassword, ps);
		fill(r, R.id.inputconfirmps, confirm);
	}

	/** Logs out as the personal tab's exit does, then logs in as another user. */
	private static void switchUser(String account, String password) {
		MyApplication.getInstance().mUser.exit(RuntimeEnvironment.getApplication());
		login(account, password);
	}

	private static boolean helpRead() {
		Context app = RuntimeEnvironment.getApplication();
		int versionCode;
		try {
			// The flag key ends in the app's versionCode, so it applies to one version only; a
			// failure to read package info ends the test.
			versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A missing flag reads as false.
		return CustomSharedPreferences.getSharedPreferencesBooleanValueFromDefValue(app, "PREFERENCES_READ_HELP",
				"KEY_READ_HELP" + versionCode, false);
	}

	/**
	 * Only pages the pager has laid out are its children, so the search covers those; if none
	 * shows the close button, the test fails.
	 */
	private static View visibleCloseButton(ViewGroup pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View close = pager.getChildAt(i).findViewById(R.id.helpclose);
			if (close != null && close.getVisibility() == View.VISIBLE) {
				return close;
			}
		}
		throw new AssertionError("no page shows the close button");
	}

	/**
	 * Signs the logged-in user up for the big event (pickup point 12) without paying, the state
	 * the sign-up screens leave while the payment stand-in answers unpaid.
	 */
	private void signUpUnpaidForBigEvent() throws Exception {
		User u = MyApplication.getInstance().mUser;
		// The query reuses the logged-in user's details, and only truename is URL-encoded.
		String q = "/index.php?app=api&mod=Event&act=doAction3&id=1&address_id=12&truename="
				+ URLEncoder.encode(u.truename, "UTF-8") + "&idcard=" + u.idcard + "&mobile=" + u.mobile
				+ "&oauth_token=" + u.oauth_token + "&oauth_token_secret=" + u.oauth_token_secret;
		InputStream in = new URL(server.url() + q).openStream();
		// The delimiter \A matches only at the start of input, so next() returns the whole answer.
		String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		// The answer is passed as the assertion message, so a refusal shows the server's full
		// reply.
		assertTrue(answer, answer.contains("\"statecode\":1"));
	}
}
