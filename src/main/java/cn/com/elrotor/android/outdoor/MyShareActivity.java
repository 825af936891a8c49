/*
 * Shows the signed-in user's own shares in a pull-to-refresh list that loads from the server one
 * page at a time, and lets the user delete or re-share each one. onCreate builds the views and
 * then calls getData(true). Each HttpAsyncTask response goes to parseJsonData, which fills
 * mShareList; SharesAdapter holds that same list instance. A row's delete button goes through
 * deleteItem and parseDeleteJson, which drop the matching row. The share button passes this
 * activity to SnsShare as the PlatformActionListener, and its callbacks post to shareHandler,
 * which shows a toast.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.MyShareInfo;
import cn.com.elrotor.android.outdoor.unit.ShareAttachInfo;
import cn.com.elrotor.android.outdoor.unit.SnsShare;
import cn.com.elrotor.android.outdoor.unit.TimeConvert;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the ShareSDK result listener for shares started from its own rows.
 */
public class MyShareActivity extends BaseActivity implements PlatformActionListener {
	
	private View EmptyView;
	
	private PullToRefreshListView mPRList;
	private ListView mListView;
	private SharesAdapter mSharesAdapter;
	
	private int pageid = 1;
	private int mTotalRows;
	private int mTotalPages;
	private int mCount;
    private ArrayList<MyShareInfo> mShareList = new ArrayList<MyShareInfo>();
    /**
     * Number of the next page to request. getData sends it and parseJsonData advances it once
     * the page has loaded, so a refresh sends 1 and each later load-more sends 2, 3, and so on.
     */
    int page = 1;
    private MyApplication mApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
      	setContentView(R.layout.huodonglist);
      	mApp = (MyApplication)getApplication();
      	setTitlerName_("我的分享");

