/*
 * A plain holder whose public fields other code sets and reads directly.
 */
package cn.com.elrotor.android.outdoor.unit;

/**
 * Sender of a conversation's last message.
 */
public class FromUserInfo {

	public String uid;

	public String uname;

	public String avatar_small;

	public String mobile;

	public String email;

}
