/*
 * Stand-in written for this project for ShareSDK's cn.sharesdk.framework.Platform
 * (ShareSDK is not served by any registry). Only what the app's code uses.
 * Nothing here can reach a social network, so share() always ends in onError.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A social platform; the concrete platforms only give their NAME. */
public abstract class Platform {

	public static final int ACTION_SHARE = 9;

	private Context context;
	private PlatformActionListener listener;

	public Platform(Context context) {
		this.context = context;
	}

	public abstract String getName();

	public Context getContext() {
		return context;
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	/** Tries to share; the platform is unreachable here, so the listener gets onError on the main thread. */
	public void share(ShareParams params) {
		final PlatformActionListener l = listener;
		// With no listener this stub does nothing at all, while ShareSDK's share() still sends the
		// content.
		if (l == null)
			return;
		final Throwable error = new IllegalStateException(getName() + " 平台无法连接，分享未发出");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onError(Platform.this, ACTION_SHARE, error);
			}
		});
	}

	/** The content of a share, as key/value pairs (title, text, imageUrl, url ...). */
	public static class ShareParams {
		private HashMap<String, Object> params;

		public ShareParams() {
			params = new HashMap<String, Object>();
		}

		public void set(String key, Object value) {
			params.put(key, value);
		}

		public Object get(String key) {
			return params.get(key);
		}
	}
}
