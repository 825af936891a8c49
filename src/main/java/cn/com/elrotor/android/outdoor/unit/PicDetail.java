/*
 * Plain holder for one photo post and its pictures; mPicList starts empty rather than null, so
 * callers can add PicInfo entries at once.
 */
package cn.com.elrotor.android.outdoor.unit;

import java.util.ArrayList;

public class PicDetail {

	public String feed_id;

	public String uid;

	public String title;

	public String location;

	public String avatar_small;

	public String avatar_middle;

	public String uname;

	public int pic_num;

	public String digg_count;

	public int is_digg;//0未喜欢，1喜欢

	public ArrayList<PicInfo> mPicList = new ArrayList<PicInfo>();

}
