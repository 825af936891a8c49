/*
 * Holds app-wide settings as static fields, plus two static helpers. WEBDETAIL_PRE and
 * WEBDETAIL_PRE2 are built from SERVER_URL_PRE once, when the class initialises, so reassigning
 * SERVER_URL_PRE later leaves them unchanged. getLocalMacAddressUUID reads and writes through
 * CustomSharedPreferences, while getPlatformChineseName only compares strings.
 */
package cn.com.elrotor.android.outdoor.unit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.UUID;

/**
 * App-wide constants: the debug switch, the server addresses, the device id and the share platform
 * names.
 */
public class Content {

	/**
	 * When false, every Log.e guarded by Content.DEBUG in these files is skipped.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Server address prefix. Read once from the "outdoor.server" system property, so runs and tests
	 * point the app at the local server stand-in by setting it before the app classes load. HTTPS
	 * by default: the detail pages carry the user's token in their address.
	 */
	public static String SERVER_URL_PRE = System.getProperty("outdoor.server",
			"https://api.outdoor.example");

	/**
	 * 文章详情页，调用处加 "&id=..."
	 */
	public static String WEBDETAIL_PRE = SERVER_URL_PRE
			+ "/index.php?app=api&mod=Article&act=atcDetail";

	/**
	 * 活动详情页，调用处加 "&id=...&uid=..."
	 */
	public static String WEBDETAIL_PRE2 = SERVER_URL_PRE
			+ "/index.php?app=api&mod=Event&act=eventDetail";

	/**
	 * A device id that stays the same across starts: a UUID made on the first call and kept in
	 * "Preferences_device".
	 */
	public static String getLocalMacAddressUUID(Context context) {
		// CustomSharedPreferences returns "" for a key never saved, so the isEmpty check below
		// detects the first call.
		String uuid = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_device", "device_uuid");
		if (TextUtils.isEmpty(uuid)) {
			// Saved straight away, so the next call, even after a restart, returns this same value
			// instead of making a new one.
			uuid = UUID.randomUUID().toString();
			CustomSharedPreferences.saveSharedPreferences(context,
					"Preferences_device", "device_uuid", uuid);
		}
		if (Content.DEBUG)
			Log.e("debug", "getLocalMacAddressUUID uuid=" + uuid);
		return uuid;
	}

	/**
	 * Maps the four known platform names to display names for the share toasts. Any other name
	 * yields "", so the text then names no platform.
	 */
	public static String getPlatformChineseName(String platformname) {
		String cName = "";
		// platformname must not be null: equals is called on it, so null throws
		// NullPointerException before any match is tried.
		if (platformname.equals(Wechat.NAME))
			cName = "微信";
		if (platformname.equals(WechatMoments.NAME))
			cName = "微信朋友圈";
		if (platformname.equals(WechatFavorite.NAME))
			cName = "微信收藏";
		if (platformname.equals(SinaWeibo.NAME))
			cName = "新浪微博";
		if (Content.DEBUG)
			Log.e("debug", "getPlatformChineseName   platformname=" + platformname);
		if (Content.DEBUG)
			Log.e("debug", "getPlatformChineseName   cName=" + cName);
		return cName;
	}
}
