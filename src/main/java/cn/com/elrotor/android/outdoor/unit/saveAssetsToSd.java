/*
 * Copies an asset file to a directory on external storage in the background. execute opens the
 * asset on the calling thread and starts a new thread that runs copyToSd. copyToSd holds lock for
 * the whole copy, so copies that use that lock never overlap.
 */
package cn.com.elrotor.android.outdoor.unit;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

//将asset缓存保存在SD卡
public class saveAssetsToSd {
	private Context context;

	// 构造函数
	public saveAssetsToSd(Context context) {
		this.context = context;
	}

	// 将asset输入流写入缓存文件
	private void copyToSd(CopyJob obj) {
		synchronized (lock) {
			OutputStream os = null;
			InputStream in = obj.in;
			try {
				// When storage is not mounted, nothing is written, yet the asset stream is still
				// closed.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 仅在sd卡可用时缓存
					File dir = new File(obj.folder);
					dir.mkdirs();
					os = new FileOutputStream(obj.filePath);
					int l = -1;
					byte[] buf = new byte[1024 * 10];
					// Copies in 10 KB chunks and overwrites any file already at filePath.
					while ((l = in.read(buf)) != -1) {
						os.write(buf, 0, l);
						os.flush();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Both streams are closed whether the copy ran, was skipped or failed.
				try {
					in.close();
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	String lock = "";

	/**
	 * 
	 * @param filename
	 *            文件名
	 * @param sdpath
	 *            缓存目录
	 */
	public void execute(String filename, String sdpath) {
		try {
			// If the asset is missing, open throws, no thread starts, and the exception is only
			// printed. The target path is sdpath + "/" + filename.
			final InputStream in = context.getAssets().open(filename);
			final CopyJob obj = new CopyJob();
			obj.in = in;
			obj.filePath = sdpath + "/" + filename;// 缓存文件到sd卡
			obj.folder = sdpath;
			new Thread() {
				public void run() {
					copyToSd(obj);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class CopyJob {
		InputStream in;
		String filePath;
		String folder;
	}
}
