/*
 * A plain holder that other code fills: id, uid and canJoin are typed, while counts, times, cost
 * and flags such as isHot and pay_status stay as text. user_info nests a User.
 */
package cn.com.elrotor.android.outdoor.unit;

/**
 * One event of the event lists (event timeline, my events, recommended events).
 */
public class HuoDongInfo {

	public int id;

	public int uid;

	public boolean canJoin;

	public String event_cop;

	public String title;

	public String explain;

	public String contact;

	public String sTime;

	public String eTime;

	public String isHot;

	public String address;

	public String deadline;

	public String joinCount;

	public String jointime;

	public String attentionCount;

	public String signupCount;

	public String limitCount;

	public String commentCount;

	public String cost;

	public String costExplain;

	public String cover;

	public String isEvents;

	public String hasMember;

	public String pay_status;

	public String opts_allow;

	public String opts_friend;

	public User user_info;

}
