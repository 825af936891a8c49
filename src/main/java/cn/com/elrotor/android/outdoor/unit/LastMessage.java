/*
 * A plain holder; from_uid is kept alongside the nested fromUserInfo record.
 */
package cn.com.elrotor.android.outdoor.unit;

/**
 * The last message of a conversation, with its sender.
 */
public class LastMessage {

	public String content;

	public String from_uid;

	public FromUserInfo fromUserInfo;

}
