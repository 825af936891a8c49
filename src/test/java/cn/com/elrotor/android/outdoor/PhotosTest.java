package cn.com.elrotor.android.outdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.com.elrotor.android.outdoor.unit.MyShareInfo;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshViewPager;

/**
 * Jobs 10, 11 and 16: the photo wall and its viewers, posting a share with pictures, my shares.
 * Seed: the wall shows feed 2 (阿峰, 2 pictures, 2 likes) above feed 1 (小溪, 3 pictures, 5 likes,
 * one of them by 阿峰); feed 3 has no picture and is not on the wall.
 */
public class PhotosTest extends AppTestBase {

	static final String FEED1 = "大围山的杜鹃开了，漫山都是红的。";
	static final String FEED2 = "岳麓山顶看长沙夜景。";

	@Test
	public void wallOpensViewerWhoseLikeCountsAndAvatarOpensPoster() {
		PhotosListActivity wall = start(PhotosListActivity.class, null);
		waitForWall(wall, FEED2 + "|阿峰|赞 2");
		wallItem(wall, FEED2).performClick();
		final PhotoShowActivity show = start(PhotoShowActivity.class, started(wall, PhotoShowActivity.class));
		waitForText(show, R.id.uname, "阿峰");
		assertEquals("1/2", text(show, R.id.titlername));

		show.findViewById(R.id.like).performClick();
		waitForToast("点赞成功");
		show.findViewById(R.id.share).performClick();
		waitForToastStarting("微信分享失败");

		show.findViewById(R.id.avatar).performClick();
		Intent profile = started(show, UserInfo2Activity.class);
		assertEquals("3", profile.getStringExtra("uid"));
		waitForText(start(UserInfo2Activity.class, profile), R.id.uname, "阿峰");

		waitForWall(start(PhotosListActivity.class, null), FEED2 + "|阿峰|赞 3");

		// opened by its sid, a feed takes no caption from the wall's first entry
		PhotoShowActivity bySid = start(PhotoShowActivity.class, new Intent().putExtra("sid", "1"));
		waitForText(bySid, R.id.uname, "小溪");
		assertEquals("", text(bySid, R.id.content));
	}

	@Test
	public void viewerPullsToPreviousAndNextFeedAndTheWallCreditsTheLikedOne() {
		ActivityController<PhotosListActivity> wallC = Robolectric.buildActivity(PhotosListActivity.class).setup();
		PhotosListActivity wall = wallC.get();
		waitForWall(wall, FEED1 + "|小溪|赞 5");
		wallItem(wall, FEED1).performClick();
		PhotoShowActivity show = start(PhotoShowActivity.class, started(wall, PhotoShowActivity.class));
		wallC.pause();
		waitForText(show, R.id.uname, "小溪");
		assertEquals("1/3", text(show, R.id.titlername));

		pull(show, true);
		waitForText(show, R.id.uname, "阿峰");
		assertEquals("1/2", text(show, R.id.titlername));
		assertEquals("    " + FEED2, text(show, R.id.content));
		show.findViewById(R.id.like).performClick();
		waitForToast("点赞成功");

		((PullToRefreshViewPager) show.findViewById(R.id.view_pager)).getRefreshableView().setCurrentItem(1, false);
		pull(show, false);
		waitForText(show, R.id.uname, "小溪");
		assertEquals("1/3", text(show, R.id.titlername));

		wallC.resume();
		assertTrue(wallRows(wall).toString(), wallRows(wall).contains(FEED2 + "|阿峰|赞 3"));
		assertTrue(wallRows(wall).contains(FEED1 + "|小溪|赞 5"));
	}

