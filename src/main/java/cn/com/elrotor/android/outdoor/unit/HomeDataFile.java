/*
 * Stores one string as a UTF-8 file in the app's private files directory and reads it back whole.
 * Each write replaces the whole file. A read returns "" both when the file is missing and when
 * reading fails, so callers cannot tell those cases apart. Errors are swallowed and are logged
 * only when DEBUG is on.
 */
package cn.com.elrotor.android.outdoor.unit;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The last answer of Index&act=index (the event home blocks), kept as a file in the app's files
 * directory so HomeViewDef can read it on a later start.
 */
public class HomeDataFile {

	private static final String FILE_NAME = "homedata.json";

	private Context mContext;

	public HomeDataFile(Context context) {
		mContext = context;
	}

	private File getFile() {
		return new File(mContext.getFilesDir(), FILE_NAME);
	}

	/**
	 * Replaces the stored answer.
	 */
	public void writeHomeDataFile(String data) {
		FileOutputStream out = null;
		try {
			// Without append the stream truncates, so a shorter answer leaves no tail of an older,
			// longer one.
			out = new FileOutputStream(getFile());
			out.write(data.getBytes("UTF-8"));
		} catch (Exception e) {
			if (Content.DEBUG)
				Log.e("debug", "writeHomeDataFile failed: " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The stored answer, or "" when none was written.
	 */
	public String readHomeDataFile() {
		File file = getFile();
		if (!file.exists()) {
			return "";
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Collects every chunk until read returns -1 and decodes only once at the end, so a
			// multi-byte UTF-8 character split across two chunks still decodes correctly.
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			return new String(bytes.toByteArray(), "UTF-8");
		} catch (Exception e) {
			if (Content.DEBUG)
				Log.e("debug", "readHomeDataFile failed: " + e);
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
