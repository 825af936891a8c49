/*
 * Plain holder for one uploaded attachment: its id, URLs at three sizes, file name, size and
 * extension, all kept as strings.
 */
package cn.com.elrotor.android.outdoor.unit;

public class ShareAttachInfo {
	/**
	 * 附件id
	 */
	public String attach_id;
	/**
	 * 原图
	 */
	public String attach_url;
	/**
	 * 大图
	 */
	public String attach_middle;
	/**
	 * 小图
	 */
	public String attach_small;
	/**
	 * 附件文件名
	 */
	public String attach_name;

	/**
	 * 文件大小
	 */
	public String size;
	/**
	 * 格式
	 */
	public String extension;
}
