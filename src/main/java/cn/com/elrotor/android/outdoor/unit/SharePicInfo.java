/*
 * One picture chosen for sharing; ShareInfo skips entries of type 1 in its upload checks.
 */
package cn.com.elrotor.android.outdoor.unit;

public class SharePicInfo {

	public int type;
	
	public String path; // 路径
	
	public String attach_id;// 上传图片成功后attachid
}
