/*
 * Stand-in written for this project for Umeng analytics' com.umeng.analytics.MobclickAgent
 * (not served by any registry). Analytics only: every call does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
