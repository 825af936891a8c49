/*
 * A fragment that shows a paged list of system notification messages fetched from the server, with
 * pull-down to reload from page 1 and pull-up to load the next page. getData posts the page number
 * and the user's oauth tokens through HttpAsyncTask, and parseJsonData fills mMsgList, advances
 * page, saves the update time and asks the host activity to refresh its new-message state.
 * MessagesAdapter renders the same list object, so every change to mMsgList is followed by
 * notifyDataSetChanged. A delete mode driven by onClickRightBtn lets rows be flagged; their ids
 * are joined with "|" and sent to the server, and the rows are removed when the server reports
 * success.
 */
package cn.com.elrotor.android.outdoor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.SystemMsgItem;
import cn.com.elrotor.android.outdoor.unit.TimeConvert;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In onCreate it registers itself with a MainFragmentTabs host, and it reports delete-mode changes
 * to that host through setTab3Right.
 */
public class FragmentTab3 extends SherlockFragment {
	private MyApplication mApp;
	private View mRootView;
	private int mCount;
	/**
	 * Page count from the last parsed response; a pull-up loads only while this is at least page,
	 * the next page to request.
	 */
	private int mTotalPages;
	private int mTotalRows;
	private MessagesAdapter mMessagesAdapter;
	private PullToRefreshListView mPRList;
	/**
	 * The adapter holds this same object, so clearing, adding or removing here changes the rows
	 * once notifyDataSetChanged runs.
	 */
	private ArrayList<SystemMsgItem> mMsgList = new ArrayList<SystemMsgItem>();
	private View EmptyView;
	/**
	 * The next page to request: 1 before any load, then advanced by parseJsonData after each
	 * successful page.
	 */
	int page = 1;
	private Handler handler = new Handler();
	/**
	 * Only passed to the first getData in onCreate and then cleared; getData's parameter of the
	 * same name shadows it.
	 */
	private boolean first = true;
	/**
	 * True while in delete mode, which shows the row checkboxes and lets row taps toggle each
	 * item's del flag.
	 */
	private boolean delAction = false;
	/**
	 * Set by getData and cleared at the end of parseJsonData; onResume reads it so it does not
	 * start a second load over a pending one.
	 */
	private boolean isRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = ((MyApplication) getActivity().getApplication());

		// Starts the first load, with page reset to 1, before the view exists; its callback later
		// updates the adapter and list that initView creates.
		getData(first);
		first = false;

		if (Content.DEBUG)
			Log.e("debug", "Fragment onCreate");
		
		Activity a = getActivity();
		if (a instanceof MainFragmentTabs) {
			((MainFragmentTabs) a).setFragmentTab3(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.systemmsg, container, false);

		initView();

		if (Content.DEBUG)
			Log.e("debug", "Fragment onCreateView");
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (Content.DEBUG)
			Log.e("debug", "Fragment onActivityCreated");
	}

	

