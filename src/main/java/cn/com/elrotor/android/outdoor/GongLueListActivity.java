/*
 * Shows a paged list of articles from the server in a pull-to-refresh list and opens a tapped
 * article in WebDetailActivity. onCreate builds the views and then asks for the first page.
 * Pulling down reloads from the start and pulling up appends the next 10, both through getData,
 * whose HTTP callback hands the JSON to parseJsonData. mGongLueList is the single list shared by
 * the parser, the adapter and the click handler. initView must run before getData because
 * parseJsonData uses the adapter and list view without null checks. Read state is kept per news_id
 * in shared preferences: it is written on tap and read back whenever a row is drawn.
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
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.GongLueItem;
import cn.com.elrotor.android.outdoor.unit.TimeConvert;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GongLueListActivity extends BaseActivity {
	private PullToRefreshListView mPRList;
	private CustomAdapter mCustomAdapter;
	private View	EmptyView;
	private int		pageid=1;
	private int		mTotalRows;
	private int 	mTotalPages;
	private int		mCount;
	/**
	 * Holds the rows in display order; the adapter keeps this same object, so parser changes show
	 * after notifyDataSetChanged.
	 */
	private ArrayList<GongLueItem>	mGongLueList = new ArrayList<GongLueItem>();
	/**
	 * True from sending a request until its response is parsed; onResume checks it so it does not
	 * end a refresh that is still waiting.
	 */
	private boolean getdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gongluelist);
		initView();
		// true gives offset 0 and clears the (still empty) list when the answer arrives.
		getData(true);
	}
	
	/**
	 * A refresh asks for start=0 and parseJsonData replaces the list with its answer. Otherwise
	 * start is the count already held, e.g. 20 after two pages of 10.
	 */
	private void getData(final boolean first) {
		getdate = true;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE+"/index.php?app=api&mod=Article&act=atclist");
		// Articles are scoped to the event id held on the application object.
		map.put("id", MyApplication.getInstance().bigEventId);
		map.put("start", ""+(first ? 0 : mGongLueList.size()));
		map.put("limit", "10");
		map.put("t", "1");
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				// first is captured per request, so each response knows on its own whether to
				// replace or append.
				parseJsonData(response, first);
			}
		});
		task.execute(map);
	}
	
	/**
	 * Status "0" and the generic message stay in place when the response is empty or its top level
	 * fails to parse, so those cases end in a toast.
	 */
	private void parseJsonData(String response, boolean first) {
		if (Content.DEBUG) Log.e(this.getClass().getSimpleName(), "parseJsonData response="+response);
		String statecode = "0";
		String message = "未知错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");
				// update_time has its own try, so a missing field does not stop the list from
				// being read.
				try {
					String update_time = jsonresponse.getString("update_time");
					if (Content.DEBUG) Log.e("debug", "update_time="+ update_time);
					CustomSharedPreferences.saveSharedPreferences(GongLueListActivity.this,
							"Preferences_UpdateTime",
							"KEY_UPDATETIME_GONGLUE",
							update_time);
				} catch(Exception e) {
					e.printStackTrace();
				}				
				// A missing data or list key jumps to the outer catch after status and info were
				// read, so a "1" status with no list changes no rows and shows no toast.
				JSONObject jData = jsonresponse.getJSONObject("data");
				JSONArray jArray = jData.getJSONArray("list");
				// Clearing happens only after the list parsed, so a failed reload keeps the old
				// rows on screen.
				if (first)
					mGongLueList.clear();
				for (int i=0; i<jArray.length(); i++) {
					JSONObject tmp = (JSONObject)jArray.get(i);
					GongLueItem item = new GongLueItem();
					// Fields are read in order; the first missing key skips the rest, but the item
					// is still added with the fields set before it.
					try {
						item.news_id = tmp.getString("news_id");
						item.type_id = tmp.getString("type_id");
						item.uid = tmp.getString("uid");
						item.news_title = tmp.getString("news_title");
						item.news_content = tmp.getString("news_content");
						item.image = tmp.getString("image");
						item.state = tmp.getString("state");
						item.is_top = tmp.getString("is_top");
						item.hits = tmp.getString("hits");
						item.is_del = tmp.getString("is_del");
						item.created = tmp.getString("created");
						item.updated = tmp.getString("updated");
						item.title_intro = tmp.getString("title_intro");
						item.content_intro = tmp.getString("content_intro");
						item.comment_count = tmp.getString("comment_count");
						item.uname = tmp.getString("uname");
						item.avatar = tmp.getString("avatar");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					mGongLueList.add(item);
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs on every path through this method, failures included, so the pull spinner stops
		// after each response.
		mCustomAdapter.notifyDataSetChanged();
		mPRList.onRefreshComplete();
		// Status "1" resets the stored new-message marker for this list to 0; any other status
		// shows the server's info text.
		if (statecode.equals("1")) {
			CustomSharedPreferences.saveSharedPreferences(GongLueListActivity.this,
					"PREFERENCES_NEWMSG",
					"KEY_UPDATETIME_GONGLUE",
					0);
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		getdate = false;
	}
	
	private void initView() {
		setTitlerName_("百公里攻略");
		
		EmptyView = LayoutInflater.from(this).inflate(R.layout.loadingholdview, null);
		mPRList = (PullToRefreshListView)findViewById(R.id.List);
		// BOTH turns on pull-down (reload) and pull-up (load more).
		mPRList.setMode(PullToRefreshBase.Mode.BOTH);
		mPRList.setEmptyView(EmptyView);
		mPRList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				Log.e("debug", "onPullDownToRefresh" );
				getData(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {		
				Log.e("debug", "onPullUpToRefresh");
				getData(false);
			}

		
		});
		ListView actualListView = mPRList.getRefreshableView();
		mCustomAdapter = new CustomAdapter(this,mGongLueList);
		actualListView.setAdapter(mCustomAdapter);
		
		mPRList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg3 is the row id from getItemId, which equals the adapter position, and
				// indexes mGongLueList. Marking the item read before leaving lets its row redraw
				// in the read style on return.
				CustomSharedPreferences.saveSharedPreferences(GongLueListActivity.this,
						"PREFERENCES_READ_GONGLUE",
						"PREFERENCES_READ_GONGLUE_"+mGongLueList.get((int) arg3).news_id,
						true);
				
				Intent i = new Intent(GongLueListActivity.this, WebDetailActivity.class);
				i.putExtra("title", mGongLueList.get((int) arg3).news_title);
				i.putExtra("action", "gonglue");
				i.putExtra("url", Content.WEBDETAIL_PRE+"&id="+mGongLueList.get((int) arg3).news_id);
				startActivity(i);
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class CustomAdapter extends BaseAdapter{

		 Context mContext;
		 private ArrayList<GongLueItem> mListData;
		 
		 public CustomAdapter(Context context, ArrayList<GongLueItem> List){
			 mContext = context;
			 mListData = List;
		 }
		 
		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder{
			public ImageView readflag;
			public ImageView image;
			public TextView name;
			public TextView time;
			public TextView content;
		}
		/**
		 * Read state is looked up on every draw, keyed by news_id as written in the click handler.
		 * It sets both the title colour and the dot. Empty fields are set to "" so a recycled row
		 * shows no stale text, and the avatar image is hidden on every row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GongLueItem info = mListData.get(position);
			ViewHolder holder = null;
			// A new row inflates the layout once and caches its views in the tag; recycled rows
			// reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.gonggaoitem, null);
				holder.readflag = (ImageView) convertView.findViewById(R.id.readflag);
				holder.image = (ImageView) convertView.findViewById(R.id.uavatar);				
				holder.name = (TextView) convertView.findViewById(R.id.uname);
				holder.time = (TextView) convertView.findViewById(R.id.createtime);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			boolean readed = CustomSharedPreferences.getSharedPreferencesBooleanValueFromDefValue(mContext, "PREFERENCES_READ_GONGLUE", "PREFERENCES_READ_GONGLUE_"+info.news_id, false);
			if (!TextUtils.isEmpty(info.news_title)) {
				if (readed)
					holder.content.setTextColor(getResources().getColor(R.color.read));
				else
					holder.content.setTextColor(getResources().getColor(R.color.unread));
				holder.content.setText(info.news_title);
			} else {
				holder.content.setText("");
			}
			if (readed)
				holder.readflag.setBackgroundResource(R.drawable.icon_graypoint);
			else
				holder.readflag.setBackgroundResource(R.drawable.bluepoint);
			if (!TextUtils.isEmpty(info.uname)) {
				holder.name.setText(info.uname);
			} else {
				holder.name.setText("");
			}
			if (!TextUtils.isEmpty(info.created)) {
				// created is passed to TimeConvert with a year/month/day hour:minute pattern.
				holder.time.setText(TimeConvert.getStrTime(info.created, "yyyy/MM/dd HH:mm"));
			} else {
				holder.time.setText("");
			}
			holder.image.setVisibility(View.GONE);
			
			return convertView;
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On return, for example from a detail page, redraws rows so read marks update. This is
		// skipped while a request is pending, because ending the refresh then would stop a spinner
		// whose response has not yet come.
		if (!getdate && mCustomAdapter != null && mPRList != null) {
			mCustomAdapter.notifyDataSetChanged();
			mPRList.onRefreshComplete();
		}
	}
	
}
