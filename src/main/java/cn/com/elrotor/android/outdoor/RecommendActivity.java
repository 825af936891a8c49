/*
 * Lists events from the server's event timeline in a pull-to-refresh list, ten per page. initView
 * builds the list view and its CustomAdapter over mHuoDongList. getData then requests the page
 * that pageid names and hands the reply to parseJsonData, which advances pageid, appends events
 * and ends the refresh indicator. Pulling down reloads from page 1, and pulling up asks for the
 * next page while pageid is within the totalPages of the last reply. initView has to run before
 * any getData call, because getData and the reply handler use the adapter and list view it sets
 * up.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.HuoDongInfo;
import cn.com.elrotor.android.outdoor.unit.TimeConvert;
import cn.com.elrotor.android.outdoor.unit.User;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendActivity extends BaseActivity {
	/**
	 * Next page to request: 1 after a reset, plus one for each reply whose statecode is "1".
	 */
	private int pageid = 1;
	private CustomAdapter mCustomAdapter;
	private ArrayList<HuoDongInfo> mHuoDongList = new ArrayList<HuoDongInfo>();
	private PullToRefreshListView mPRList;
	private View EmptyView;
	private int mCount;
	/**
	 * This is what pull-up compares with pageid. It is 0 until the first reply arrives, so pulling
	 * up before then only shows the no-content toast.
	 */
	private int mTotalPages;
	private int mTotalRows; 
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activitylist);
        initView();
		getData(true);
 
    }  

	
	/**
	 * Each call requests the page pageid names, with limit "10", and pageid moves on once that
	 * page has loaded. first starts again from page 1 and clears the current items.
	 */
	private void getData(final boolean first) {
		if(first) {
			pageid = 1;
			mHuoDongList.clear();
			// Notified at once so the list empties, and the empty view shows, before the reply
			// arrives.
			mCustomAdapter.notifyDataSetChanged();
		}
		
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE+"/?app=api&mod=Event&act=event_timeline");
		map.put("page", ""+pageid);
		// Every request asks for 10 events; only page changes between calls.
		map.put("limit", "10");
		if(Content.DEBUG) Log.e(getClass().getSimpleName(), "getData page");

		HttpAsyncTask ht = new HttpAsyncTask(this);
		ht.setShowProgress(false);
		ht.setResponseCallback(new MyHttpResponse() {
			
			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response);
			}
		});
		ht.execute(map);
		
	}
	
	private void parseJsonData(String response) {
		if(Content.DEBUG) Log.e(getClass().getSimpleName(), "parseJsonData response="+response);
		
		
		String statecode="0";
		String message="未知错误！";
        if(TextUtils.isEmpty(response)==false) {
        	try {
        		JSONObject jsonresponse = new JSONObject(response);
        		statecode = jsonresponse.getString("statecode");
        		message = jsonresponse.getString("message");
        		// count, totalPages and totalRows are read with getInt before the status check. If
        		// one is missing or not a number, the catch below is reached before any event is
        		// added.
        		mCount = jsonresponse.getInt("count");
        		mTotalPages = jsonresponse.getInt("totalPages");
        		mTotalRows = jsonresponse.getInt("totalRows");
        		
        		if(statecode.equals("1")) {
        			JSONArray data = jsonresponse.getJSONArray("data");
        			// pageid moves on before the items are read, so pull-up does not request again
        			// a page that failed part way.
        			pageid++;
        			for(int i=0;i<data.length();i++) {
        				JSONObject tmp = (JSONObject) data.get(i);
        				HuoDongInfo info = new HuoDongInfo();
        				// Every field here except location is required. A missing one ends the
        				// loop in the outer catch, and the events added before it are kept.
        				info.id = tmp.getInt("id");
        				info.uid = tmp.getInt("uid");
        				info.title = tmp.getString("title");
        				info.explain = tmp.getString("explain");
        				info.contact = tmp.getString("contact");
        				info.sTime = tmp.getString("sTime");
        				info.eTime = tmp.getString("eTime");
        				info.address = tmp.getString("address");
        				info.deadline = tmp.getString("deadline");
        				info.joinCount = tmp.getString("joinCount");
        				info.attentionCount = tmp.getString("attentionCount");
        				info.signupCount = tmp.getString("signupCount");
        				info.limitCount = tmp.getString("limitCount");
        				info.commentCount = tmp.getString("commentCount");
        				info.cost = tmp.getString("cost");
        				info.costExplain = tmp.getString("costExplain");
        				info.cover = tmp.getString("cover");
        				
        				info.user_info = new User();
        				JSONObject user_info = tmp.getJSONObject("user_info");
        				info.user_info.oauth_token = user_info.getString("uid");
        				info.user_info.mobile = user_info.getString("mobile");
        				info.user_info.uname = user_info.getString("uname");
        				info.user_info.email = user_info.getString("email");
        				info.user_info.sex = user_info.getString("sex");
        				// location alone is optional; without it the event is still added, with
        				// location not set.
        				try {
        				info.user_info.location = user_info.getString("location");
                        } catch (Exception e) {
                			e.printStackTrace();
                		}
        				mHuoDongList.add(info);
        			}

        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        }
        // Reached for every reply, parsed or not, so the list redraws and the pull indicator ends.
        // The toast shows the server's message, or the default one when the reply is empty or
        // could not be read.
        mCustomAdapter.notifyDataSetChanged();
		mPRList.onRefreshComplete();
		if(statecode.equals("1")==false) {
        	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

		
	}

	private void initView() {
    	EmptyView = LayoutInflater.from(this).inflate(R.layout.loadingholdview, null);
		mPRList = (PullToRefreshListView) findViewById(R.id.List);
		// BOTH lets the same list view fire pull-down (reload) and pull-up (next page) through
		// OnRefreshListener2.
		mPRList.setMode(PullToRefreshBase.Mode.BOTH);
		mPRList.setEmptyView(EmptyView);
 
        mPRList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
            	if(Content.DEBUG) Log.e("debug", "onPullDownToRefresh");
                
            	getData(true);
            	
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            	if(Content.DEBUG) Log.e("debug", "onPullUpToRefresh");
            	// pageid already names the next page; past totalPages nothing is requested.
            	if(mTotalPages>=pageid) {
            		getData(false);
            	} else {
            		// With totalPages 3, pageid is 4 after pages 1 to 3 have loaded, so a fourth
            		// pull-up comes here. It only ends the indicator after 300 ms and requests
            		// nothing.
            		mPRList.postDelayed(new Runnable() {
            			public void run() {
            				Toast.makeText(RecommendActivity.this, "没有内容了！", Toast.LENGTH_SHORT).show();
            				mPRList.onRefreshComplete();
            			}
            		}, 300);
            	}

            }

        });
        
        
        ListView actualListView = mPRList.getRefreshableView();
        // The adapter keeps a reference to mHuoDongList itself, so getData and parseJsonData
        // change its rows by editing that list and calling notifyDataSetChanged.
        mCustomAdapter = new CustomAdapter(RecommendActivity.this, mHuoDongList);

        actualListView.setAdapter(mCustomAdapter);
        
	}
	
	private class CustomAdapter extends BaseAdapter {  
        private ArrayList<HuoDongInfo> mListData;  
        Context mContext;
  
        public CustomAdapter(Context context, ArrayList<HuoDongInfo> List) {  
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
            // Row ids are positions, so they change when the list is cleared and reloaded.
            return position;  
        }  
  
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) {  
            ViewHolder vHolder;  
            HuoDongInfo info = mListData.get(position);  
            // Rows are recycled through the ViewHolder tag. An empty value clears what the reused
            // row showed.
            if (convertView == null) {  
                vHolder = new ViewHolder();  
                convertView = LayoutInflater.from(mContext).inflate(R.layout.huodongitem, null);
                vHolder.image = (ImageView)convertView.findViewById(R.id.image);
                vHolder.info = (TextView)convertView.findViewById(R.id.info);
                vHolder.time = (TextView)convertView.findViewById(R.id.time);
                vHolder.dest = (TextView)convertView.findViewById(R.id.dest);
                vHolder.oteam = (TextView)convertView.findViewById(R.id.oteam);
                vHolder.count = (TextView)convertView.findViewById(R.id.count);
                vHolder.cost = (TextView)convertView.findViewById(R.id.cost);
                convertView.setTag(vHolder);  
            }  
            else {  
                vHolder = (ViewHolder) convertView.getTag();  
            }  

            // Both times must be present. Each is formatted with the "MM/dd" pattern, and the two
            // are joined by "~".
            if(!(TextUtils.isEmpty(info.sTime) || TextUtils.isEmpty(info.eTime))) vHolder.time.setText(TimeConvert.getStrTime(info.sTime, "MM/dd")+"~"+TimeConvert.getStrTime(info.eTime, "MM/dd"));
            else vHolder.time.setText("");
            // Shown as signup/limit; for example, signupCount "5" and limitCount "20" give "5/20".
            if(!(TextUtils.isEmpty(info.signupCount) || TextUtils.isEmpty(info.limitCount))) vHolder.count.setText(info.signupCount+"/"+info.limitCount);
            else vHolder.count.setText("");
            if(TextUtils.isEmpty(info.title)==false) vHolder.info.setText(info.title);
            else vHolder.info.setText("");
            if(TextUtils.isEmpty(info.address)==false) vHolder.dest.setText(info.address);
            else vHolder.dest.setText("");
            if(TextUtils.isEmpty(info.user_info.uname)==false) vHolder.oteam.setText(info.user_info.uname);
            else vHolder.oteam.setText("");
            if(TextUtils.isEmpty(info.cost)==false) vHolder.cost.setText(info.cost);
            else vHolder.cost.setText("");
            if(TextUtils.isEmpty(info.cover)==false) Picasso.with(mContext).load(info.cover).into(vHolder.image);
            else {
            	// Cancelling matters for a recycled row: a load still pending for the cover of the
            	// row's earlier event would otherwise fill the image after it has been cleared.
            	Picasso.with(mContext).cancelRequest(vHolder.image);
            	vHolder.image.setImageDrawable(null);
            }
			return convertView;  
        }  
          
        /**
         * Holds the row's views so that a recycled row skips the findViewById lookups.
         */
        public class ViewHolder {  
            public ImageView image;  
            public TextView info;  
            public TextView time;
            public TextView dest;
            public TextView oteam;
            public TextView count;
            public TextView cost;
        }
	}
	
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	
}
