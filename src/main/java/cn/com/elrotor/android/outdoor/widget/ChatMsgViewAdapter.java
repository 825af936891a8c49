/*
 * Adapts a list of MessageItem that the caller owns; the list is held rather than copied, so
 * callers change it and must then call notifyDataSetChanged. The two view types make the list
 * recycle left rows only into left rows and right rows only into right rows, so getView can reuse
 * convertView without checking which layout it holds.
 */
package cn.com.elrotor.android.outdoor.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.R;
import cn.com.elrotor.android.outdoor.unit.MessageItem;
import cn.com.elrotor.android.outdoor.unit.TimeConvert;

import java.util.ArrayList;

/**
 * Rows of a chat: messages received (is_receive 1) on the left, messages sent on the right. Each
 * row shows its time; a sent message also shows "发送中…" until the server answers (status 102
 * sent: no mark) and "发送失败" when it failed (101).
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	private static final int TYPE_RECEIVED = 0;
	private static final int TYPE_SENT = 1;

	private final ArrayList<MessageItem> mList;
	private final LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, ArrayList<MessageItem> list) {
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are inserted above.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mList.get(position).is_receive == 1 ? TYPE_RECEIVED : TYPE_SENT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageItem item = mList.get(position);
		boolean sent = getItemViewType(position) == TYPE_SENT;
		if (convertView == null) {
			// Inflated against the parent but not attached to it, as an adapter row must be.
			convertView = mInflater.inflate(sent ? R.layout.chatting_item_msg_right
					: R.layout.chatting_item_msg_left, parent, false);
		}
		TextView time = (TextView) convertView.findViewById(R.id.chat_time);
		TextView content = (TextView) convertView.findViewById(R.id.chat_content);
		time.setText(formatTime(item.mtime));
		content.setText(item.content);
		if (sent) {
			// Only sent rows use chat_state, so only the right-hand layout needs that view.
			TextView state = (TextView) convertView.findViewById(R.id.chat_state);
			if (item.status == 102) {
				state.setText("");
				state.setVisibility(View.GONE);
			} else {
				// Any status other than 101 and 102, including 100, shows the sending text.
				state.setText(item.status == 101 ? R.string.chat_failed : R.string.chat_sending);
				state.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/** mtime is the server's seconds, or local milliseconds for a message not yet answered. */
	private static String formatTime(String mtime) {
		try {
			long t = Long.valueOf(mtime);
			// Values above 10^11 are taken as milliseconds: 1700000000123 becomes 1700000000,
			// while a value already in seconds stays unchanged.
			if (t > 100000000000L) {
				t = t / 1000;
			}
			return TimeConvert.getStrTime(t, "yyyy/MM/dd HH:mm");
		} catch (Exception e) {
			// A null or non-numeric mtime leaves the time blank instead of breaking the row.
			return "";
		}
	}
}
