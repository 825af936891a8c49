/*
 * Builds and opens the one-key share dialog for a post. share fills an OnekeyShare with the title,
 * optional text and link, an image, a comment, the site name and a fixed title and site URL. It
 * then attaches the caller's result listener and the no-op content customizer before showing the
 * dialog.
 */
package cn.com.elrotor.android.outdoor.unit;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.android.outdoor.R;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 分享类
 */
public class SnsShare {

	/**
	 * context must be an Activity, because the notification text is read through a cast. With no
	 * imageurl, a fixed launcher icon path on external storage is shared instead. With no
	 * describe, no text is set and a default comment is used.
	 */
	public static void share(Context context,PlatformActionListener listener,String title,String describe,String shareurl,String imageurl) {
		if (Content.DEBUG)
			Log.e("SnsShare", "SnsShare imageurl=" + imageurl);
		if (Content.DEBUG)
			Log.e("SnsShare", "SnsShare title=" + shareurl);
		if (Content.DEBUG)
			Log.e("SnsShare", "SnsShare title=" + title);
		if (Content.DEBUG)
			Log.e("SnsShare", "SnsShare text=" + describe);
		OnekeyShare oks = new OnekeyShare();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.ic_launcher, ((Activity)context).getString(R.string.app_name));

		// address是接收人地址
		oks.setAddress("");
		oks.setTitle(title);
		oks.setTitleUrl("http://app.share.example/huwai/");
		// text是分享文本
		if (!TextUtils.isEmpty(describe))
			oks.setText(describe);
		if (!TextUtils.isEmpty(imageurl)) {
			oks.setImageUrl(imageurl);
		} else {
			oks.setImagePath(
					Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/vocoutdoor"
							+ "/ic_launcher.png");
		}
		if (!TextUtils.isEmpty(shareurl))
			oks.setUrl(shareurl);
		// comment是我对这条分享的评论
		if (TextUtils.isEmpty(describe))
			oks.setComment("分享一张精彩好图");
		else
			oks.setComment(describe);
		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl("http://app.share.example/huwai/");
		oks.setCallback(listener);
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		// 启动分享GUI
		oks.show(context);
	}
}
