/*
 * A plain holder for one conversation row. All scalar fields stay as text, and lastmsg and toinfo
 * nest a LastMessage and a ToUserInfo.
 */
package cn.com.elrotor.android.outdoor.unit;

/**
 * One conversation of the message list; new_ holds the answer's "new" field.
 */
public class MsgListItem {

	public String list_id;

	public String member_uid;

	public String new_;

	public String message_num;

	public String ctime;

	public String list_ctime;

	public String is_del;

	public String from_uid;

	public String type;

	public String title;

	public String member_num;

	public String min_max;

	public String mtime;

	public LastMessage lastmsg;

	public ToUserInfo toinfo;

}
