/*
 * Shows the user's message conversations in a pull-to-refresh list that is loaded page by page
 * from the server's message-list API. onCreate builds the list and asks for the first page.
 * Pulling down reloads from the start, and pulling up asks for the next page, both through
 * getData. Each HTTP answer goes to parseJsonData, which fills mMsgList, the same list object the
 * inner adapter reads, and then tells the adapter to redraw. The page counter is shared by the
 * request and the response handler. Tapping a row opens a chat with that conversation's
 * to_user_info uid.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.FromUserInfo;
import cn.com.elrotor.android.outdoor.unit.LastMessage;
import cn.com.elrotor.android.outdoor.unit.MsgListItem;
import cn.com.elrotor.android.outdoor.unit.TimeConvert;
import cn.com.elrotor.android.outdoor.unit.ToUserInfo;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.com.elrotor.android.outdoor.widget.RoundTransformation;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessagesActivity extends BaseActivity {
	private MyApplication mApp;
	private int pageid = 1;// 页码
	private PullToRefreshListView mPRList;// 消息列表的listview
	private MessagesAdapter mMessagesAdapter;
	private int mTotalRows;
	private int mTotalPages;
	private int mCount;
	private ArrayList<MsgListItem> mMsgList = new ArrayList<MsgListItem>();
	private View EmptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageslist);
		// mApp must be set before getData runs, because the request reads the OAuth token pair
		// from mApp.mUser.
		mApp = ((MyApplication) getApplication());
		setTitlerName_("我的消息");
		initView();
		getData(true);
	}

	private void initView() {
		// Inflated without a parent and shown by the pull-to-refresh list in place of the rows
		// whenever mMsgList is empty.
		EmptyView = LayoutInflater.from(this).inflate(
				R.layout.loadingholdview, null);
		mPRList = (PullToRefreshListView) findViewById(R.id.List);
		mPRList.setMode(PullToRefreshBase.Mode.BOTH);// 开启上下拉刷新
		mPRList.setEmptyView(EmptyView);
		mPRList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				if (Content.DEBUG) {
					Log.e("debug", "onPullDownToRefresh");
				}
				getData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				if (Content.DEBUG) {
					Log.e("debug", "onPullUpToRefresh");
				}
				getData(false);
			}
		});
		ListView actualListView = mPRList.getRefreshableView();
		// The adapter keeps a reference to mMsgList itself, not a copy, so clears and appends in
		// parseJsonData appear after notifyDataSetChanged.
		mMessagesAdapter = new MessagesAdapter(this, mMsgList);
		actualListView.setAdapter(mMessagesAdapter);
		actualListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The id comes from getItemId, which returns the adapter position, so it
						// indexes mMsgList directly. The position argument could also count header
						// rows the list view places ahead of the items. Negative or out-of-range
						// ids are ignored.
						int pos = (int) id;
						if (mMsgList == null || pos < 0
								|| pos >= mMsgList.size()) {
							return;
						}
						Intent i = new Intent(MyMessagesActivity.this, ChatActivity.class);
						i.putExtra("uid", mMsgList.get(pos).toinfo.uid);
						startActivity(i);
					}
				});
	}

	/**
	 * Page counter shared by getData and parseJsonData. It advances only after a response has been
	 * parsed up to its data array. Example: a pull-down sends 0 and then page becomes 1, and a
	 * pull-up sends 1 and then page becomes 2. If the first answer fails to parse, page stays 0,
	 * so the next pull-up sends 0 again and clears the list.
	 */
	int page = 0;
	/**
	 * A true `first` restarts at page 0, whose answer replaces the list. Otherwise the next page
	 * is appended. The current page is sent and advanced once it has loaded, so a pull-down sends
	 * 0 and later pull-ups send 1, 2 and so on.
	 */
	private void getData(boolean first) {
		String url = Content.SERVER_URL_PRE + "/index.php?app=api&mod=Message&act=msgList";
		if(first){
			page =0;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// The request URL travels in the same map as the form fields, under the key "website".
		params.put("website", url);
		params.put("page", "" + page);
		params.put("oauth_token", mApp.mUser.oauth_token);
		params.put("oauth_token_secret", mApp.mUser.oauth_token_secret);

		HttpAsyncTask mHttpAsyncTask = new HttpAsyncTask(this);
		// The pull-to-refresh header already shows progress, so no separate progress indicator is
		// requested.
		mHttpAsyncTask.setShowProgress(false);
		mHttpAsyncTask.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response);
			}
		});
		mHttpAsyncTask.execute(params);
	}
	/**
	 * Items are appended here, after page 0 has emptied the list.
	 */
	private void parseJsonData(String response) {
		Log.e(this.getClass().getSimpleName(), "parseJsonData response="
				+ response);
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				// These two reads only check that the keys exist. If either is missing, an
				// exception skips the whole response, leaving page and mMsgList unchanged.
				jsonresponse.getString("status");
				jsonresponse.getString("info");
				JSONObject data = jsonresponse.getJSONObject("data");
				JSONArray datalist = data.getJSONArray("data");
				// The clear happens only once the new data array is in hand, so a failed reload
				// keeps the old rows on screen.
				if (page == 0) {
					mMsgList.clear();
				}
				page++;
				for (int i = 0; i < datalist.length(); i++) {
					JSONObject tmp = (JSONObject) datalist.get(i);
					MsgListItem item = new MsgListItem();

					// A missing key in one entry stops reading that entry only, and the entry is
					// left out.
					try {
						item.list_id = tmp.getString("list_id");
						item.member_uid = tmp.getString("member_uid");
						item.new_ = tmp.getString("new");
						item.message_num = tmp.getString("message_num");
						item.ctime = tmp.getString("ctime");
						item.list_ctime = tmp.getString("list_ctime");
						item.is_del = tmp.getString("is_del");
						item.from_uid = tmp.getString("from_uid");
						item.type = tmp.getString("type");
						item.title = tmp.getString("title");
						item.member_num = tmp.getString("member_num");
						item.min_max = tmp.getString("min_max");
						item.mtime = tmp.getString("mtime");
						// last_message
						item.lastmsg = new LastMessage();
						JSONObject lms = tmp.getJSONObject("last_message");
						item.lastmsg.content = lms.getString("content");
						item.lastmsg.from_uid = lms.getString("from_uid");
						// user_info
						item.lastmsg.fromUserInfo = new FromUserInfo();
						JSONObject fui = lms.getJSONObject("user_info");
						item.lastmsg.fromUserInfo.avatar_small = fui
								.getString("avatar_small");
						item.lastmsg.fromUserInfo.email = fui.getString("email");
						item.lastmsg.fromUserInfo.mobile = fui
								.getString("mobile");
						item.lastmsg.fromUserInfo.uid = fui.getString("uid");
						item.lastmsg.fromUserInfo.uname = fui.getString("uname");

						// to_user_info
						item.toinfo = new ToUserInfo();
						JSONObject tui = tmp.getJSONObject("to_user_info");
						item.toinfo.uid = tui.getString("uid");
						item.toinfo.uname = tui.getString("uname");
						item.toinfo.email = tui.getString("email");
						item.toinfo.mobile = tui.getString("mobile");
						item.toinfo.avatar_small = tui
								.getString("avatar_small");
						mMsgList.add(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached on every callback, even with an empty or unparseable response, so the refresh
		// animation always stops.
		mMessagesAdapter.notifyDataSetChanged();
		mPRList.onRefreshComplete();// 刷新完成

	}

	/**
	 * Reads the activity's mMsgList, one row per conversation. Each row shows the last message,
	 * its sender's name and avatar, and the conversation time.
	 */
	private class MessagesAdapter extends BaseAdapter {
		ArrayList<MsgListItem> mDataList;
		Context mContext;

		public MessagesAdapter(Context context, ArrayList<MsgListItem> MsgList) {
			mContext = context;
			mDataList = MsgList;
		}

		@Override
		public int getCount() {
			// 内容条目
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// 内容条目
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// 根据条目查找ID
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MsgListItem info = mDataList.get(position);
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view. Its child views are found
			// once and cached in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.messageitem, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.uname);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.content = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A blank value clears the recycled row's text, and a missing avatar shows the default.
			if (!TextUtils.isEmpty(info.lastmsg.content)) {
				holder.content.setText(info.lastmsg.content);
			} else {
				holder.content.setText("");
			}
			if (!TextUtils.isEmpty(info.lastmsg.fromUserInfo.uname)) {
				holder.name.setText(info.lastmsg.fromUserInfo.uname);
			} else {
				holder.name.setText("");
			}
			if (!TextUtils.isEmpty(info.list_ctime)) {
				// TimeConvert turns the raw list_ctime value into text using the pattern
				// "yyyy/MM/dd HH:mm".
				holder.time.setText(TimeConvert.getStrTime(info.list_ctime,
						"yyyy/MM/dd HH:mm"));
			} else {
				holder.time.setText("");
			}
			if (!TextUtils.isEmpty(info.lastmsg.fromUserInfo.avatar_small)) {
				// Picasso loads into a recycled ImageView and replaces any earlier request still
				// pending for that view. Each loaded avatar is cut to a round shape.
				Picasso.with(mContext).load(info.lastmsg.fromUserInfo.avatar_small)
						.transform(new RoundTransformation()).into(holder.image);
			} else {
				// Cancelling first stops a load started for the row's earlier item from later
				// replacing the default icon.
				Picasso.with(mContext).cancelRequest(holder.image);
				holder.image.setImageResource(R.drawable.ic_launcher);
			}
			return convertView;
		}

		/**
		 * Holds the four child views of one row, so getView does not look them up again on reuse.
		 */
		public class ViewHolder {
			public ImageView image;
			public TextView name;
			public TextView time;
			public TextView content;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
