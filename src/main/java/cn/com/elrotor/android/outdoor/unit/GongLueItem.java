package cn.com.elrotor.android.outdoor.unit;

/**
 * One guide of the big event (article list, t=1).
 */
public class GongLueItem {

	public String news_id;

	public String type_id;

	public String uid;

	public String news_title;

	public String news_content;

	public String image;

	public String state;

	public String is_top;

	public String hits;

	public String is_del;

	public String created;

	public String updated;

	public String title_intro;

	public String content_intro;

	public String comment_count;

	public String uname;

	public String avatar;

}
