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
import cn.com.elrotor.android.outdoor.unit.GongGaoItem;
import cn.com.elrotor.android.outdoor.unit.TimeConvert;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GongGaoListActivity extends BaseActivity {
	
	private int mTotalRows;
	private int mCount;
	private int mTotalPages;
	private int pageid = 1;
	private PullToRefreshListView mPRList;
	private ArrayList<GongGaoItem> mGongGaoList = new ArrayList<GongGaoItem>();
	private CustomAdapter mCustomAdapter;
	private View EmptyView;
	private boolean getdate = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitylist);
		initView();
		setTitlerName_("活动公告");
		getData(true);
	}
	
	private void getData(final boolean first) {
		getdate = true;
		HashMap<String, String> map = new HashMap<String, String>();	
		map.put("website", Content.SERVER_URL_PRE+"/index.php?app=api&mod=Article&act=atclist");
		map.put("id", MyApplication.getInstance().bigEventId);
		map.put("start", "" + (first ? 0 : mGongGaoList.size()));
		map.put("limit", "10");
		map.put("t", "6");
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {							
			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response, first);
			}
		});
		task.execute(new HashMap[]{map});
	}
	
	private void parseJsonData(String response, boolean first) {
		String statecode = "0";
		String message = "未知错误！";
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "parseJsonData response="+response);
		
		if (TextUtils.isEmpty(response))
		{ }
		else
		{
			try
			{
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");
				
				try
				{
					//update_time
					String update_time = jsonresponse.getString("update_time");
					if (Content.DEBUG) Log.e("debug", "update_time="+update_time);
					CustomSharedPreferences.saveSharedPreferences(GongGaoListActivity.this, "Preferences_UpdateTime", "KEY_UPDATETIME_GONGGAO", update_time);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
	    		
				JSONArray list = jsonresponse.getJSONObject("data").getJSONArray("list");
				// A refresh replaces the rows only once its list has arrived.
				if (first) {
					mGongGaoList.clear();
				}
				for(int i=0; i<list.length(); i ++)
				{
					JSONObject tmp = (JSONObject) list.get(i);
					GongGaoItem item = new GongGaoItem();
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
					} catch (Exception e) {
						e.printStackTrace();
					}
					mGongGaoList.add(item);
				}
	    	}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}	
		// 刷新
		mCustomAdapter.notifyDataSetChanged();
		mPRList.onRefreshComplete();
		
		if (statecode.equals("1")) {
			// 成功
			CustomSharedPreferences.saveSharedPreferences(GongGaoListActivity.this, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_GONGGAO", 0);
		} else {
			// 失败
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		getdate = false;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getdate == false && mCustomAdapter != null && mPRList != null) {
			mCustomAdapter.notifyDataSetChanged();
			mPRList.onRefreshComplete();       
		}
	}
	
	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		EmptyView = inflater.inflate(R.layout.loadingholdview, null);

		mPRList = (PullToRefreshListView)findViewById(R.id.List);
		mPRList.setMode(PullToRefreshBase.Mode.BOTH);
		
		// Set a listener to be invoked when the list should be refreshed.
		mPRList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				if (Content.DEBUG) Log.e("debug", "onPullDownToRefresh");
				getData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				if (Content.DEBUG) Log.e("debug", "onPullUpToRefresh");
				getData(false);
			}
		});
		
		ListView actualListView = mPRList.getRefreshableView();
		
		mCustomAdapter = new CustomAdapter(this, mGongGaoList);
		actualListView.setAdapter(mCustomAdapter);
		
		mPRList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				CustomSharedPreferences.saveSharedPreferences(GongGaoListActivity.this, "PREFERENCES_READ_GONGGAO", "PREFERENCES_READ_GONGGAO_"+mGongGaoList.get((int)arg3).news_id, true);
				
				Intent i = new Intent(GongGaoListActivity.this, WebDetailActivity.class);
				i.putExtra("title", "公告详情");
				i.putExtra("url", Content.WEBDETAIL_PRE+"&id="+mGongGaoList.get((int)arg3).news_id);
				
				startActivity(i);
			}
		});
	}
	
	private class CustomAdapter extends BaseAdapter {
		Context mContext;
		private ArrayList<GongGaoItem> mListData;
		public CustomAdapter(Context context,ArrayList<GongGaoItem> List) {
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GongGaoItem info = mListData.get(position);

			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.gonggaoitem, null);
				holder.readflag = (ImageView) convertView.findViewById(R.id.readflag);
				holder.image = (ImageView) convertView.findViewById(R.id.uavatar);
				holder.name = (TextView) convertView.findViewById(R.id.uname);
				holder.time = (TextView) convertView.findViewById(R.id.createtime);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			boolean readed = CustomSharedPreferences.getSharedPreferencesBooleanValueFromDefValue(GongGaoListActivity.this, "PREFERENCES_READ_GONGGAO", "PREFERENCES_READ_GONGGAO_"+info.news_id, false);
			
			if(!TextUtils.isEmpty(info.news_title)){
				if (readed) {
					holder.content.setTextColor(GongGaoListActivity.this.getResources().getColor(R.color.read));
				}
				else {
					holder.content.setTextColor(GongGaoListActivity.this.getResources().getColor(R.color.unread));
				}
				holder.content.setText(info.news_title);
			} else {
				holder.content.setText("");
			}
			
			if (readed) {
				holder.readflag.setBackgroundResource(R.drawable.icon_graypoint);
			}
			else {
				holder.readflag.setBackgroundResource(R.drawable.bluepoint);
			}
			
			if(!TextUtils.isEmpty(info.uname)){
				holder.name.setText(info.uname);
			} else {
				holder.name.setText("");
			}
			
			if(!TextUtils.isEmpty(info.created)){
				holder.time.setText(TimeConvert.getStrTime(info.created, "yyyy/MM/dd HH:mm"));
			} else {
				holder.time.setText("");
			}
			
			holder.image.setVisibility(View.GONE);
			
			return convertView;
		}
		
		public class ViewHolder {
			public ImageView readflag;
			public ImageView image;
			public TextView name;
			public TextView time;
			public TextView content;
		}
	}
}
