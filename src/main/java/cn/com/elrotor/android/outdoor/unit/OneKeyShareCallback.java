/*
 * Reports the outcome of a share action to the user. Each of the three listener callbacks logs the
 * platform name and action code when Content.DEBUG is set. It then shows a short toast that names
 * the platform through Content.getPlatformChineseName, unless the host Activity is finishing. The
 * constructor's context must be an Activity, because every callback casts it before checking
 * isFinishing.
 */
package cn.com.elrotor.android.outdoor.unit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OneKeyShareCallback implements PlatformActionListener {

	/**
	 * Each callback casts this to Activity, so passing any other kind of Context throws
	 * ClassCastException on the first result.
	 */
	private Context context;

	public OneKeyShareCallback(Context context) {
		this.context = context;
	}

	public void onCancel(Platform platform, int action) {
		if (Content.DEBUG)
			Log.e("debug", "OneKeyShareCallback  onCancel Platform.name="
					+ platform.getName());
		if (Content.DEBUG)
			Log.e("debug", "OneKeyShareCallback  onCancel arg1=" + action);
		if (!((Activity) context).isFinishing())
			Toast.makeText(context,
					"取消" + Content.getPlatformChineseName(platform.getName()) + "分享！",
					Toast.LENGTH_SHORT).show();
	}

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		if (Content.DEBUG)
			Log.e("debug", "OneKeyShareCallback  onComplete Platform.name="
					+ platform.getName());
		if (Content.DEBUG)
			Log.e("debug", "OneKeyShareCallback  onComplete arg1=" + action);
		if (!((Activity) context).isFinishing())
			Toast.makeText(context,
					Content.getPlatformChineseName(platform.getName()) + "分享成功！",
					Toast.LENGTH_SHORT).show();

	}

	public void onError(Platform platform, int action, Throwable throwable) {
		if (Content.DEBUG)
			Log.e("debug", "OneKeyShareCallback  onError Platform.name="
					+ platform.getName());
		if (Content.DEBUG)
			Log.e("debug", "OneKeyShareCallback  onError arg1=" + action);
		if (!((Activity) context).isFinishing())
			Toast.makeText(context,
					Content.getPlatformChineseName(platform.getName()) + "分享失败："
							+ throwable.getMessage(), Toast.LENGTH_SHORT).show();
		// The error toast appends throwable.getMessage(), and the stack trace is printed even when
		// no toast is shown.
		throwable.printStackTrace();
	}

}