      	DisplayMetrics dm = new DisplayMetrics();
      	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// screenWidth must be set before initView and before any row is drawn, because both size
    	// images from it.
    	screenWidth = dm.widthPixels;
      	initView();
      	getData(true);
	}

    private void initView() 
    {      		

    		EmptyView = LayoutInflater.from(this).inflate(R.layout.emptyview, null);
    		ImageView emptyimage = (ImageView)EmptyView.findViewById(R.id.emptyimage);
    		// The empty image is 80% of the screen width with a width-to-height ratio of 2.85; for
    		// a 1080-pixel screen, w = 864 and h = (int)(864 / 2.85) = 303.
    		int w = (int) (screenWidth * 0.8);
             int h = (int) (w / 2.85);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h );
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            emptyimage.setLayoutParams(lp);
    		emptyimage.setBackgroundResource(R.drawable.myshareemptyimage);
    		mPRList = (PullToRefreshListView) findViewById(R.id.List);
    		// BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
    		// page, through the two callbacks below.
    		mPRList.setMode(PullToRefreshBase.Mode.BOTH);
    		// The list shows the inflated empty image whenever the adapter has no rows.
    		mPRList.setEmptyView(EmptyView);
    		mPRList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
        
    						@Override
    						public void onPullDownToRefresh( PullToRefreshBase refreshView) {
    							Log.e("debug", "onPullDownToRefresh");
    						    getData(true);   						
    						}
    						@Override
    						public void onPullUpToRefresh( PullToRefreshBase refreshView) {
    							Log.e("debug", "onPullUpToRefresh");
    					      	getData(false);
    						}});
    		
    		mListView = mPRList.getRefreshableView();
     		mSharesAdapter = new SharesAdapter(this,  mShareList);
    		mListView.setAdapter(mSharesAdapter);
    	

    		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position,
    					long id) {
    				
    				// id comes from the adapter's getItemId, which returns the data index, so it
    				// still matches mShareList if the list adds header rows that shift position. The
    				// checks below drop negative and out-of-range ids.
    				int pos = (int) id;
    			     if (mShareList == null|| pos < 0)
    		             return;
    		        
    		         if (mShareList.size() <= pos)
    		             return;
    		         
    		         Intent i = new Intent(MyShareActivity.this , PhotoShowActivity.class);
    		         i.putExtra("sid", mShareList.get(pos).feed_id+"");
    		         i.putExtra("action", "myshare");
    		         MyShareActivity.this.startActivity(i); 
    			}
    		});
		
		
	}
    
    /**
     * isRefresh true restarts at page 1, whose rows replace the earlier ones; false appends the
     * next page to what is already shown.
     */
    private void getData( boolean isRefresh)
    {
        // A load-more keeps page at whatever parseJsonData last advanced it to, so only a refresh
        // rewinds it.
        if (isRefresh == true) {
            page = 1;
        }
        
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=WeiboStatuses&act=user_timeline");
		map.put("page", "" + page);
        // The request is authorised with the token pair of the signed-in user held by
        // MyApplication.
        map.put("oauth_token", mApp.mUser.oauth_token);
        map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		
		if (Content.DEBUG) Log.e(this.getClass().getSimpleName(),
				"getData website=" + map.get("website"));
		if (Content.DEBUG) Log.e(this.getClass().getSimpleName(),
				"getData page=" + map.get("page"));
		
		HttpAsyncTask Task = new HttpAsyncTask(MyShareActivity.this);
		// List loads run without a progress dialog because the pull-to-refresh header already
		// shows activity; deleteItem turns the dialog on.
		Task.setShowProgress(false);
		Task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response);

			}
		});
		Task.execute(map);
    }    
    private void parseJsonData(String response) {
		if (Content.DEBUG) Log.e(this.getClass().getSimpleName(),
				"parseJsonData response=" + response);
    	// These defaults survive when the response is empty or fails to parse, so the failure
    	// toast at the end shows the network-error text.
    	String statecode = "0";
    	String message = "网络错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse
						.getString("info");
				
				// Any status other than "1" leaves the list untouched, and info then becomes the
				// toast text.
				if(statecode.equals("1"))
				{

					JSONArray datalist = jsonresponse.getJSONArray("data");
					// The old rows are cleared only after a successful first-page response, so a
					// refresh that fails keeps the rows already on screen.
					if (page == 1) {
						mShareList.clear();
					}
					// page advances before the rows are read, even when data is empty. Trace: a
					// refresh sends 1, then clears and sets 2; a pull-up sends 2, appends, and
					// sets 3.
					page++;
					for(int i = 0 ; i < datalist.length() ; i ++)
					{
						
						JSONObject tmp =  (JSONObject) datalist.get(i);
						MyShareInfo item = new MyShareInfo();
						// A missing or mistyped key ends this inner try early, but the item is
						// still added below with whatever fields were read before the failure.
						try{
							item.feed_id = tmp.getInt("feed_id");
							item.uid = tmp.getString("uid");
							item.type = tmp.getString("type");
							item.publish_time = tmp.getString("publish_time");
							item.is_del = tmp.getString("is_del");
							item.digg_count = tmp.getString("digg_count");
							item.content = tmp.getString("content");
							item.uname = tmp.getString("uname");
							item.avatar_middle = tmp.getString("avatar_middle");
							item.avatar_small = tmp.getString("avatar_small");
							item.has_attach = tmp.getInt("has_attach");
							
							// attachlist stays null unless has_attach is 1, which is why getView
							// and the share button check it for null.
							if(item.has_attach == 1)
							{
								JSONArray attacharray = tmp.getJSONArray("attach");
								item.attachlist = new ArrayList<ShareAttachInfo>();
								for(int j = 0 ; j< attacharray.length(); j ++)
								{
									JSONObject info = (JSONObject) attacharray.get(j);
									ShareAttachInfo attach = new ShareAttachInfo();
									attach.attach_id = info.getString("attach_id");
									attach.attach_name = info.getString("attach_name");
									attach.attach_url = info.getString("attach_url");
									attach.extension = info.getString("extension");
									attach.size = info.getString("size");
									attach.attach_small = info.getString("attach_small");
									attach.attach_middle = info.getString("attach_middle");
									item.attachlist.add(attach);										
								}
							}

						}catch (Exception e) {
							e.printStackTrace();

						}
						mShareList.add(item);
					}

				}
				

			} catch (Exception e) {
				// A malformed top-level response leaves statecode as it was, so the toast below
				// still reports failure unless status "1" had already been read.
				e.printStackTrace();
			}
		}
        // The adapter refresh and onRefreshComplete run on every outcome, so the pull indicator
        // always stops, even after an error.
        mSharesAdapter.notifyDataSetChanged();
        mPRList.onRefreshComplete();	
		// A toast appears only on failure; a successful load is silent.
		if(!statecode.equals("1"))
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }    
	
	@Override
	protected void onDestroy() {
	
		super.onDestroy();


	}    

	/**
	 * Shares the same list instance as mShareList, so any change to mShareList shows after
	 * notifyDataSetChanged.
	 */
	private 
    class SharesAdapter extends BaseAdapter {
        
		/**
		 * The passed list is kept by reference, not copied; that is what lets parseJsonData's
		 * changes reach the rows.
		 */
		public SharesAdapter (Context context, ArrayList<MyShareInfo> ArrayList) {
            this.mContext = context;
            this.mDataList = ArrayList;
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
            // The position doubles as the id, which onItemClick uses as the index into mShareList.
            return position;
        }
        public class ViewHolder {
        	public TextView  time;
        	public TextView  content;
        	public TextView  likes;
        	public LinearLayout delete;
        	public LinearLayout  share;
        	public ImageView attach_0;
            
        }

        Context mContext;
        ArrayList<MyShareInfo> mDataList;
        
        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder holder;
            // The item is captured as final so the click listeners below act on this row's share,
            // not on whatever row the view is later reused for.
            final MyShareInfo info = mDataList.get(position);
            // Standard holder reuse: findViewById runs only when a row view is first inflated, and
            // recycled views get their holder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.myshareitem, null);
                holder.time = ((TextView) convertView
                        .findViewById(R.id.time));
                holder.content = ((TextView) convertView
                        .findViewById(R.id.content));
                holder.likes = ((TextView) convertView
                        .findViewById(R.id.likes));
                holder.delete = (LinearLayout) convertView.findViewById(R.id.delete);
                holder.share =(LinearLayout) convertView
                        .findViewById(R.id.btn_share);   
                holder.attach_0 = (ImageView) convertView
                        .findViewById(R.id.attach_0);    
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }            
             // Listeners are set again on every call because recycled row views otherwise keep the
             // previous item's handlers. The share link and image come from the item's first
             // attachment; a share without pictures goes out with its link alone.
             holder.share.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
				boolean pic = info.attachlist != null && info.attachlist.size() > 0;
				String appurl = "http://share.example/index.php?app=api&mod=Share&act=wbshare&id="+mShareList.get(position).feed_id +(pic ? "&attachid="+info.attachlist.get(0).attach_id : "");
				SnsShare.share(mContext, MyShareActivity.this, "分享自#一起走吧#:" , "一起走吧，邂逅最美风景", appurl, pic ? info.attachlist.get(0).attach_url : "");
   
		}
	});
            holder.delete.setOnClickListener(new View.OnClickListener() {
		

		@Override
		public void onClick(View v) {
				// The delete is keyed by feed_id, not by position, so parseDeleteJson can find the
				// row even if the list has shifted while the request was pending.
				deleteItem(info.feed_id);
			
		}
	});
            
            // Each text is reset to empty when its field is empty, because a recycled view would
            // otherwise still show the previous item's text.
            if(!TextUtils.isEmpty(info.content))
            {
           		holder.content.setText(info.content);
            }
            else
            {
           		holder.content.setText("");
            }
            if(!TextUtils.isEmpty(info.digg_count))
            {
           		holder.likes.setText(info.digg_count);
            }
            else
            {
           		holder.likes.setText("");
            }
            if(!TextUtils.isEmpty(info.publish_time))
            {
                // publish_time is converted by TimeConvert into a year/month/day hour:minute
                // string.
                String time = TimeConvert.getStrTime(info.publish_time,"yyyy/MM/dd HH:mm");
           		holder.time.setText(time);
            }
            else
            {
           		holder.time.setText("");
            }
            {
             	// The thumbnail is a square one third of the screen wide; on a 1080-pixel screen
             	// it is 360 by 360.
             	int w = screenWidth / 3;
             	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w,w);
             	holder.attach_0.setLayoutParams(lp);
            }

            // The first attachment's small image is loaded only when has_attach is 1, the list is
            // non-empty, and attach_small is non-empty.
            if(info.has_attach == 1  && info.attachlist !=null && info.attachlist.size() > 0 && !TextUtils.isEmpty(info.attachlist.get(0).attach_small))
            {
				Picasso.with(mContext).load(info.attachlist.get(0).attach_small).into(holder.attach_0);
            }
            else
            {
				// Any pending Picasso load for this view is cancelled before it is cleared, so a
				// slow request for an earlier item cannot fill a recycled row later.
				Picasso.with(mContext).cancelRequest(holder.attach_0);
				holder.attach_0.setImageDrawable(null);
            }

            return convertView;
        }
    }

    int screenWidth = 0;
    
	/**
	 * Asks the server to destroy the share with this feed id; the response is handled by
	 * parseDeleteJson with the same id.
	 */
	public void deleteItem(int id)
	{

		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=WeiboStatuses&act=destroy");
		map.put("id", "" + id);
        map.put("oauth_token", mApp.mUser.oauth_token);
        map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		
		Log.e(this.getClass().getSimpleName(),
				"getData website=" + map.get("website"));
		Log.e(this.getClass().getSimpleName(),
				"getData id=" + map.get("id"));
		
		HttpAsyncTask Task = new HttpAsyncTask(MyShareActivity.this);
		// The delete shows a progress dialog while the request runs, unlike list loads.
		Task.setShowProgress(true);
		Task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				parseDeleteJson(response, id);


			}
		});
		Task.execute(map);
	}
	
    private void parseDeleteJson(String response, int id) {
		Log.e(this.getClass().getSimpleName(),
				"parseJsonData response=" + response);
    	String statecode = "0";
    	String message = "网络错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse
						.getString("info");
				
				if(statecode.equals("1"))
				{
				}
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // The list is redrawn and the refresh indicator stopped whatever the outcome, then again
        // after a successful removal.
        mSharesAdapter.notifyDataSetChanged();
        mPRList.onRefreshComplete();
        
        if(statecode.equals("1"))
		{
        	
        	// Only the first row whose feed_id matches is removed; if a refresh has already
        	// dropped it, nothing changes.
        	for(int i =0 ; i  < mShareList.size(); i ++)
        	{
        		if(id == mShareList.get(i).feed_id)
        		{
            		mShareList.remove(i);
            		mSharesAdapter.notifyDataSetChanged();
            		mPRList.onRefreshComplete();
            		
            		break;
        		}
        	}
		}
        		
		// Unlike parseJsonData, this toast shows on success too, carrying the server's info text.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }    

	
	  /**
	   * The share callbacks hand their text to this Handler, so the toast is shown on the thread
	   * that created it, the main thread, whatever thread the callback runs on.
	   */
	  private Handler shareHandler = new Handler() {
	
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            String text = "";
	            switch (msg.what) {
	                case 1:
	                    //成功
	                    text = (String) msg.obj;
	                    break;
	                case -1:
	                    // 失败
	                    text = (String) msg.obj;
	                    break;
	                case 0:
	                    // 取消
	                    text = (String) msg.obj;
	                    break;
	            }
	            // Each case only copies msg.obj, so every message type yields a toast of its text;
	            // an unlisted what value shows an empty toast.
	            Toast.makeText(MyShareActivity.this, text, Toast.LENGTH_SHORT).show();
	        }
	    };
	
	/**
	 * A cancelled share posts what 0 with a message naming the platform, in its Chinese name from
	 * Content.
	 */
	@Override
	public void onCancel(Platform platform, int arg1) {

		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onCancel Platform.name=" + platform.getName());
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onCancel arg1=" + arg1);
		  Message msg = new Message();
          msg.obj = "取消" + Content.getPlatformChineseName(platform.getName()) + "分享！";
          msg.what = 0;
          shareHandler.sendMessage(msg);
	}
	/**
	 * A completed share posts what 1; the result map in arg2 is not read.
	 */
	@Override
	public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {

		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onComplete Platform.name=" + platform.getName());
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onComplete arg1=" + arg1);
		  Message msg = new Message();
          msg.obj = Content.getPlatformChineseName(platform.getName()) + "分享成功！";
          msg.what = 1;
          shareHandler.sendMessage(msg);
          
	}
	/**
	 * A failed share posts what -1, and the text includes the throwable's message.
	 */
	@Override
	public void onError(Platform platform, int arg1, Throwable arg2) {
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onError Platform.name=" + platform.getName());
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onError arg1=" + arg1);
		  Message msg = new Message();
          msg.obj = Content.getPlatformChineseName(platform.getName()) + "分享失败：" + arg2.getMessage();
          msg.what = -1;
          shareHandler.sendMessage(msg);
          arg2.printStackTrace();
	}	
}