	@Test
	public void photoShow3ByItsOwnIntentLikesSharesAndOpensPoster() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoShow3Activity.class).putExtra("sid", "1");
		PhotoShow3Activity show = start(PhotoShow3Activity.class, intent);
		waitForText(show, R.id.uname, "小溪");
		assertEquals("1/3", text(show, R.id.pagenumber));

		show.findViewById(R.id.like).performClick();
		waitForToast("点赞成功");
		show.findViewById(R.id.share).performClick();
		waitForToastStarting("微信分享失败");
		show.findViewById(R.id.avatar).performClick();
		assertEquals("2", started(show, UserInfo2Activity.class).getStringExtra("uid"));

		waitForWall(start(PhotosListActivity.class, null), FEED1 + "|小溪|赞 6");

		// a feed without pictures has none selected: its share goes out with the link alone
		PhotoShow3Activity bare = start(PhotoShow3Activity.class,
				new Intent(RuntimeEnvironment.getApplication(), PhotoShow3Activity.class).putExtra("sid", "3"));
		waitForText(bare, R.id.uname, "山野领队");
		ShadowToast.reset();
		bare.findViewById(R.id.share).performClick();
		waitForToastStarting("微信分享失败");
	}

	@Test
	public void shareWithTwoPicturesReachesWallAndMyShares() {
		login("13800000002", "walker123");
		ActivityController<PhotosListActivity> wallC = Robolectric.buildActivity(PhotosListActivity.class).setup();
		PhotosListActivity wall = wallC.get();
		waitForWall(wall, FEED2 + "|阿峰|赞 2");
		wall.getRight().performClick();
		final ShareInfoActivity share = start(ShareInfoActivity.class, started(wall, ShareInfoActivity.class));
		wallC.pause();

		pickPicture(share, "content://media/external/images/media/101");
		pickPicture(share, "content://media/external/images/media/102");
		((EditText) share.findViewById(R.id.content)).setText("橘子洲头看烟花");
		share.getRight().performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return share.isFinishing();
			}
		});
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		wallC.resume();
		waitForWall(wall, "橘子洲头看烟花|小溪|赞 0");
		wallItem(wall, "橘子洲头看烟花").performClick();
		PhotoShowActivity show = start(PhotoShowActivity.class, started(wall, PhotoShowActivity.class));
		waitForText(show, R.id.uname, "小溪");
		assertEquals("1/2", text(show, R.id.titlername));

		MyShareActivity my = start(MyShareActivity.class, null);
		ListView mine = ((PullToRefreshListView) my.findViewById(R.id.List)).getRefreshableView();
		waitForRows(mine, 2);
		assertEquals("橘子洲头看烟花", ((TextView) row(mine, 0).findViewById(R.id.content)).getText().toString());
		assertEquals(FEED1, ((TextView) row(mine, 1).findViewById(R.id.content)).getText().toString());

		// the row recycled for a share sent with empty fields and no picture shows none of the other's
		View reused = row(mine, 1);
		final ImageView picture = (ImageView) reused.findViewById(R.id.attach_0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				return picture.getDrawable() != null;
			}
		});
		MyShareInfo bare = (MyShareInfo) mine.getAdapter().getItem(mine.getHeaderViewsCount());
		bare.content = "";
		bare.digg_count = "";
		bare.publish_time = "";
		bare.has_attach = 0;
		mine.getAdapter().getView(mine.getHeaderViewsCount(), reused, mine);
		assertEquals("", ((TextView) reused.findViewById(R.id.content)).getText().toString());
		assertEquals("", ((TextView) reused.findViewById(R.id.likes)).getText().toString());
		assertEquals("", ((TextView) reused.findViewById(R.id.time)).getText().toString());
		assertNull(picture.getDrawable());
	}

	@Test
	public void mySharesShareOpenAndDelete() {
		login("13800000002", "walker123");
		MyShareActivity my = start(MyShareActivity.class, null);
		ListView list = ((PullToRefreshListView) my.findViewById(R.id.List)).getRefreshableView();
		waitForRows(list, 1);
		View row = row(list, 0);
		assertEquals(FEED1, ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals("5", ((TextView) row.findViewById(R.id.likes)).getText().toString());

		row.findViewById(R.id.btn_share).performClick();
		waitForToastStarting("微信分享失败");

		int pos = list.getHeaderViewsCount();
		list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
		Intent open = started(my, PhotoShowActivity.class);
		waitForText(start(PhotoShowActivity.class, open), R.id.uname, "小溪");

		row.findViewById(R.id.delete).performClick();
		waitForToast("删除成功");
		assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		PhotosListActivity wall = start(PhotosListActivity.class, null);
		waitForWall(wall, FEED2 + "|阿峰|赞 2");
		assertEquals(1, wallRows(wall).size());

		// a share without pictures goes out with its link alone
		MyApplication.getInstance().mUser.exit(RuntimeEnvironment.getApplication());
		login("13800000001", "leader123");
		ListView leaders = ((PullToRefreshListView) start(MyShareActivity.class, null).findViewById(R.id.List)).getRefreshableView();
		waitForRows(leaders, 1);
		row(leaders, 0).findViewById(R.id.btn_share).performClick();
		waitForToastStarting("微信分享失败");
	}

	@Test
	public void refusedShareAndRepeatedLike() {
		// an empty share is refused on the spot, before any call
		login("13800000003", "hiker123");
		ShareInfoActivity share = start(ShareInfoActivity.class, null);
		share.getRight().performClick();
		assertEquals("请输入分享内容或选择图片", ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());

		// 阿峰 liked feed 1 before (on another device): a like from here does not count again
		PhotoShowActivity show = start(PhotoShowActivity.class, new Intent().putExtra("sid", "1"));
		waitForText(show, R.id.uname, "小溪");
		show.findViewById(R.id.like).performClick();
		waitForToast("你已经赞过了");
		waitForWall(start(PhotosListActivity.class, null), FEED1 + "|小溪|赞 5");

		// a pull-down on my shares that fails keeps the share shown
		MyShareActivity my = start(MyShareActivity.class, null);
		ListView mine = ((PullToRefreshListView) my.findViewById(R.id.List)).getRefreshableView();
		waitForRows(mine, 1);
		server.stop();
		pull(my.findViewById(R.id.List), true);
		waitForRefresh(my.findViewById(R.id.List));
		assertEquals(1, rows(mine));
	}

	// ---------------------------------------------------------------- helpers

	/** The next activity started by a, checked to be of the given class. */
	static Intent started(Activity a, Class<?> cls) {
		Intent i = nextStarted(a);
		assertTrue("nothing started", i != null);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The wall's items as "title|poster|likes", in the order shown. */
	static List<String> wallRows(PhotosListActivity wall) {
		List<String> rows = new ArrayList<String>();
		ViewGroup items = items(wall);
		for (int i = 0; i < items.getChildCount(); i++) {
			View v = items.getChildAt(i);
			if (v.findViewById(R.id.stgv_title) != null) {
				rows.add(((TextView) v.findViewById(R.id.stgv_title)).getText() + "|"
						+ ((TextView) v.findViewById(R.id.stgv_user)).getText() + "|"
						+ ((TextView) v.findViewById(R.id.stgv_likes)).getText());
			}
		}
		return rows;
	}

	static ViewGroup items(PhotosListActivity wall) {
		return (ViewGroup) ((PullToRefreshStaggeredGridView) wall.findViewById(R.id.ptrstgv)).getRefreshableView().getChildAt(0);
	}

	static View wallItem(PhotosListActivity wall, String title) {
		List<String> rows = wallRows(wall);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(title + "|")) {
				return items(wall).getChildAt(i);
			}
		}
		throw new AssertionError("not on the wall: " + title + " in " + rows);
	}

	static void waitForWall(final PhotosListActivity wall, final String row) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return wallRows(wall).contains(row);
			}
		});
	}

	static void waitForText(final Activity a, final int id, final String value) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(text(a, id));
			}
		});
	}

	static void waitForToast(final String value) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static void waitForToastStarting(final String prefix) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				String t = ShadowToast.getTextOfLatestToast();
				return t != null && t.startsWith(prefix);
			}
		});
	}

	/** Answers the share screen's gallery request with a picture at that content address. */
	static void pickPicture(ShareInfoActivity share, String address) {
		final Uri uri = Uri.parse(address);
		shadowOf(share.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
			public InputStream get() {
				return new ByteArrayInputStream(("picture " + uri).getBytes());
			}
		});
		share.findViewById(R.id.addpic).performClick();
		Intent pick = nextStarted(share);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/**
	 * Swipes the viewer sideways (rightwards toPrevious, else leftwards), one screen width at a
	 * time, until it loads a feed: a shown picture wider than the screen first pans to its edge.
	 */
	static void pull(PhotoShowActivity show, boolean toPrevious) {
		PullToRefreshViewPager ptr = (PullToRefreshViewPager) show.findViewById(R.id.view_pager);
		int w = ptr.getWidth(), y = ptr.getHeight() / 2, dir = toPrevious ? 1 : -1;
		for (int swipe = 0; swipe < 5 && !ptr.isRefreshing(); swipe++) {
			int x = toPrevious ? 5 : w - 5;
			long t = SystemClock.uptimeMillis();
			touch(ptr, t, MotionEvent.ACTION_DOWN, x, y);
			for (int step = 0; step < 10; step++) {
				x += dir * (w - 10) / 10;
				touch(ptr, t, MotionEvent.ACTION_MOVE, x, y);
			}
			touch(ptr, t, MotionEvent.ACTION_UP, x, y);
		}
		assertTrue("no feed loading", ptr.isRefreshing());
	}

	static void touch(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
