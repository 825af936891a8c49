/*
 * Stand-in written for this project for ShareSDK's cn.sharesdk.framework.PlatformActionListener
 * (ShareSDK is not served by any registry). Only what the app's code uses.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/** Outcome of a platform action; called on the main thread. */
public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable throwable);

	void onCancel(Platform platform, int action);
}
