/*
 * Supplies the per-platform hook that SnsShare registers with the share dialog; onShare leaves the
 * share parameters unchanged.
 */
package cn.com.elrotor.android.outdoor.unit;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

/** 分享页面定制的demo类 */
public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
	}

}
