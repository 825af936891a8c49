/*
 * Stand-in written for this project for ShareSDK's
 * cn.sharesdk.onekeyshare.ShareContentCustomizeCallback (ShareSDK is not served by any registry).
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/** Lets the app change the share content for one platform just before it is sent. */
public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
