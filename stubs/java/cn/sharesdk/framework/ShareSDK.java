/*
 * Stand-in written for this project for ShareSDK's cn.sharesdk.framework.ShareSDK
 * (ShareSDK is not served by any registry). Only what the app's code uses.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

	/** The platform names, in the order the share UI offers them. */
	public static final String[] PLATFORMS = { Wechat.NAME, WechatMoments.NAME, WechatFavorite.NAME, SinaWeibo.NAME };

	/** Nothing to set up: no platform keys or network here. */
	public static void initSDK(Context context) {
	}

	/**
	 * This is empty here, whereas ShareSDK's stopSDK releases the SDK's resources.
	 */
	public static void stopSDK(Context context) {
	}

	/** The platform of that name, or null for an unknown name. */
	public static Platform getPlatform(Context context, String name) {
		if (Wechat.NAME.equals(name))
			return new Wechat(context);
		if (WechatMoments.NAME.equals(name))
			return new WechatMoments(context);
		if (WechatFavorite.NAME.equals(name))
			return new WechatFavorite(context);
		if (SinaWeibo.NAME.equals(name))
			return new SinaWeibo(context);
		return null;
	}
}
