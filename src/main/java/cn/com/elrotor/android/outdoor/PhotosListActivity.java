/*
 * Shows a pull-to-refresh staggered grid of photos, loaded page by page from the server's
 * picture-list API into a list shared through MyApplication that the grid's adapter wraps. getData
 * sends one page request, and its callback passes the reply to parseJsonData only if the page
 * still matches the field page. parseJsonData appends items, updates allpage and ends the refresh
 * indicator. Pulling down reloads page 1, and load-more advances page until it reaches allpage.
 * Returning from sharing reloads page 1, and returning from a photo applies a like through values
 * left in mApp.dataMap.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.PhotoListItem;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.bulletnoid.android.widget.StaggeredGridView.StaggeredGridView;
import com.bulletnoid.android.widget.StaggeredGridViewDemo.STGImageClickListener;
import com.bulletnoid.android.widget.StaggeredGridViewDemo.STGVAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosListActivity extends BaseActivity {
	MyApplication mApp;
	PullToRefreshStaggeredGridView ptrstgv;
	STGVAdapter mAdapter;
	/**
	 * The list object comes from the application, and the adapter is built on it, so clearing or
	 * appending here changes what the grid shows after notifyDataSetChanged; onDestroy empties it.
	 */
	ArrayList<PhotoListItem> mPhotoListData;
	
	int page = 1;
	/**
	 * Total page count from the last reply's allPage. It keeps its previous value when a reply
	 * lacks that field, and load-more stops once page reaches it.
	 */
	int allpage = 1;
	
	private View footerView_loading;
	
	/**
	 * Set when the share screen is opened so that onResume reloads page 1 on return; the login
	 * path leaves it false.
	 */
	boolean toShare = false;
	/**
	 * Set when a photo is opened so that onResume runs refreshCollectEvent once on return.
	 */
	boolean toShow = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_stgv_with_ptr);
		super.setTitlerName_("图片列表");
		
		getRight().setVisibility(View.VISIBLE);
		getRight().setBackgroundResource(R.drawable.btn_share);
		getRight().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mApp is read here only at click time, after onCreate has assigned it further
				// down.
				if(mApp.mUser.isLogin()) {
					toShare = true;
				
					Intent i = new Intent(PhotosListActivity.this, ShareInfoActivity.class);
					startActivity(i);
				}
				else {
					Intent i = new Intent(PhotosListActivity.this, LoginActivity.class);
					i.putExtra("action", "shareinfo");
					startActivity(i);
				}
			}
		});

		mApp = (MyApplication)getApplication();
		
		mPhotoListData = mApp.getPhotoListData();
		ptrstgv = (PullToRefreshStaggeredGridView) findViewById(R.id.ptrstgv);
		
		mAdapter = new STGVAdapter(this, getApplication(), mPhotoListData);
		mAdapter.setSTGImageClickListener(new STGImageClickListener() {
			
			@Override
			public void OnClickListener(View v, int postion, PhotoListItem item) {
				MobclickAgent.onEvent(PhotosListActivity.this, "SHAREPICTURE"); 
				
				toShow = true;
				
				// The photo id and a "false" like flag go into the shared map. refreshCollectEvent
				// raises the count only if the flag reads "true" when this screen resumes, so a
				// "true" left from an earlier photo cannot count again.
				mApp.dataMap.put("data_map_collect_photo_like_id", item.feed_id);
				mApp.dataMap.put("data_map_collect_photo_like", "false");
				
				
				Intent i = new Intent(PhotosListActivity.this, PhotoShowActivity.class);
				i.putExtra("action", "photolist");
				i.putExtra("pos", postion);
				i.putExtra("sid", item.feed_id);
				startActivity(i);
			}
		});
		
		// Pulling works only from the top and does a full reload; later pages come from the grid's
		// own load-more callback instead.
		ptrstgv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		//获取底部视图
		footerView_loading = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_loading_footer, null);
		// The footer is detached when there is nothing more to load (end of load-more or a non-"1"
		// reply) and is reattached by getData(true).
		ptrstgv.getRefreshableView().setFooterView(footerView_loading);
		
		ptrstgv.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		
		ptrstgv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
				page = 1;
				getData(true,page);
			}
		});
		
		ptrstgv.setOnLoadmoreListener(new StaggeredGridView.OnLoadmoreListener() {
			
			@Override
			public void onLoadmore() {
				// With allpage 3, page goes 1→2→3, and the third load-more shows the "no data"
				// toast instead.
				if(page < allpage) {
					page++;
					getData(false,page);
				
				}
				else {
					// Runs 600 ms later. Removing the footer keeps the loading row hidden until a
					// full reload reattaches it.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(PhotosListActivity.this,"没有数据了！",Toast.LENGTH_SHORT).show();
							ptrstgv.getRefreshableView().setFooterView(null);
							mAdapter.notifyDataSetChanged();
							ptrstgv.onRefreshComplete();
						}
					}, 600);
				}
				
			}
		});
		
		// Initial load. It runs after the adapter and listeners are in place because parseJsonData
		// uses both.
		page = 1;
		getData(true,page);
	}
	
	/**
	 * The parameter page shadows the field, so setting it to 1 below changes only the request, and
	 * callers keep the field in step themselves. A first load clears the shared list at once,
	 * before the reply arrives, and puts the loading footer back.
	 */
	private void getData(final boolean first, int page) {
		if(first) {
			page = 1;
			mPhotoListData.clear();
			ptrstgv.getRefreshableView().setFooterView(footerView_loading);
		}
		
		HashMap<String,String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE+"/index.php?app=api&mod=Pic&act=picList");
		map.put("page", ""+page);
		// Captured for the callback, which compares it with the field when the reply comes back.
		final int asked = page;
		

		HttpAsyncTask ht = new HttpAsyncTask(this);
		ht.setShowProgress(false);
		ht.setResponseCallback(new MyHttpResponse() {
			
			@Override
			public void HttpResponseCallback(String response) {
				// A page asked for before a refresh started again from page 1 is dropped.
				if(asked == PhotosListActivity.this.page) {
					parseJsonData(response);
				}
			}
		});
		ht.execute(map);
		
	}
	
	private void parseJsonData(String response) {
		if(Content.DEBUG) Log.e(getClass().getSimpleName(), "parseJsonData response="+response);
		
		
		// Defaults for a reply that is empty or not JSON: the status stays "0", so the default
		// message is toasted.
		String statecode="0";
		String message="未知错误！";
        if(TextUtils.isEmpty(response)==false) {
        	try {
        		JSONObject jsonresponse = new JSONObject(response);
        		statecode = jsonresponse.getString("status");
        		message = jsonresponse.getString("info");
        		
        		
        		// Read on its own, so a reply without allPage still yields its items and leaves
        		// allpage unchanged.
        		try {
        		allpage = jsonresponse.getInt("allPage");
                } catch (Exception e) {
    				e.printStackTrace();
    			}
        		
        		if(statecode.equals("1")) {
        			JSONArray list = jsonresponse.getJSONArray("data");
        			for(int i=0;i<list.length();i++) {
        				JSONObject tmp = (JSONObject) list.get(i);
        				PhotoListItem item = new PhotoListItem();
        				
        				// A missing or non-numeric field stops filling this item, but the item is
        				// still added with the fields read so far.
        				try {
							item.feed_id = tmp.getString("feed_id");
							item.title = tmp.getString("title");
							item.pic = tmp.getString("pic");
							item.uid = tmp.getString("uid");
							item.user_name = tmp.getString("user_name");
							item.digg_count = tmp.getString("digg_count");
							item.is_digg = tmp.getString("is_digg");
							item.date = tmp.getString("date");
							item.avatar_middle = tmp.getString("avatar_middle");
							item.avatar_small = tmp.getString("avatar_small");
							item.pic_num = Integer.valueOf(tmp.getString("pic_num"));
	
							item.picHeight = Integer.valueOf(tmp.getString("picHeight"));
							item.picWidth = Integer.valueOf(tmp.getString("picWidth"));
						
                        } catch (Exception e) {
							e.printStackTrace();
						}
        				
        				mPhotoListData.add(item);
        			}
        			
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        }
        

        // Any status other than "1", including the empty-reply default, toasts the message and
        // removes the loading footer.
        if(statecode.equals("1")==false) {
        	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        	ptrstgv.getRefreshableView().setFooterView(null);
        }
		// Runs for every reply that passes the page check, so the pull indicator ends whether or
		// not parsing succeeded.
		mAdapter.notifyDataSetChanged();
		ptrstgv.onRefreshComplete();
		
	}

	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // clear saved datas
        if(mPhotoListData!=null) mPhotoListData.clear();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the logged-in share path sets this flag.
		if(toShare) {
			toShare = false;
			page = 1;
			// setRefreshing of PullToRefresh 2.1.1 only shows the indicator and calls
			// no refresh listener, so page 1 is reloaded here; the response ends the indicator.
			ptrstgv.setRefreshing();
			getData(true,page);
		}
		
		if(toShow) {
			toShow = false;
			refreshCollectEvent();
		}
	}
	
	/**
     * 刷新点赞事件
     */
    private void refreshCollectEvent() {
        // These values were written by the image-click listener before PhotoShowActivity was
        // opened. If either is missing, the list is left as it is.
        String id = mApp.dataMap.get("data_map_collect_photo_like_id");
        String collect = mApp.dataMap.get("data_map_collect_photo_like");
        if(TextUtils.isEmpty(id)) return;
        if(TextUtils.isEmpty(collect)) return;
        
        if(collect.equals("true") && mPhotoListData!=null) {
            if(mPhotoListData.size()>0) {
                for (PhotoListItem d : mPhotoListData) {
                    // Only the first item with a matching feed_id is updated. For example,
                    // digg_count "7" becomes "8", while a non-numeric count stays unchanged
                    // because the parse error is swallowed.
                    if (id.equals("" + d.feed_id)) {
                        try {
                            int tmp = Integer.valueOf(d.digg_count);
                            tmp++;
                        	d.digg_count = "" + tmp;
						} catch (Exception e) {
						}

                        if(mAdapter!=null && ptrstgv!=null) {
                        	mAdapter.notifyDataSetChanged();
                        	ptrstgv.onRefreshComplete();
                        }
                        break;
                    }
                }
            }
        }
    }
}