	@SuppressWarnings("deprecation")
	private void initView() {

		// The action bar background is set again each time the view is built.
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bgltitlerbg));
		
	    DisplayMetrics dm = new DisplayMetrics();  
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    int screenWidth = dm.widthPixels; 
		EmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.emptyview,null); 
		ImageView emptyimage = (ImageView)EmptyView.findViewById(R.id.emptyimage);
		// empty-state image sized relative to the screen width
		int w = (int) (screenWidth * 0.4);
		// With a 1080 px wide screen, w is 432 and h is 432 / 1.2 = 360.
		int h = (int) (w / 1.2);
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams( w,h);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyimage.setLayoutParams(lp);
		emptyimage.setBackgroundResource(R.drawable.xiaoximptyimage);
		
		mPRList = (PullToRefreshListView) mRootView.findViewById(R.id.List);
		// BOTH enables pull-down, which reloads from page 1, and pull-up, which requests the next
		// page.
		mPRList.setMode(PullToRefreshBase.Mode.BOTH);
		mPRList.setEmptyView(EmptyView);
		mPRList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {

				if (Content.DEBUG)
					Log.e("debug", "onPullDownToRefresh");
				getData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {

				if (Content.DEBUG)
					Log.e("debug", "onPullUpToRefresh");
				// For example, with totalPages 3 and page 3 the third page is loaded; after it
				// loads, page is 4, so the next pull-up only shows the toast.
				if (mTotalPages >= page)
					getData(false);
				else {
					// No request runs on this branch, so no callback would end the pull; this
					// Runnable ends it after 300 ms.
					handler.postDelayed(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), "没有内容了！",
									Toast.LENGTH_SHORT).show();
							mMessagesAdapter.notifyDataSetChanged();
							mPRList.onRefreshComplete();
						}
					}, 300);
				}
			}
		});
		ListView actualListView = mPRList.getRefreshableView();

		mMessagesAdapter = new MessagesAdapter(getActivity(), mMsgList);

		actualListView.setAdapter(mMessagesAdapter);
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// id comes from the adapter's getItemId, which returns the row index in mMsgList,
				// so it stays correct even if the ListView counts header rows in position.
				int pos = (int) id;
				// Taps change nothing outside delete mode; the bounds check keeps a stale id from
				// indexing past the list.
				if (mMsgList != null && pos >= 0 && mMsgList.size() > pos && delAction) {

					// notifyDataSetChanged re-runs getView, which sets the row checkbox from the
					// new del value.
					mMsgList.get(pos).del = !mMsgList.get(pos).del;
					mMessagesAdapter.notifyDataSetChanged();
					mPRList.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * A first load resets to page 1, whose answer replaces the list; isRefresh stays true until
	 * the response is parsed.
	 */
	private void getData(boolean first) {
		isRefresh = true;
		if (first) {
			page = 1;
		}
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=Message&act=notify");
		// Posts the current page number; parseJsonData advances it once that page has loaded, so
		// page holds the next page to ask for; after the first load it is 2.
		map.put("page", page + "");
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);

		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData website="
					+ map.get("website"));
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData page=" + map.get("page"));

		HttpAsyncTask task = new HttpAsyncTask(getActivity());
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {
			public void HttpResponseCallback(String response) {
				parseJsonData(response);
			}
		});
		// The response is handled in the callback by parseJsonData.
		task.execute(map);
	}

	private void parseJsonData(String response) {
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "parseJsonData response="
					+ response);

		// If the response is empty or fails before status is read, statecode stays "0", so the
		// tail shows the default message.
		String statecode = "0";
		String message = "未知错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				// parse jsondata step1
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");

				// parse jsondata step2
				JSONObject data = jsonresponse.getJSONObject("data");

				// A missing or non-integer field throws to the outer catch and skips the list
				// update, but the tail below still runs.
				mCount = data.getInt("count");
				mTotalPages = data.getInt("totalPages");
				mTotalRows = data.getInt("totalRows");

				// Wrapped on its own so that a missing update_time does not stop the messages from
				// being parsed.
				try {
					String update_time = jsonresponse.getString("update_time");

					if (Content.DEBUG)
						Log.e("debug", "update_time=" + update_time);

					CustomSharedPreferences.saveSharedPreferences(
							getActivity(), "Preferences_UpdateTime",
							"KEY_UPDATETIME_XIAOXI", update_time);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// parse jsondata step3
				if (statecode.equals("1")) {
					JSONArray datalist = data.getJSONArray("data");
					// A page-1 answer replaces the list; later pages are appended.
					if (page == 1) {
						mMsgList.clear();
					}
					// page advances even when the returned array is empty.
					page++;

					for (int i = 0; i < datalist.length(); i++) {
						JSONObject tmp = (JSONObject) datalist.get(i);

						SystemMsgItem item = new SystemMsgItem();
						// If a field is missing, the fields after it stay unset, yet the item is
						// still added.
						try {
							item.id = tmp.getString("id");
							item.uid = tmp.getString("uid");
							item.node = tmp.getString("node");
							item.appname = tmp.getString("appname");
							item.title = tmp.getString("title");
							item.body = tmp.getString("body");
							item.ctime = tmp.getString("ctime");
							item.is_read = tmp.getString("is_read");
						} catch (Exception e) {
							e.printStackTrace();
						}
						mMsgList.add(item);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs for every outcome, so the pull indicator always ends and isRefresh is cleared.
		isRefresh = false;
		mMessagesAdapter.notifyDataSetChanged();
		mPRList.onRefreshComplete();
		// On success it stores 0 in the PREFERENCES_NEWMSG file, under the same key name used for
		// the update time, then tells the host; otherwise it only shows the server's or the
		// default message.
		if (statecode.equals("1")) {
			// 这里还要从新检测一下消息情况刷新标题栏
			CustomSharedPreferences.saveSharedPreferences(getActivity(),
					"PREFERENCES_NEWMSG", "KEY_UPDATETIME_XIAOXI", 0);
			Activity a = getActivity();
			if (a instanceof MainFragmentTabs) {
				((MainFragmentTabs) a).refreshNewMsg();
			}

		} else {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Skips a new refresh while a load started in onCreate or by a pull is still pending.
		// setRefreshing() of the PullToRefresh library only shows the indicator; getData loads.
		if(!isRefresh) {
			mPRList.setRefreshing();
			getData(true);
		}
	}

	/**
	 * getItemId returns the position, which the item click listener uses as the index into
	 * mMsgList.
	 */
	private class MessagesAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<SystemMsgItem> mDataList;

		public MessagesAdapter(Context context,
				ArrayList<SystemMsgItem> MsgList) {
			mContext = context;
			mDataList = MsgList;
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A reused convertView keeps its ViewHolder in its tag, so findViewById runs only when
			// a row view is first inflated.
			final SystemMsgItem info = mDataList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.systemmsgitem, null);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.del = (CheckBox) convertView.findViewById(R.id.del);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Read for every row, so one notifyDataSetChanged after toggling delAction shows or
			// hides all checkboxes.
			if (delAction)
				holder.del.setVisibility(View.VISIBLE);
			else
				holder.del.setVisibility(View.GONE);

			// The listener is replaced before setChecked, so the change that setChecked fires
			// reaches this row's item and only writes back its own value; a recycled row's old
			// listener would otherwise copy this state onto the item it showed before.
			holder.del
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (delAction)
								info.del = isChecked;
						}
					});
			holder.del.setChecked(info.del);

			if (!TextUtils.isEmpty(info.title))
				holder.title.setText(info.title);
			else
				holder.title.setText("");

			// ctime is passed to TimeConvert.getStrTime with the pattern yyyy/MM/dd HH:mm.
			if (!TextUtils.isEmpty(info.ctime))
				holder.time.setText(TimeConvert.getStrTime(info.ctime,
						"yyyy/MM/dd HH:mm"));
			else
				holder.time.setText("");

			return convertView;
		}

		public class ViewHolder {

			public TextView title;
			public TextView time;
			public CheckBox del;
		}
	}

	/**
	 * The first press enters delete mode; a second press sends the flagged ids, or leaves delete
	 * mode when none are flagged. It does nothing while the list is empty.
	 */
	public void onClickRightBtn() {
		if (mMsgList != null && mMsgList.size() > 0) {
			if (!delAction) {
				delAction = !delAction;
				if (mMessagesAdapter != null && mPRList != null) {
					mMessagesAdapter.notifyDataSetChanged();
					mPRList.onRefreshComplete();
				}
			} else {
				String ids = getDelMsgIds();
				if (!TextUtils.isEmpty(ids))
					onDelAction(ids);
				else {
					delAction = !delAction;
					if (mMessagesAdapter != null && mPRList != null) {
						mMessagesAdapter.notifyDataSetChanged();
						mPRList.onRefreshComplete();
					}
				}
			}
			setRightBtnBg(delAction);
		}
	}

	/**
	 * ids is a "|"-joined string such as "12|15", sent as the id parameter; this request shows a
	 * progress indicator.
	 */
	private void onDelAction(final String ids) {
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=Message&act=delntf");
		map.put("id", ids);
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);

		Log.e(getClass().getSimpleName(), "getData website="
				+ map.get("website"));
		Log.e(getClass().getSimpleName(), "getData ids=" + map.get("id"));

		HttpAsyncTask task = new HttpAsyncTask(getActivity());
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {
			public void HttpResponseCallback(String response) {
				parseDelJsonData(response, ids);
			}
		});
		task.execute(map);
	}

	private void parseDelJsonData(String response, String ids) {
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "parseDelJsonData response="
					+ response);

		String statecode = "0";
		String message = "未知错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				// parse jsondata step1
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only on success does it leave delete mode and drop the matching rows; on failure the
		// mode and the flags stay. The toast shows in both cases.
		if (statecode.equals("1")) {
			delAction = !delAction;
			// split takes a regex, so the pipe is escaped to match a literal "|".
			String[] delstrs = ids.split("\\|");
			for (String delid : delstrs) {
				for (int i = 0; i < mMsgList.size(); i++) {
					SystemMsgItem msg = mMsgList.get(i);
					if (msg.id.equals(delid)) {
						mMsgList.remove(i);
					}
				}
			}

		}
		mMessagesAdapter.notifyDataSetChanged();
		mPRList.onRefreshComplete();

		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		setRightBtnBg(delAction);
	}

	private void setRightBtnBg(boolean action) {
		Activity a = getActivity();
		if (a instanceof MainFragmentTabs) {
			((MainFragmentTabs) a).setTab3Right(action);
		}
	}

	/**
	 * Joins the ids of flagged items with "|", skipping flagged items with an empty id; for
	 * example, flagged ids 7 and 9 give "7|9". It returns null when no item qualifies.
	 */
	public String getDelMsgIds() {
		String ids = null;
		if (mMsgList != null && mMsgList.size() > 0) {
			for (SystemMsgItem msg : mMsgList) {
				if (msg.del) {
					if (!TextUtils.isEmpty(msg.id)) {
						if (ids == null)
							ids = msg.id;
						else
							ids += ("|" + msg.id);
					}
				}
			}
		}
		return ids;
	}
}
