/*
 * Formats Unix timestamps given in seconds as text with a SimpleDateFormat pattern, returning an
 * empty string on any failure.
 */
package cn.com.elrotor.android.outdoor.unit;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeConvert {
	/**
	 * The seconds are parsed first, so non-numeric text such as "abc", or a bad pattern, is caught
	 * and yields "" instead of throwing.
	 */
	public static String getStrTime(String cc_time, String formatType) {
		String strTime = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(formatType);
			long lcc_time = Long.valueOf(cc_time);
			strTime = sdf.format(new Date(lcc_time * 1000L));

		} catch (Exception e) {
		}
		return strTime;
	}

	/**
	 * Same as the String overload, but it takes the seconds directly as a long.
	 */
	public static String getStrTime(long cc_time, String formatType) {
		String strTime = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(formatType);
			strTime = sdf.format(new Date(cc_time * 1000));

		} catch (Exception e) {
		}
		return strTime;
	}
}
