/*
 * Holds one chat message. Only the constructors have logic: they fix source and status, and
 * callers set every other field directly.
 */
package cn.com.elrotor.android.outdoor.unit;

/**
 * One message of a chat (ChatActivity, ChatMsgViewAdapter).
 * is_receive: 1 a message received from the other user, 0 one the user sent (a message typed
 * here keeps 0). status: 100 sending, 101 failed, 102 sent.
 */
public class MessageItem {

	/**
	 * 0 typed on this device, 1 loaded from the server
	 */
	public int source;

	public int status;

	public String content;

	public int is_receive;

	public String message_id;

	/**
	 * the server's time, or local milliseconds until the server answers a sent message
	 */
	public String mtime;

	public String type;

	/**
	 * A message still being sent (status 100).
	 */
	public MessageItem(int source) {
		// Delegates so that a newly typed message starts at status 100 until the caller updates
		// it.
		this(source, 100);
	}

	public MessageItem(int source, int status) {
		this.source = source;
		this.status = status;
	}

}
