/*
 * Plain holder for one system message; every field is a string except the boolean del.
 */
package cn.com.elrotor.android.outdoor.unit;

public class SystemMsgItem {
	public String id;
	public String uid;
	public String appname;
	public String body;
	public String node;
	public String title;
	public String is_read;
	public String ctime;
	public boolean del;

}
