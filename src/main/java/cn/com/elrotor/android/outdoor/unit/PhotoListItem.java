/*
 * Plain holder for one photo feed entry in a list; its public fields are set directly, and the
 * picture count and size are kept as ints.
 */
package cn.com.elrotor.android.outdoor.unit;

public class PhotoListItem {
	public String feed_id;
	public String uid;
	public String user_name;
	public String date;
	public String title;
	public String digg_count;
	public String is_digg;
	public String location;
	public String avatar_middle;
	public String avatar_small;
	public int pic_num;
	public String pic;
	public int picWidth;
	public int picHeight;

}
