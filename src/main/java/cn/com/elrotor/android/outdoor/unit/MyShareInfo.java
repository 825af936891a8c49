/*
 * A plain holder of one share. attachlist is not created here and stays null until other code
 * assigns it, so readers must check it before use.
 */
package cn.com.elrotor.android.outdoor.unit;

import java.util.ArrayList;

/**
 * One share of the user's own share list; attachlist is filled only when has_attach is 1.
 */
public class MyShareInfo {

	public int feed_id;

	public String uid;

	public String type;

	public String publish_time;

	public String is_del;

	public String digg_count;

	public String content;

	public String uname;

	public String avatar_middle;

	public String avatar_small;

	public int has_attach;

	public ArrayList<ShareAttachInfo> attachlist;

}
