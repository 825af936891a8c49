/*
 * Drives the ordinary event screens against the StubServer. Tests start real activities, tap rows,
 * buttons, popups and dialogs, and wait on the main looper through AppTestBase before checking
 * rows, toasts, dialogs and started Intents. The list helpers reach the inner ListView of each
 * PullToRefreshListView and count and tap data rows past the header views. open and reopen find a
 * row by title and return the Intent its tap started, so each test checks that Intent before
 * building the next screen. Tests that need an account call login first; the rest run logged out.
 */
package cn.com.elrotor.android.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import antistatic.spinnerwheel.AbstractWheel;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.HuoDongInfo;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Event list (FragmentTab2 in MainFragmentTabs), event detail, event sign-up, recommended events
 * and sharing, driven through the screens against the server stand-in. The seed has 11 events, so
 * the list's 10-row page leaves one for a second page.
 */
public class EventsTest extends AppTestBase {

	@Test
	public void eventListPagesSortsFiltersAndOpensRows() {
		List<Runnable> calls = holdCalls();
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		ListView list = list(main);
		// a pull while the first page is on its way asks for no second copy of it
		pull(main, true);
		release(calls);
		waitForRows(list, 10);
		// Exactly 10 after both held calls answered; waitForRows alone would also pass with more.
		assertEquals(10, rows(list));
		// the cover is decoded at the size of its picture, not of the whole row
		final ImageView cover = (ImageView) row(list, 2).findViewById(R.id.image);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll moves the test clock 200 ms, so delayed picture delivery can run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				return cover.getDrawable() != null;
			}
		});
		assertEquals(cover.getLayoutParams().width, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		// hot events first (isHot 3, 2, then 1 ...), newest first within a level
		assertEquals("第八届湖南百公里徒步", title(list, 0));
		assertEquals("东江湖摄影采风", title(list, 2));

		// A pull-up asks for page 2, which holds only the 11th event.
		pull(main, false);
		waitForRows(list, 11);
		assertEquals("黄龙洞探洞", title(list, 10));
		pull(main, false);
		// 300 ms of test clock lets the empty answer post its toast, and the row count stays 11.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("没有内容了！", ShadowToast.getTextOfLatestToast());
		assertEquals(11, rows(list));

		// Row 0 is the big event and opens its own page. Row 2 opens the web detail with the
		// event's action and id.
		tap(list, 0);
		Intent big = nextStarted(main);
		assertEquals(HuoDongTemplateActivity.class.getName(), big.getComponent().getClassName());
		tap(list, 2);
		Intent detail = nextStarted(main);
		assertEquals(WebDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("action_web_detail_huodong", detail.getStringExtra("action"));
		assertEquals("8", detail.getStringExtra("id"));

		// sort popup: "价格最低" reloads page 1 in price order (hot levels still lead)
		main.findViewById(R.id.titlername).performClick();
		// The popup list has no header views, so position 2 and id 2 pick the third order.
		ListView orders = (ListView) popup().getContentView().findViewById(R.id.filterlist);
		orders.performItemClick(orders.getAdapter().getView(2, null, orders), 2, 2);
		// The row count stays 10 after the reload, so the wait watches row 2's title change
		// instead.
		waitUntil(titleIs(list, 2, "岳麓山夜爬"));
		assertEquals(10, rows(list));

		// filter wheels: 郴州, 201-500元, 2天 leave one event
		main.findViewById(R.id.right).performClick();
		View wheels = popup().getContentView();
		((AbstractWheel) wheels.findViewById(R.id.dest)).setCurrentItem(5);
		((AbstractWheel) wheels.findViewById(R.id.price)).setCurrentItem(3);
		((AbstractWheel) wheels.findViewById(R.id.days)).setCurrentItem(2);
		wheels.findViewById(R.id.btn_filter_ok).performClick();
		waitUntil(titleIs(list, 0, "东江湖摄影采风"));
		assertEquals(1, rows(list));

		// a pull-down that fails keeps the row shown
		server.stop();
		pull(main, true);
		waitForRefresh(main.findViewById(R.id.List));
		assertEquals("未知错误！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(list));
	}

	@Test
	public void detailCollectsUncollectsCallsAndSignsUp() {
		login("13800000002", "walker123");
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		ListView list = list(main);
		waitForRows(list, 10);
		Intent in = open(main, list, "东江湖摄影采风");
		// eventcop starts at 0. Collecting below makes it 1 and uncollecting brings back 0, and
		// after joining another test sees 2.
		assertEquals("0", in.getStringExtra("eventcop"));
		WebDetailActivity w = start(WebDetailActivity.class, in);
		assertEquals("活动详情", text(w, R.id.titlername));
		WebView web = (WebView) w.findViewById(R.id.detailwebview);
		String page = shadowOf(web).getLastLoadedUrl();
		// The detail URL names event 8 and the logged-in user, with an access token appended.
		assertTrue(page, page.startsWith(Content.WEBDETAIL_PRE2 + "&id=8&uid=1&oauth_token="));
		// a redirect starts a second load before the first finished: one spinner, gone at the end
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Dialogs are counted first so the two spinners opened by the starts sit at before and
		// before + 1. subList throws if either start opened none.
		int before = ShadowDialog.getShownDialogs().size();
		client.onPageStarted(web, page, null);
		client.onPageStarted(web, page, null);
		client.onPageFinished(web, page);
		List<Dialog> spinners = ShadowDialog.getShownDialogs().subList(before, before + 2);
		for (Dialog d : spinners) {
			assertFalse(d.isShowing());
		}

		// After the collect toast the button switches icon, and a pull-down reload shows the new
		// state in the row's Intent.
		w.findViewById(R.id.collect).performClick();
		waitUntil(toastIs("收藏成功"));
		assertEquals(R.drawable.icon_collect_text_off, collectIcon(w));
		assertEquals("1", reopen(main, list, "东江湖摄影采风").getStringExtra("eventcop"));
		w.findViewById(R.id.collect).performClick();
		waitUntil(toastIs("已取消收藏"));
		assertEquals(R.drawable.icon_collect_text_on, collectIcon(w));
		assertEquals("0", reopen(main, list, "东江湖摄影采风").getStringExtra("eventcop"));

		w.findViewById(R.id.call).performClick();
		// The call dialog names the event's contact number, and its positive button starts
		// ACTION_CALL on that tel: URI.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("13800000001"));
		click(ask, DialogInterface.BUTTON_POSITIVE);
		Intent call = nextStarted(w);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());

		w.findViewById(R.id.signup).performClick();
		Intent signup = nextStarted(w);
		assertEquals(SignupInfo2Activity.class.getName(), signup.getComponent().getClassName());
		assertEquals("8", signup.getStringExtra("id"));

		// an article page, as the guide list opens it: its own title, no event bar
		Intent art = new Intent(RuntimeEnvironment.getApplication(), WebDetailActivity.class)
				.putExtra("title", "百公里装备清单").putExtra("action", "gonglue")
				.putExtra("url", Content.WEBDETAIL_PRE + "&id=4");
		WebDetailActivity a = start(WebDetailActivity.class, art);
		assertEquals("攻略详情", text(a, R.id.titlername));
		assertEquals(View.GONE, a.findViewById(R.id.bottombar).getVisibility());
		assertTrue(shadowOf((WebView) a.findViewById(R.id.detailwebview)).getLastLoadedUrl()
				.startsWith(Content.WEBDETAIL_PRE + "&id=4"));
	}

	@Test
	public void detailSendsLoggedOutUserToLoginAndLocksFullEvent() {
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		ListView list = list(main);
		waitForRows(list, 10);
		WebDetailActivity w = start(WebDetailActivity.class, open(main, list, "东江湖摄影采风"));
		// Logged out, sign-up and collect each start login, with a different action extra for
		// each.
		w.findViewById(R.id.signup).performClick();
		Intent login = nextStarted(w);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Login_action_Signup", login.getStringExtra("action"));
		w.findViewById(R.id.collect).performClick();
		assertEquals("Login_action_Collect", nextStarted(w).getStringExtra("action"));

		Intent full = open(main, list, "湘江风光带骑行");
		// canJoin false in the Intent locks both buttons. nextStarted is null because neither
		// click started anything.
		assertFalse(full.getBooleanExtra("canJoin", true));
		WebDetailActivity f = start(WebDetailActivity.class, full);
		f.findViewById(R.id.signup).performClick();
		f.findViewById(R.id.collect).performClick();
		assertNull(nextStarted(f));
	}

	@Test
	public void signUpForNormalEventMakesItJoined() {
		// This account's profile fills the name, ID number and phone, as the asserts on the form
		// show.
		login("13800000001", "leader123");
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		ListView list = list(main);
		waitForRows(list, 10);
		WebDetailActivity w = start(WebDetailActivity.class, open(main, list, "大围山杜鹃花海两日游"));
		w.findViewById(R.id.signup).performClick();
		SignupInfo2Activity info = start(SignupInfo2Activity.class, nextStarted(w));
		assertEquals("大围山杜鹃花海两日游", text(info, R.id.hdtitle));
		assertEquals("张山", text(info, R.id.inputname));
		assertEquals("430102198001010011", text(info, R.id.inputidnumber));
		assertEquals("13800000001", text(info, R.id.inputphonenumber));
		info.findViewById(R.id.next).performClick();
		// The form checks with the server before starting the confirmation, so its Intent is
		// polled for.
		SignUp2Activity confirm = start(SignUp2Activity.class, waitStarted(info));
		assertEquals("张山", text(confirm, R.id.nameinfo));
		confirm.findViewById(R.id.alipay).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && "报名成功！".equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		// The negative button closes the success dialog. The screen then finishes with RESULT_OK
		// and result action 1, and the stored KEY_UPDATETIME_MYHUODONG value is 1.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(confirm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		assertEquals(1, shadowOf(confirm).getResultIntent().getIntExtra("action", -1));
		assertEquals(1, CustomSharedPreferences.getSharedPreferencesIntValue(confirm, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_MYHUODONG"));

		// After joining, the list's Intent for the event carries eventcop 2.
		assertEquals("2", reopen(main, list, "大围山杜鹃花海两日游").getStringExtra("eventcop"));
	}

	@Test
	public void signUpRefusals() {
		login("13800000001", "leader123");
		// Events 6 and 7 are refused by the server with the full and closed toasts, so both are
		// waited for.
		SignupInfo2Activity full = signupForm("6");
		full.findViewById(R.id.next).performClick();
		waitUntil(toastIs("名额已满"));
		assertNull(nextStarted(full));

		SignupInfo2Activity closed = signupForm("7");
		closed.findViewById(R.id.next).performClick();
		waitUntil(toastIs("报名已截止"));

		// A letter in place of the last digit passes the length check, so that refusal arrives
		// later and is waited for. The short number after it is refused at once, with a different
		// toast text.
		SignupInfo2Activity bad = signupForm("3");
		((EditText) bad.findViewById(R.id.inputidnumber)).setText("43010219800101001A");
		bad.findViewById(R.id.next).performClick();
		waitUntil(toastIs("身份证号码错误"));
		((EditText) bad.findViewById(R.id.inputidnumber)).setText("4301021980");
		bad.findViewById(R.id.next).performClick();
		assertEquals("身份证号码错误！", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(bad));
	}

	@Test
	public void recommendedEventsShowRowsAndPage() {
		RecommendActivity r = start(RecommendActivity.class,
				new Intent().setClassName(RuntimeEnvironment.getApplication(), RecommendActivity.class.getName()));
		ListView list = ((PullToRefreshListView) r.findViewById(R.id.List)).getRefreshableView();
		waitForRows(list, 10);
		View first = row(list, 0);
		assertEquals("东江湖摄影采风", ((TextView) first.findViewById(R.id.info)).getText().toString());
		assertEquals("郴州 资兴东江湖", ((TextView) first.findViewById(R.id.dest)).getText().toString());
		assertEquals("0/15", ((TextView) first.findViewById(R.id.count)).getText().toString());
		// the row recycled for an event sent without cover, cost or address shows none of the first's
		final ImageView cover = (ImageView) first.findViewById(R.id.image);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				return cover.getDrawable() != null;
			}
		});
		// The second data row's item is blanked in place and bound into the first row's view, as a
		// scrolling list would recycle it.
		HuoDongInfo bare = (HuoDongInfo) list.getAdapter().getItem(list.getHeaderViewsCount() + 1);
		bare.cover = "";
		bare.cost = "";
		bare.address = "";
		list.getAdapter().getView(list.getHeaderViewsCount() + 1, first, list);
		assertNull(cover.getDrawable());
		assertEquals("", ((TextView) first.findViewById(R.id.cost)).getText().toString());
		assertEquals("", ((TextView) first.findViewById(R.id.dest)).getText().toString());

		// Paging works as on the event list: page 2 brings the 11th event, and the next pull-up
		// only shows a toast.
		pull(r, false);
		waitForRows(list, 11);
		assertEquals("黄龙洞探洞", ((TextView) row(list, 10).findViewById(R.id.info)).getText().toString());
		pull(r, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("没有内容了！", ShadowToast.getTextOfLatestToast());
		assertEquals(11, rows(list));
	}

	@Test
	public void shareEndsInPlatformErrorToast() {
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		ListView list = list(main);
		waitForRows(list, 10);
		WebDetailActivity w = start(WebDetailActivity.class, open(main, list, "东江湖摄影采风"));
		// getRight is the share button. The wait matches only the start of the toast, so any error
		// detail after the colon passes.
		w.getRight().performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("微信分享失败：");
			}
		});
	}

	// ------------------------------------------------------------------ helpers

	private static ListView list(Activity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.List)).getRefreshableView();
	}

	private static String title(ListView list, int pos) {
		return ((TextView) row(list, pos).findViewById(R.id.title)).getText().toString();
	}

	private static Callable<Boolean> titleIs(final ListView list, final int pos, final String title) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Checks the row count first, so title() is never asked for a row past the end.
				return rows(list) > pos && title.equals(title(list, pos));
			}
		};
	}

	private static Callable<Boolean> toastIs(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** Taps a data row (position without the header views). */
	private static void tap(ListView list, int pos) {
		// Adapter position p is used for the view, the click and the item id alike.
		int p = pos + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
	}

	/** Taps the row with that title and returns the screen it started. */
	private static Intent open(Activity main, ListView list, String title) {
		// Scans data rows in order and taps the first whose title matches; no match fails the
		// test.
		for (int i = 0; i < rows(list); i++) {
			if (title.equals(title(list, i))) {
				tap(list, i);
				return nextStarted(main);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Pulls the list down to reload it, then opens the row with that title. */
	private static Intent reopen(Activity main, ListView list, String title) {
		// The pull-down reload refreshes the rows, so the returned Intent reflects the server's
		// current state.
		pull(main, true);
		waitForRefresh(main.findViewById(R.id.List));
		return open(main, list, title);
	}

	/** The user's pull gesture on the screen's list. */
	private static void pull(Activity main, boolean down) {
		pull(main.findViewById(R.id.List), down);
	}

	/** Taps a dialog button; the dialog runs its listener through the main looper. */
	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PopupWindow popup() {
		// Returns the most recent PopupWindow shown anywhere in the application, so it must be
		// read right after the click that opened it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static int collectIcon(Activity w) {
		// getCreatedFromResId returns the resource id the background drawable was inflated from,
		// which the tests compare with the icon ids.
		return shadowOf(w.findViewById(R.id.collect_bt).getBackground()).getCreatedFromResId();
	}

	private static Intent waitStarted(final Activity a) {
		// The array carries the popped Intent out of the Callable, since nextStarted removes it.
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = nextStarted(a);
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** The sign-up form as the event detail opens it for that event. */
	private static SignupInfo2Activity signupForm(String id) {
		// The Intent carries only the event id, as the detail's sign-up button sends it.
		return start(SignupInfo2Activity.class, new Intent(RuntimeEnvironment.getApplication(), SignupInfo2Activity.class)
				.putExtra("id", id));
	}
}
