package cn.com.elrotor.android.outdoor.unit;

/**
 * Holder for one picture attachment. Width, height and size are strings, so parse them before
 * doing arithmetic.
 */
public class PicInfo {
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
	 * 宽度
	 */
	public String width;

	/**
	 * 高度
	 */
	public String height;

	/**
	 * 文件大小
	 */
	public String size;
}
