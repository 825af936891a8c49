package cn.com.elrotor.android.outdoor.versionupdate;

/**
 * A newer version found by AutoUpdateApk and the apk file it was downloaded to.
 */
public class UpdateInfo {

	private String versionName;
	private String filePath;

	public UpdateInfo(String versionName, String filePath) {
		this.versionName = versionName;
		this.filePath = filePath;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getFilePath() {
		return filePath;
	}
}
