/*
 * Stand-in written for this project for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare
 * (ShareSDK is not served by any registry). Only what the app's code uses.
 * show() hands the share to one platform (the one set with setPlatform, else the first one);
 * that platform cannot reach its network here, so the callback ends in onError.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {

	private Platform.ShareParams params = new Platform.ShareParams();
	private String platformName;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setNotification(int icon, String title) {
		params.set("notificationIcon", icon);
		params.set("notificationTitle", title);
	}

	public void setAddress(String address) {
		params.set("address", address);
	}

	public void setTitle(String title) {
		params.set("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.set("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.set("text", text);
	}

	public void setImageUrl(String imageUrl) {
		params.set("imageUrl", imageUrl);
	}

	public void setImagePath(String imagePath) {
		params.set("imagePath", imagePath);
	}

	public void setUrl(String url) {
		params.set("url", url);
	}

	public void setComment(String comment) {
		params.set("comment", comment);
	}

	public void setSite(String site) {
		params.set("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.set("siteUrl", siteUrl);
	}

	/** Shares straight to this platform (a platform NAME) instead of the first one. */
	public void setPlatform(String platform) {
		platformName = platform;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	/**
	 * ShareSDK's OnekeyShare opens a dialog for the user to choose a platform, or an edit page
	 * when one is set; this stub shows no UI at all.
	 */
	public void show(Context context) {
		String name = platformName != null ? platformName : ShareSDK.PLATFORMS[0];
		Platform platform = ShareSDK.getPlatform(context, name);
		if (platform == null)
			platform = ShareSDK.getPlatform(context, ShareSDK.PLATFORMS[0]);
		if (customizeCallback != null)
			customizeCallback.onShare(platform, params);
		platform.setPlatformActionListener(callback);
		platform.share(params);
	}
}
