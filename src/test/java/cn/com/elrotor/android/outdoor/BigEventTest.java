/*
 * End-to-end checks of the big event. Screens are built directly or from the Intent the previous
 * screen started, then driven by setting fields and clicking views. AppTestBase's looper polling
 * waits for the StubServer's answers before views, toasts and results are checked. chooseBigEvent
 * writes the event's id, title, URL and cover onto the MyApplication singleton, which screens
 * started without an Intent rely on, so it runs before them. PayService's static paid flag is
 * cleared after every test so a paying answer cannot carry into the next test.
 */
package cn.com.elrotor.android.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.HomeDataFile;
import cn.com.elrotor.android.outdoor.unit.SignUpInfo;
import cn.com.elrotor.android.outdoor.widget.viewflow.ViewFlow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import pay.PayService;

/**
 * The big event (event 1 of the server stand-in): its page, its sign-up chain, announcements and
 * guides, route maps and the event home.
 */
public class BigEventTest extends AppTestBase {

	/**
	 * Compared with list rows, page titles and My events rows, and written to the application by
	 * chooseBigEvent.
	 */
	private static final String TITLE = "第八届湖南百公里徒步";

	@After
	public void resetPayment() {
		PayService.setAnswerPaid(false);
	}

	/** Job 6: the event list row of the big event opens its page; carousel, blocks 2-6, share. */
	@Test
	public void bigEventPageFromEventList() {
		MainFragmentTabs main = start(MainFragmentTabs.class, null);
		ListView events = list(main);
		waitForRows(events, 1);
		assertEquals(TITLE, ((TextView) row(events, 0).findViewById(R.id.title)).getText().toString());
		// performItemClick takes the adapter position, so data row 0 is shifted past the header
		// views and its id is read at that same position.
		int pos = events.getHeaderViewsCount();
		events.performItemClick(row(events, 0), pos, events.getAdapter().getItemId(pos));
		final HuoDongTemplateActivity page = open(HuoDongTemplateActivity.class, nextStarted(main));
		assertEquals(TITLE, text(page, R.id.titlername));

		final ViewFlow flow = (ViewFlow) page.findViewById(R.id.viewflow);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return flow.getAdapter().getCount() == 3;
			}
		});
		// the page's view built again (its fragment detached and attached) shows each picture once
		FragmentManager fm = page.getSupportFragmentManager();
		Fragment tab = fm.findFragmentById(R.id.fragment_container);
		fm.beginTransaction().detach(tab).commit();
		fm.executePendingTransactions();
		// Calls started by the re-attached view are held and then run together, so all their
		// answers land before the count below is read.
		List<Runnable> calls = holdCalls();
		fm.beginTransaction().attach(tab).commit();
		fm.executePendingTransactions();
		release(calls);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((ViewFlow) page.findViewById(R.id.viewflow)).getAdapter().getCount());
		assertEquals("线路图", text(page, R.id.block_3_title));
		assertEquals("我要报名", text(page, R.id.block_6_title));
		assertEquals("剩余名额499个", text(page, R.id.block_6_title_2));
		View slide = flow.getAdapter().getView(0, null, flow);
		assertEquals("第八届湖南百公里徒步开始报名", ((TextView) slide.findViewById(R.id.title)).getText().toString());
		slide.findViewById(R.id.imgView).performClick();
		Intent article = nextStarted(page);
		assertEquals(WebDetailActivity.class.getName(), article.getComponent().getClassName());
		assertTrue(article.getStringExtra("url").endsWith("act=atcDetail&id=1"));

		// The two arrays pair by index. With no one logged in, block 6 leads to LoginActivity.
		int[] blocks = { R.id.block2, R.id.block3, R.id.block4, R.id.block5, R.id.block6 };
		Class<?>[] screens = { GongGaoListActivity.class, RouterLineActivity.class, PhotosListActivity.class,
				GongLueListActivity.class, LoginActivity.class };
		for (int i = 0; i < blocks.length; i++) {
			page.findViewById(blocks[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(page).getComponent().getClassName());
		}

		page.findViewById(R.id.right).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// String.valueOf turns a missing toast into the text null, so contains never
				// throws while polling.
				return String.valueOf(ShadowToast.getTextOfLatestToast()).contains("分享失败");
			}
		});
	}

	/**
	 * Job 7: terms, form, pickup points (one point's map), confirmation; ends unpaid and unwinds
	 * with RESULT_OK; My events then offers 支付, which with a paying billing ends paid.
	 */
	@Test
	public void bigEventSignUpEndsUnpaidThenPaysFromMyEvents() {
		login("13800000002", "walker123");
		chooseBigEvent();
		// Started without an Intent, the terms screen reads the event chosen above. The wait is
		// for the terms text to arrive.
		final ActivityReadmeActivity readme = start(ActivityReadmeActivity.class, null);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(readme, R.id.readmetext).contains("参加者须年满18周岁");
			}
		});
		((CheckBox) readme.findViewById(R.id.accept)).setChecked(true);
		// Each hop keeps the Intent that started the next screen, since passBack uses it as the
		// request when results unwind.
		readme.findViewById(R.id.next).performClick();
		Intent toInfo = nextStarted(readme);
		SignupInfoActivity info = open(SignupInfoActivity.class, toInfo);
		assertEquals("13800000002", text(info, R.id.inputphonenumber));
		type(info, R.id.inputname, "李溪");
		type(info, R.id.inputidnumber, "430103199205060022");
		info.findViewById(R.id.next).performClick();
		// The info screen starts the next one only after an answer arrives, so its Intent is
		// polled for rather than read at once.
		Intent toPoints = awaitStarted(info);

		ResourcesPointsActivity points = open(ResourcesPointsActivity.class, toPoints);
		ListView list = (ListView) points.findViewById(R.id.pointslist);
		// A plain ListView with no header views, so adapter positions are the points' own and
		// index 1 is the second point.
		assertEquals(3, list.getAdapter().getCount());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("长沙市岳麓区登高路 58 号", ((TextView) second.findViewById(R.id.add)).getText().toString());
		second.findViewById(R.id.mapbt).performClick();
		ResPointMapActivity map = open(ResPointMapActivity.class, nextStarted(points));
		assertEquals("岳麓山领取点", text(map, R.id.titlername));
		assertEquals("地址：长沙市岳麓区登高路 58 号", text(map, R.id.add));
		assertEquals("联系电话：13900000012", text(map, R.id.contact));

		// Position 1 with id 1 selects the second point. The confirmation screen then shows its
		// name and address joined by a space.
		list.performItemClick(second, 1, 1);
		points.findViewById(R.id.next).performClick();
		Intent toSignUp = nextStarted(points);
		SignUpActivity signUp = open(SignUpActivity.class, toSignUp);
		assertEquals("李溪", text(signUp, R.id.nameinfo));
		assertEquals("岳麓山领取点 长沙市岳麓区登高路 58 号", text(signUp, R.id.respoint));
		// PayService still answers unpaid here, so the sign-up ends with the unpaid toast and
		// RESULT_OK.
		payOn(signUp);
		assertEquals("报名成功，报名费尚未支付，可在我的活动中支付", ShadowToast.getTextOfLatestToast());
		// Results unwind innermost first: confirmation to points, points to info, and info to
		// terms. Each step asserts that the parent finished with RESULT_OK.
		passBack(points, toSignUp, signUp);
		passBack(info, toPoints, points);
		passBack(readme, toInfo, info);
		assertTrue(readme.isFinishing());

		MyHuoDongActivity mine = start(MyHuoDongActivity.class, null);
		ListView mineList = list(mine);
		waitForRows(mineList, 1);
		View first = row(mineList, 0);
		assertEquals(TITLE, ((TextView) first.findViewById(R.id.info)).getText().toString());
		TextView pay = (TextView) first.findViewById(R.id.pay);
		assertEquals("支付", pay.getText().toString());
		pay.performClick();
		Intent toPay = nextStarted(mine);
		// The pay Intent carries action pay, which turns the sign-up screen into the pay-only
		// screen titled below.
		assertEquals("pay", toPay.getStringExtra("action"));
		SignUpActivity payScreen = open(SignUpActivity.class, toPay);
		assertEquals("支付报名费", text(payScreen, R.id.titlername));
		// From now on the billing answers paid, so the same button ends with the paid toast.
		PayService.setAnswerPaid(true);
		payOn(payScreen);
		assertEquals("报名成功，支付完成！", ShadowToast.getTextOfLatestToast());
	}

	/** Job 7: a free big event has no order to pay; the server's message ends the sign-up. */
	@Test
	public void freeBigEventSignUpEndsWithTheServersMessage() throws Exception {
		// Reaches into StubServer's private events map by reflection. get(1) autoboxes, so the map
		// must be keyed by Integer.
		Field events = server.getClass().getDeclaredField("events");
		events.setAccessible(true);
		Object event = ((Map<?, ?>) events.get(server)).get(1);
		Field cost = event.getClass().getDeclaredField("cost");
		cost.setAccessible(true);
		// With cost 0, event 1 is free, so signing up makes no order to pay.
		cost.set(event, "0");
		login("13800000002", "walker123");
		chooseBigEvent();
		// The shared form is filled directly, skipping the terms, info and points screens. The
		// confirmation screen reads it from MyApplication.
		SignUpInfo form = MyApplication.getInstance().mSignUpInfo;
		form.setmName("李溪");
		form.setmIDNumber("430103199205060022");
		form.setPhoneNumber("13800000002");
		ResPointInfo point = new ResPointInfo();
		point.id = "12";
		form.setmResPoint(point);
		payOn(start(SignUpActivity.class, null));
		assertEquals("报名成功！", ShadowToast.getTextOfLatestToast());
	}

	/** Job 7 errors: the form refuses an ID number of the wrong length and one already signed up. */
	@Test
	public void signUpFormRefusesBadOrTakenIdNumber() {
		login("13800000002", "walker123");
		chooseBigEvent();
		SignupInfoActivity info = start(SignupInfoActivity.class, null);
		type(info, R.id.inputname, "李溪");
		// This ID number has 17 characters and is refused on the spot, so the toast is checked at
		// once without waiting.
		type(info, R.id.inputidnumber, "43010319920506002");
		info.findViewById(R.id.next).performClick();
		assertEquals("身份证号码错误！", ShadowToast.getTextOfLatestToast());

		// 18 characters ending in X pass the local check. The refusal comes after the server call,
		// so the toast is waited for.
		type(info, R.id.inputidnumber, "43010419900303003X");
		info.findViewById(R.id.next).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "该身份证号已报名此活动".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(nextStarted(info));
	}

	/** Job 8: announcement and guide rows open their article and stay marked read. */
	@Test
	public void announcementsAndGuidesOpenArticlesAndMarkThemRead() {
		chooseBigEvent();
		// The last argument is the article id expected in the loaded page's URL.
		readFirstRow(GongGaoListActivity.class, "第八届湖南百公里徒步开始报名", "公告详情", 1);
		readFirstRow(GongLueListActivity.class, "百公里装备清单", "攻略详情", 4);
	}

	/** Job 9: the route page shows its map; both location rows open their route's map. */
	@Test
	public void routeMapOpensBothRoutes() {
		chooseBigEvent();
		RouterLineActivity line = start(RouterLineActivity.class, null);
		awaitMap(line);
		int[] rows = { R.id.location, R.id.location2 };
		String[] names = { "路线一", "路线二" };
		for (int i = 0; i < rows.length; i++) {
			line.findViewById(rows[i]).performClick();
			Intent route = nextStarted(line);
			assertEquals(i + 1, route.getIntExtra("type", 0));
			RouteMapActivity map = open(RouteMapActivity.class, route);
			assertEquals(names[i], text(map, R.id.subtitlename));
			awaitMap(map);
		}
	}

	/** Jobs 8 and 9 errors: a refused map call and a server that does not answer show a toast. */
	@Test
	public void refusedOrFailedCallsShowAToast() {
		// Event 2 is set by hand, without chooseBigEvent, and its route-map call is refused with
		// the toast below.
		MyApplication.getInstance().bigEventId = "2";
		start(RouterLineActivity.class, null);
		awaitToast("暂无线路图");

		chooseBigEvent();
		// Both lists load their three rows while the server still answers, so the pull-downs below
		// start from shown rows.
		Activity[] lists = { start(GongGaoListActivity.class, null), start(GongLueListActivity.class, null) };
		for (Activity a : lists) {
			waitForRows(list(a), 3);
		}
		// From here every call fails, so each screen that loads shows the failure toast.
		server.stop();
		start(RouteMapActivity.class, new Intent().putExtra("type", 1));
		awaitToast("未知错误！");
		// Clears the latest toast, since the next screen shows the same text and awaitToast would
		// otherwise match the old one.
		ShadowToast.reset();
		start(GongGaoListActivity.class, null);
		awaitToast("未知错误！");

		// a pull-down that fails keeps the rows shown
		for (Activity a : lists) {
			// These two activities were started earlier and are still alive, so their lists can be
			// pulled after later screens opened.
			pull(a.findViewById(R.id.List), true);
			waitForRefresh(a.findViewById(R.id.List));
			assertEquals(3, rows(list(a)));
		}
	}

	/**
	 * Job 21: the splash stores the home data; the event home shows the countdown and block 6,
	 * which opens login when logged out and the terms when logged in and not signed up.
	 */
	@Test
	public void eventHomeShowsCountdownAndRoutesSignUp() {
		start(SplashActivity.class, null);
		// Polls the splash's stored home data until it has content, which the event home then
		// reads.
		final HomeDataFile file = new HomeDataFile(MyApplication.getInstance());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return file.readHomeDataFile().length() > 0;
			}
		});
		Intent own = new Intent().setClassName("cn.com.elrotor.android.outdoor", BglActivity.class.getName());
		BglActivity home = start(BglActivity.class, own);
		assertEquals(View.GONE, home.findViewById(R.id.framelayout).getVisibility());
		assertEquals("29天", text(home, R.id.downtime_days));
		assertEquals("23时", text(home, R.id.downtime_hours));
		assertEquals("我要报名", text(home, R.id.block_6_title));
		home.findViewById(R.id.block6).performClick();
		Intent toLogin = nextStarted(home);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertEquals("signup", toLogin.getStringExtra("action"));

		// A new home is built after login so it starts with the logged-in state. Block 6 then
		// leads to the terms.
		login("13800000002", "walker123");
		home = start(BglActivity.class, own);
		home.findViewById(R.id.block6).performClick();
		assertEquals(ActivityReadmeActivity.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	// ---------------------------------------------------------------- helpers

	/** Picks the big event as FragmentTab2 does before opening its page. */
	private void chooseBigEvent() {
		MyApplication app = MyApplication.getInstance();
		app.bigEventId = "1";
		app.bigEventTitle = TITLE;
		app.bigEventUrl = Content.WEBDETAIL_PRE2 + "&id=1&uid=1";
		app.bigEventCover = server.url() + "/img/cover_1.png";
	}

	private static <T extends Activity> T open(Class<T> cls, Intent started) {
		assertNotNull("nothing started", started);
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return start(cls, started);
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.List)).getRefreshableView();
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/**
	 * A one-element array carries the Intent out of the anonymous Callable. nextStarted pops the
	 * Intent, so the popped one is the one kept.
	 */
	private static Intent awaitStarted(final Activity a) {
		final Intent[] got = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				got[0] = nextStarted(a);
				return got[0] != null;
			}
		});
		return got[0];
	}

	private static void awaitToast(final String text) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Taps the pay button and waits for the screen to close with RESULT_OK. */
	private static void payOn(final SignUpActivity screen) {
		// Waiting on isFinishing covers the server round trip. The result code is read only after
		// the screen has closed.
		screen.findViewById(R.id.alipay).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	/** Hands a finished screen's result to the screen that started it for a result. */
	private static void passBack(Activity parent, Intent request, Activity child) {
		assertTrue(child.isFinishing());
		// receiveResult calls the parent's onActivityResult with the child's code and data. The
		// parent is then expected to finish with RESULT_OK too.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		assertTrue(parent.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(parent).getResultCode());
	}

	/**
	 * Waits for the map overlay to go and checks a picture arrived. Picasso hands its results over
	 * after a 200 ms batch delay, which passes only as the test clock moves on.
	 */
	private static void awaitMap(final Activity a) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Because the clock moves inside the condition, every poll advances it by 200 ms
				// until the overlay is gone.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				return a.findViewById(R.id.loadingview).getVisibility() == View.GONE;
			}
		});
		assertNotNull(((ImageView) a.findViewById(R.id.iv_photo)).getDrawable());
	}

	private static int colourOfRow(ListView list, int pos) {
		// Reads the text colour of a freshly bound row view, so the adapter's current read state
		// decides it.
		return ((TextView) row(list, pos).findViewById(R.id.content)).getCurrentTextColor();
	}

	/** Opens the list, taps its first row, checks the article page, then the read mark on reopening. */
	private static void readFirstRow(Class<? extends Activity> cls, String firstTitle, String pageTitle, int article) {
		Activity a = start(cls, null);
		ListView rows = list(a);
		waitForRows(rows, 3);
		int read = a.getResources().getColor(R.color.read), unread = a.getResources().getColor(R.color.unread);
		assertEquals(firstTitle, ((TextView) row(rows, 0).findViewById(R.id.content)).getText().toString());
		assertEquals(unread, colourOfRow(rows, 0));
		int pos = rows.getHeaderViewsCount();
		rows.performItemClick(row(rows, 0), pos, rows.getAdapter().getItemId(pos));
		WebDetailActivity page = open(WebDetailActivity.class, nextStarted(a));
		assertEquals(pageTitle, text(page, R.id.titlername));
		String loaded = shadowOf((WebView) page.findViewById(R.id.detailwebview)).getLastLoadedUrl();
		// The loaded URL is the prefix with the article id and an access token appended. The
		// failure message shows the actual URL.
		assertTrue(loaded, loaded.startsWith(Content.WEBDETAIL_PRE + "&id=" + article + "&oauth_token="));

		// A new list screen is started so its rows are bound anew. Only row 0 was opened, so only
		// row 0 turns read.
		ListView again = list(start(cls, null));
		waitForRows(again, 3);
		assertEquals(read, colourOfRow(again, 0));
		assertEquals(unread, colourOfRow(again, 1));
	}
}
