/*
 * Base for the app's Robolectric tests: a new StubServer runs on PORT for each test. The helpers
 * drive screens on the paused main looper, and most of them wait through waitUntil, which polls a
 * condition while idling that looper. holdCalls and release swap the AsyncTask executor so a test
 * chooses when queued server calls run. Without release, every later task is only added to the
 * held list.
 */
package cn.com.elrotor.android.outdoor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import stubserver.StubServer;

/**
 * Runs each test against a fresh server stand-in, on the port that the build reserved and gave
 * the app in its server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Keeps what follows the last colon, so a setting such as host:8080 gives 8080. A missing
	 * property fails class initialisation with a NullPointerException.
	 */
	static final int PORT = Integer.parseInt(System.getProperty("outdoor.server").replaceAll(".*:", ""));

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(PORT);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds: server calls finish on other threads. */
	protected static void waitUntil(Callable<Boolean> condition) {
		// The 15-second wall-clock limit is checked only after the condition was false, so a
		// condition that already holds never times out.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				// idle() runs only the main-looper tasks already due. The sleep lets worker
				// threads post their answers before the next check.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// Checked exceptions, such as InterruptedException from the sleep, are wrapped
			// unchecked. The timeout's AssertionError is an Error and passes through both catches.
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** The next activity the given one started, or null. */
	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Logs in through the login screen, as a user would. */
	protected static void login(String account, String password) {
		final LoginActivity a = start(LoginActivity.class, null);
		((EditText) a.findViewById(R.id.inputid)).setText(account);
		((EditText) a.findViewById(R.id.inputpassword)).setText(password);
		a.getRight().performClick();
		// Returns only once MyApplication's shared user reports a login, so callers may rely on
		// the session.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return MyApplication.getInstance().mUser.isLogin();
			}
		});
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for a list to hold at least n rows beside its header views. */
	protected static void waitForRows(final ListView list, final int n) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null
						&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= n;
			}
		});
	}

	protected static View row(ListView list, int position) {
		// convertView is null, so the adapter builds a new view. With one header view, data row 0
		// is adapter position 1.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	/** The rows of a list beside its header and footer views. */
	protected static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Binds row `to` into the view that showed row `from`, as a scrolling list recycles rows. */
	protected static View recycled(ListView list, int from, int to) {
		int h = list.getHeaderViewsCount();
		// The inner call binds row from into a new view, and the outer call gets that view as
		// convertView. With one header, recycled(list, 0, 5) binds position 1 and then position 6.
		return list.getAdapter().getView(to + h, list.getAdapter().getView(from + h, null, list), list);
	}

	/** The user's pull on a list: on release it shows its spinner and calls its refresh listener. */
	protected static void pull(View ptrView, boolean down) {
		PullToRefreshBase<?> ptr = (PullToRefreshBase<?>) ptrView;
		try {
			// The library keeps the listener in this private field. l is null when no
			// OnRefreshListener2 was set.
			Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			f.setAccessible(true);
			PullToRefreshBase.OnRefreshListener2 l = (PullToRefreshBase.OnRefreshListener2) f.get(ptr);
			// setRefreshing(false) enters the refreshing state without scrolling, as a release
			// would. waitForRefresh later waits for that state to clear.
			ptr.setRefreshing(false);
			if (down) {
				l.onPullDownToRefresh(ptr);
			} else {
				l.onPullUpToRefresh(ptr);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the list's spinner is gone: the reload it shows has answered. */
	protected static void waitForRefresh(final View ptrView) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !((PullToRefreshBase<?>) ptrView).isRefreshing();
			}
		});
	}

	/** Runs the main looper for that long, so that late answers reach the screens. */
	protected static void settle(long millis) {
		final long end = System.currentTimeMillis() + millis;
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		});
	}

	/** Holds the server calls the app starts from now on, until release. */
	protected static List<Runnable> holdCalls() {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable call) {
				held.add(call);
			}
		});
		return held;
	}

	/** Runs the held calls in order (their answers wait for the main looper); later calls run as usual. */
	protected static void release(List<Runnable> held) {
		// The override is cleared first, so tasks started by the held calls run as usual. The held
		// calls themselves run on the test thread.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable call : held) {
			call.run();
		}
	}
}
