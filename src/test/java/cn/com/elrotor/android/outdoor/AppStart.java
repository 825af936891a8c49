/*
 * Plays a cold launch. The splash is built from a MAIN/LAUNCHER Intent, and three seconds of
 * main-looper time let it start the next screen. That Intent then builds MainFragmentTabs. Once
 * the first list row has loaded, the test prints the title bar, the selected tab and each data
 * row's title.
 */
package cn.com.elrotor.android.outdoor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): does the launcher's part, lets the splash pass and prints what
 * the main screen shows.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("cn.com.elrotor.android.outdoor", SplashActivity.class.getName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// idleFor moves the test clock, so the splash's timed step runs here.
		// getNextStartedActivity below sees only what was started by that point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		final MainFragmentTabs main = Robolectric.buildActivity(MainFragmentTabs.class, next).setup().get();
		final ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.List)).getRefreshableView();
		waitForRows(list, 1);
		System.out.println("title: " + text(main, R.id.titlername));
		System.out.println("selected tab: " + main.mSelectRadio.getText());
		for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++) {
			System.out.println("row " + (i + 1) + ": " + ((android.widget.TextView) row(list, i).findViewById(R.id.title)).getText());
		}
	}
}
