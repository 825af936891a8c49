/*
 * Shows a paged, pull-to-refresh list of events fetched from the server, with filter popups and
 * click-through to detail screens. getData builds a request from pageid and the four filter ids
 * and hands the JSON answer to parseJsonData, which fills mHuoDongList, advances pageid, sorts hot
 * events first and refreshes the adapter that shares that list. The order popup and the
 * destination/price/days popup change the filter ids and reload from page 1, while the refresh
 * flag, true while a request is in flight, keeps them and pull-down from starting another one.
 * Clicking a plain event stores its id and event_cop in the application's dataMap, and onResume
 * reads that pair back to update the matching row.
 */
package cn.com.elrotor.android.outdoor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.HuoDongInfo;
import cn.com.elrotor.android.outdoor.unit.TimeConvert;
import cn.com.elrotor.android.outdoor.unit.User;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTab2 extends SherlockFragment{
	private MyApplication mApp;
	private View mRootView;
	private PullToRefreshListView mPRList;
	private CustomAdapter mCustomAdapter;
	/**
	 * Page number the next getData sends: 1 until the first page loads, then one past the last
	 * page loaded.
	 */
	private int pageid = 1;
	private int mCount;
	/**
	 * Page count from the last answer; it is 0 until one arrives, so a pull-up before then is
	 * refused (0 < pageid 1).
	 */
	private int mTotalPages;
	private int mTotalRows;
	/**
	 * Shared by reference with CustomAdapter, so parseJsonData's clear and add show up once
	 * notifyDataSetChanged runs. Every element has user_info set, because an item is added only
	 * after all its fields have parsed.
	 */
	private ArrayList<HuoDongInfo> mHuoDongList = new ArrayList<HuoDongInfo>();
	private Handler handler = new Handler();
	/**
	 * True from getData until parseJsonData finishes, whatever the answer was; it starts true,
	 * matching the load that onCreate starts.
	 */
	private boolean refresh = true;
	private View EmptyView;
	private GestureDetector detector;
	RelativeLayout mcover = null;
	
	/**
	 * Filter ids sent with each request, where -1 leaves that parameter out. The tmp ids hold the
	 * wheel picks in the filter popup until OK copies them over.
	 */
	private int orderId = -1;
	private int destId = -1;
	private int priceId = -1;
	private int daysId = -1;
	private int tmpDestId = -1;
	private int tmpPriceId = -1;
	private int tmpDaysId = -1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The two dataMap keys are reset to empty so that refreshCollectEventCop does nothing
		// until an event row is clicked.
		mApp = (MyApplication) getActivity().getApplication();
		((MyApplication) getActivity().getApplication()).dataMap.put("data_map_collect_hd_id", "");	
		((MyApplication) getActivity().getApplication()).dataMap.put("data_map_collect_hd_event_cop", "");	
		EmptyView = LayoutInflater.from(getActivity()).inflate(R.layout.loadingholdview, null);
		// The first page is requested before onCreateView. The answer's handler uses
		// mCustomAdapter and mPRList, so it relies on initView having run by the time the answer
		// arrives.
		getData(true);	
		Activity a = getActivity();
		// The fragment registers itself only when the host is a MainFragmentTabs.
		if(a instanceof MainFragmentTabs)
		{
		    ((MainFragmentTabs)a).setFragmentTab2(this);
		} 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first, when the keys are still empty and nothing
		// changes.
		refreshCollectEventCop();
	}
	
	/**
	 * Copies the event_cop stored in dataMap onto the list item with the stored id, then redraws.
	 * The keys are not cleared here, so each later resume applies the same pair again until
	 * another click replaces it.
	 */
	private void refreshCollectEventCop(){
		String id = ((MyApplication) getActivity().getApplication()).dataMap.get("data_map_collect_hd_id");	
		String eventcop = ((MyApplication) getActivity().getApplication()).dataMap.get("data_map_collect_hd_event_cop");	
		if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(eventcop) && mHuoDongList!=null && mHuoDongList.size()>0){
			for(HuoDongInfo element : mHuoDongList) {
				// Ids are compared as text: a stored "42" matches element.id 42, and only the
				// first match is changed.
				if(id.equals(""+element.id)){
					element.event_cop = eventcop ;
					if(mCustomAdapter!=null){
						mCustomAdapter.notifyDataSetChanged();
					}
					break;
				}
		    }
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.activitylist, container, false);
		// initView looks its views up in mRootView, so the layout has to be inflated before it
		// runs.
		initView();	
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Loads one page of events; first=true, or pageid already reset to 1 by a filter change,
	 * starts again from page 1, which replaces the list when it arrives.
	 */
	private void getData(final boolean first){ 	
		refresh = true;	
		if(first){
			pageid = 1;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=Event&act=event_timeline");
		// Sends the current page; parseJsonData moves pageid to the next one only when the page
		// has loaded. After page 1 loads, pageid is 2, so with totalPages=2 one more pull-up is
		// allowed and a third is refused.
		map.put("page", ""+pageid);
		map.put("limit", "10");
		map.put("oauth_token", MyApplication.getInstance().mUser.oauth_token);
		map.put("oauth_token_secret", MyApplication.getInstance().mUser.oauth_token_secret);
		
		// A negative id means no choice for that filter, so its key is left out of the request.
		if(orderId >= 0){
			map.put("order", ""+orderId);
		}
		if(destId >= 0){
			map.put("dest", ""+destId);
		}
		if(priceId >= 0){
			map.put("price", ""+priceId);
		}
		if(daysId >= 0){
			map.put("days", ""+daysId);
		}
		
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "getData page=" + map.get("order"));
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "getData page=" + map.get("dest"));
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "getData page=" + map.get("days"));
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "getData page=" + map.get("price"));
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "getData website=" + map.get("website"));
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "getData page=" + map.get("page"));
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "getData limit=" + map.get("limit"));
		
		// The callback runs when the task finishes. Whether the list is cleared is decided in
		// parseJsonData from pageid, not from first.
		HttpAsyncTask task = new HttpAsyncTask(getActivity());
	    task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response,first);
			}
		});
		task.execute(map);
	}
	
	/**
	 * Parses one page, where success means statecode "1". The list redraw and the end of the pull
	 * run for every answer, including empty or failed ones, so the spinner is always stopped. Only
	 * after that does the result choose between sorting and the error toast.
	 */
	private void parseJsonData(String response,boolean first){	
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "parseJsonData response=" + response);
		// These defaults stand when the response is empty or not JSON, so those cases end in a
		// toast with the default message.
		String statecode = "0";
		String message = "未知错误！";
		if(!TextUtils.isEmpty(response)){
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("statecode");
				message = jsonresponse.getString("message");
				// These three keys are required: if one is missing, control jumps to the outer
				// catch before any data is read.
				mCount = jsonresponse.getInt("count");
				mTotalPages = jsonresponse.getInt("totalPages");
				mTotalRows = jsonresponse.getInt("totalRows");
				// update_time sits in its own try, so a missing value does not stop the page from
				// loading.
				try {
					String update_time = jsonresponse.getString("update_time");
					if(Content.DEBUG) Log.e("debug","update_time="+update_time);
					CustomSharedPreferences.saveSharedPreferences(getActivity(), "Preferences_UpdateTime", "KEY_UPDATETIME_HUODONG", update_time);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(statecode.equals("1")){
					JSONArray data = jsonresponse.getJSONArray("data");
					// pageid is 1 for a first load or after a filter change. The old rows are
					// dropped only when page 1 arrives, not when it is requested, so they stay on
					// screen in the meantime.
					if(pageid == 1){
						mHuoDongList.clear();
					}
					// pageid is advanced before the rows are read, so the page counts as loaded
					// even if some or all of its items fail to parse.
					pageid++;
					
					for(int i=0;i<data.length();i++){
						JSONObject tmp = (JSONObject)data.get(i);		
						// Each item has its own try: a missing field drops only that item, and the
						// rest of the page is still added.
						try {
							HuoDongInfo info = new HuoDongInfo();
							info.id = tmp.getInt("id");
							info.canJoin = tmp.getBoolean("canJoin");	
							info.event_cop = tmp.getString("event_cop");						
							info.uid = tmp.getInt("uid");
							info.title = tmp.getString("title");							
							info.explain = tmp.getString("explain");	
							info.contact = tmp.getString("contact");	
							info.sTime = tmp.getString("sTime");	
							info.isHot = tmp.getString("isHot");	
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
							info.isEvents = tmp.getString("isEvents");
							
							info.user_info = new User();
							JSONObject user_info = tmp.getJSONObject("user_info");						
							info.user_info.oauth_token = user_info.getString("uid");	
							info.user_info.mobile = user_info.getString("mobile");	
							info.user_info.uname = user_info.getString("uname");	
							info.user_info.email = user_info.getString("email");	
							info.user_info.sex = user_info.getString("sex");	
							info.user_info.location = user_info.getString("location");	
									
							mHuoDongList.add(info);
						} catch (Exception e) {				
							e.printStackTrace();
						}						
					}
				}
			} catch (Exception e) {	
				e.printStackTrace();
			}
		}
		// refresh is cleared here, so from now on pull-down and the filter popups may start a new
		// load.
		refresh = false;
		mCustomAdapter.notifyDataSetChanged();
		mPRList.onRefreshComplete();	
		
		if(statecode.equals("1")){
			// Collections.sort is stable, so events with the same isHot keep the order the server
			// sent them in.
			Collections.sort(mHuoDongList, new FragmentTab2.SortByHuoDong());
			// Resets the stored new-message value for events to 0, then asks MainFragmentTabs to
			// run refreshNewMsg.
			CustomSharedPreferences.saveSharedPreferences(getActivity(), "PREFERENCES_NEWMSG", "KEY_UPDATETIME_HUODONG", 0);
			Activity a = getActivity();
			if(a instanceof MainFragmentTabs)
			{
			    ((MainFragmentTabs)a).refreshNewMsg();
			} 
		}else{
			// Shows the server's message, or the default one when the answer could not be read.
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();		
		}
	}
	
	/**
	 * Wires the pull-to-refresh list to getData, shows the cover view briefly and opens a detail
	 * screen when a row is clicked.
	 */
	private void initView() {
		getSherlockActivity().getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bgltitlerbg));
		
		mPRList = (PullToRefreshListView) mRootView.findViewById(R.id.List);
		// BOTH turns on pull-down, which reloads from page 1, and pull-up, which loads the next
		// page.
		mPRList.setMode(PullToRefreshBase.Mode.BOTH);	
		mPRList.setEmptyView(EmptyView);
		mPRList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				if(Content.DEBUG) Log.e("debug","onPullDownToRefresh");	
				// While a request is in flight (the first page, started in onCreate), its answer
				// ends the pull.
				if(!refresh)
				{
					getData(true);
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				if(Content.DEBUG) Log.e("debug","onPullUpToRefresh");	
				// The next page is loaded only while pageid has not passed totalPages.
				if(mTotalPages>=pageid)
				{
					getData(false);	
				}else{
					// Otherwise the pull is ended 300 ms later through handler, with a toast
					// saying there is nothing more.
					handler.postDelayed(new Runnable(){
						public void run() {
							Toast.makeText(getActivity(), "没有内容了！",
									Toast.LENGTH_SHORT).show();				
							mCustomAdapter.notifyDataSetChanged();
							mPRList.onRefreshComplete();	
							}
						}, 300);
				}
			}
		});
		
		mcover = (RelativeLayout) mRootView.findViewById(R.id.cover);
		// The cover is shown over the list and hidden again after 300 ms.
		mcover.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if(mcover != null){
					mcover.setVisibility(View.GONE);
				}
			}
		}, 300);
				
		// The adapter goes on the inner ListView that PullToRefreshListView wraps.
		ListView actualListView = mPRList.getRefreshableView();	
		mCustomAdapter = new CustomAdapter(getActivity(), mHuoDongList);
		actualListView.setAdapter(mCustomAdapter);
		
		mPRList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The click is logged before the bounds check, so every tap is counted.
				MobclickAgent.onEvent(getActivity(), "ACTIONLIST");

				// arg3 is the row id, which CustomAdapter's getItemId makes equal to the index in
				// mHuoDongList. A header row of the ListView reports id -1, which this check
				// rejects.
				if(mHuoDongList!=null && mHuoDongList.size()>0 && arg3>=0 && arg3<mHuoDongList.size()){	
					String url = Content.WEBDETAIL_PRE2 + "&id=" + mHuoDongList.get((int)arg3).id+"&uid="+mHuoDongList.get((int)arg3).uid;
					// isEvents "1" marks a special event: its id, title, url and cover go into
					// MyApplication fields for HuoDongTemplateActivity instead of into intent
					// extras.
					if(!TextUtils.isEmpty(mHuoDongList.get((int)arg3).isEvents) && mHuoDongList.get((int)arg3).isEvents.equals("1")){
						MyApplication.getInstance().bigEventId = ""+mHuoDongList.get((int)arg3).id;
						MyApplication.getInstance().bigEventTitle = mHuoDongList.get((int)arg3).title;
						MyApplication.getInstance().bigEventUrl = url;
						MyApplication.getInstance().bigEventCover = mHuoDongList.get((int)arg3).cover;
						
						Intent i = new Intent(getActivity(),HuoDongTemplateActivity.class);
						startActivity(i);			
					}else{
						// For other events the id and event_cop are kept in dataMap for
						// refreshCollectEventCop; a logged-out user is recorded with event_cop
						// "0".
						if(MyApplication.getInstance().mUser.isLogin()){
							((MyApplication) getActivity().getApplication()).dataMap.put("data_map_collect_hd_id", ""+mHuoDongList.get((int)arg3).id);	
							((MyApplication) getActivity().getApplication()).dataMap.put("data_map_collect_hd_event_cop", mHuoDongList.get((int)arg3).event_cop);	
						}else{
							((MyApplication) getActivity().getApplication()).dataMap.put("data_map_collect_hd_id", ""+mHuoDongList.get((int)arg3).id);	
							((MyApplication) getActivity().getApplication()).dataMap.put("data_map_collect_hd_event_cop", "0");	
						}
				
						// time and num stay null unless both of their fields are present; for
						// example, joinCount "3" and limitCount "20" give "3/20".
						String time=null,num=null;
						if(!TextUtils.isEmpty(mHuoDongList.get((int)arg3).sTime) && !TextUtils.isEmpty(mHuoDongList.get((int)arg3).eTime)){
							time = TimeConvert.getStrTime(mHuoDongList.get((int)arg3).sTime,"MM/dd")+"~"+TimeConvert.getStrTime(mHuoDongList.get((int)arg3).eTime,"MM/dd");
						}
						if(!TextUtils.isEmpty(mHuoDongList.get((int)arg3).joinCount) && !TextUtils.isEmpty(mHuoDongList.get((int)arg3).limitCount)){
							num = mHuoDongList.get((int)arg3).joinCount+"/"+mHuoDongList.get((int)arg3).limitCount;
						}
						String mobile = mHuoDongList.get((int)arg3).user_info.mobile;
						Intent i = new Intent(getActivity(),WebDetailActivity.class);
						i.putExtra("action", "action_web_detail_huodong");
						i.putExtra("web_detail_huodong_phone", mobile);
						i.putExtra("title", mHuoDongList.get((int)arg3).title);
						i.putExtra("imageurl", mHuoDongList.get((int)arg3).cover);
						i.putExtra("id", ""+mHuoDongList.get((int)arg3).id);
						if(MyApplication.getInstance().mUser.isLogin()){
							i.putExtra("eventcop", mHuoDongList.get((int)arg3).event_cop);
						}else{
							i.putExtra("eventcop", "0");
						}
						i.putExtra("joinCount", mHuoDongList.get((int)arg3).joinCount);
						i.putExtra("canJoin", mHuoDongList.get((int)arg3).canJoin);
						i.putExtra("url", url);	
						i.putExtra("time", time);	
						i.putExtra("num", num);	
						// Request code 500 is the one onActivityResult checks for.
						startActivityForResult(i,500);
					}	
				}
			}});
	}
	
	 
	 class FilterItem{
	    	int id;
	    	String name;
	    }
	
	Orderdapter mOrderdapter;
	PopupWindow bottomPop;
	PopupWindow topPop;
	/**
	 * Shows the sort-order choices as a dropdown under v. They come from the "order" JSON array
	 * saved in Preferences_Filter, and nothing is shown when that array is empty. A parse error
	 * keeps the items read up to that point.
	 */
	public void onPopTitleSelect(View v){	
		final ArrayList<FilterItem> filterOrderList= new ArrayList<FilterItem>();
		String filterOrder = CustomSharedPreferences.getSharedPreferencesValue(getActivity(), "Preferences_Filter", "order");
		
		if(TextUtils.isEmpty(filterOrder)){
			return;
		}
		
		try {
			JSONArray orderay = new JSONArray(filterOrder);
			for(int i=0;i<orderay.length();i++){
				JSONObject temp = orderay.getJSONObject(i);
				FilterItem item = new FilterItem();
				item.id = temp.getInt("id");
				item.name = temp.getString("name");
				filterOrderList.add(item);
				if(Content.DEBUG) Log.e("debug","onPopTitleSelect item.name= "+item.name);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int sWidth = dm.widthPixels;
		if(Content.DEBUG) Log.e("debug","onPopTitleSelect sWidth= "+sWidth);
	
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.poptitleselect, null);
		
		ListView orderlist = (ListView)view.findViewById(R.id.filterlist) ;
		mOrderdapter = new Orderdapter(getActivity(), filterOrderList);	
		orderlist.setAdapter(mOrderdapter);
		mOrderdapter.notifyDataSetChanged();
		
		orderlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(Content.DEBUG) Log.e("debug","onItemClick position= "+position);
				int i = filterOrderList.get(position).id;
				// Tapping the current order clears it. With orderId 2, tapping id 2 gives -1, so
				// no order is sent, while tapping id 3 gives 3.
				if(orderId == i){
					orderId = -1;				
				}else{
					orderId = i;
				}
				// Orderdapter draws its check marks from orderId, so redrawing moves the mark.
				mOrderdapter.notifyDataSetChanged();	
				topPop.dismiss();
				
				// pageid=1 makes the next getData clear the list even when it is started with
				// first=false; nothing is reloaded while a request is still in flight.
				// setRefreshing() of the PullToRefresh library in use (2.1.1) only shows the
				// spinner and calls no refresh listener, so the reload is started here.
				if(!refresh)
				{
					pageid = 1;
					mPRList.setRefreshing();
					getData(false);
				}
				if(Content.DEBUG) Log.e("debug","onItemClick orderId= "+orderId);
			}			
			
		});
		
		topPop = new PopupWindow(view, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, false);
		topPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				getActivity().getWindow().getDecorView().setAlpha(1.0f);
			}
		});
		// The background together with outside-touchable lets a tap outside dismiss the popup; the
		// dismiss listener then undoes the dimming.
		topPop.setBackgroundDrawable(new BitmapDrawable());			
		topPop.setOutsideTouchable(true);
		topPop.setFocusable(true);
		topPop.showAsDropDown(v, 0,0);
		// Dims the whole window to half alpha while the popup is up.
		getActivity().getWindow().getDecorView().setAlpha(0.5f);	
	}
	
	/**
	 * Opens the destination/price/days filter popup with one wheel for each. It shows nothing if
	 * any of the three preference arrays is empty, and a parse error in one array leaves that
	 * wheel with the items read so far.
	 */
	public void refreshList(){
		final ArrayList<FilterItem> filterDestList= new ArrayList<FilterItem>();
		final ArrayList<FilterItem> filterPriceList= new ArrayList<FilterItem>();
		final ArrayList<FilterItem> filterDaysList= new ArrayList<FilterItem>();
		String filterDest = CustomSharedPreferences.getSharedPreferencesValue(getActivity(), "Preferences_Filter", "dest");
		String filterPrice = CustomSharedPreferences.getSharedPreferencesValue(getActivity(), "Preferences_Filter", "price");
		String filterDays = CustomSharedPreferences.getSharedPreferencesValue(getActivity(), "Preferences_Filter", "days");
		
		if(TextUtils.isEmpty(filterDest) || TextUtils.isEmpty(filterPrice) || TextUtils.isEmpty(filterDays)){
			return;
		}
		
		// Each wheel starts at the entry whose id equals the current filter id, or at 0 when none
		// does, as with -1.
		int destCurrentItem = 0,priceCurrentItem = 0,daysCurrentItem = 0;
		
		try {
			JSONArray destay = new JSONArray(filterDest);
			for(int i=0;i<destay.length();i++){
				JSONObject temp = destay.getJSONObject(i);
				FilterItem item = new FilterItem();
				item.id = temp.getInt("id");
				item.name = temp.getString("name");
				filterDestList.add(item);
				// For example, destId 5 found at array index 3 starts the destination wheel at 3.
				if(item.id == destId){
					destCurrentItem = i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			JSONArray daysay = new JSONArray(filterDays);
			for(int i=0;i<daysay.length();i++){
				JSONObject temp = daysay.getJSONObject(i);
				FilterItem item = new FilterItem();
				item.id = temp.getInt("id");
				item.name = temp.getString("name");
				filterDaysList.add(item);
				if(item.id == daysId){
					daysCurrentItem = i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			JSONArray priceay = new JSONArray(filterPrice);
			for(int i=0;i<priceay.length();i++){
				JSONObject temp = priceay.getJSONObject(i);
				FilterItem item = new FilterItem();
				item.id = temp.getInt("id");
				item.name = temp.getString("name");
				filterPriceList.add(item);
				if(item.id == priceId){
					priceCurrentItem = i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Wheel picks go only to the tmp ids, and the committed ids change only on OK. Closing the
		// popup any other way discards the picks, and the next opening starts again from the
		// committed values.
		tmpDestId = destId;
		tmpPriceId = priceId;
		tmpDaysId = daysId;
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.popselectitem, null);
	
		Button ok = (Button)view.findViewById(R.id.btn_filter_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				destId = tmpDestId;
				priceId = tmpPriceId;
				daysId = tmpDaysId;
				if(Content.DEBUG) Log.e("debug","onClick destId="+destId);
				if(Content.DEBUG) Log.e("debug","onClick priceId="+priceId);
				if(Content.DEBUG) Log.e("debug","onClick daysId="+daysId);
				// The popup is dismissed before reloading; during a load in flight the new filters
				// are kept but only take effect with the next request.
				bottomPop.dismiss();
				// As for the order popup: setRefreshing() starts no load, getData does.
				if(!refresh)
				{
					pageid = 1;
					mPRList.setRefreshing();
					getData(false);
				}
			}
		});
		
		AbstractWheel destpm = (AbstractWheel) view.findViewById(R.id.dest);
		FilterWheelAdapter destpmAdapter = new FilterWheelAdapter(getActivity(),filterDestList);
		destpm.setViewAdapter(destpmAdapter);
		destpm.setCurrentItem(destCurrentItem);
        // The listener is added after setCurrentItem, so placing the wheel does not touch
        // tmpDestId. With destId -1 the wheel shows entry 0, but OK keeps -1 unless the wheel is
        // turned.
        destpm.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue,
					int newValue) {
				tmpDestId = filterDestList.get(newValue).id;
				if(Content.DEBUG) Log.e("debug","OnWheelChangedListener tmpDestId="+tmpDestId);	
			}	
        });
		
        AbstractWheel pricepm = (AbstractWheel) view.findViewById(R.id.price);
		FilterWheelAdapter pricepmAdapter = new FilterWheelAdapter(getActivity(),filterPriceList);
		pricepm.setViewAdapter(pricepmAdapter);
		pricepm.setCurrentItem(priceCurrentItem);
        // As with the destination wheel, only a turn by the user changes tmpPriceId.
        pricepm.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue,
					int newValue) {
				tmpPriceId = filterPriceList.get(newValue).id;
				if(Content.DEBUG) Log.e("debug","OnWheelChangedListener tmpPriceId="+tmpPriceId);	
			}	
        });
        
        AbstractWheel dayspm = (AbstractWheel) view.findViewById(R.id.days);
		FilterWheelAdapter dayspmAdapter = new FilterWheelAdapter(getActivity(),filterDaysList);
		dayspm.setViewAdapter(dayspmAdapter);
		dayspm.setCurrentItem(daysCurrentItem);
        // As with the destination wheel, only a turn by the user changes tmpDaysId.
        dayspm.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue,
					int newValue) {
				tmpDaysId = filterDaysList.get(newValue).id;
				if(Content.DEBUG) Log.e("debug","OnWheelChangedListener tmpDaysId="+tmpDaysId);	
			}	
        });
        
        
        
        bottomPop = new PopupWindow(view, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, false);
        bottomPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				getActivity().getWindow().getDecorView().setAlpha(1.0f);
			}
		});
        bottomPop.setBackgroundDrawable(new BitmapDrawable());	
        bottomPop.setAnimationStyle(R.style.AnimationPopSelectItem);
        bottomPop.setOutsideTouchable(true);
        bottomPop.setFocusable(true);
        // Shown at the bottom of the window with its own animation style; dimming and restoring
        // work as for the order popup.
        bottomPop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        getActivity().getWindow().getDecorView().setAlpha(0.5f);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only answers from the detail screen (request 500) with RESULT_OK are handled, and action
		// 1 calls showTab3 on MainFragmentTabs.
		if(requestCode == 500 && resultCode == Activity.RESULT_OK) {	
			int action = data.getIntExtra("action", -1);
			if(action == 1){
				Activity a = getActivity();
				if(a instanceof MainFragmentTabs)
				{
				    ((MainFragmentTabs)a).showTab3();
				}				
			}		
		}
	}
	
	
	/**
	 * Draws each event row. Sizes come from the screen width, which is measured once in the
	 * constructor.
	 */
	private class CustomAdapter extends BaseAdapter {
		Context mContext;
		private ArrayList<HuoDongInfo> mListData;
		int screenWidth = 0;

		public CustomAdapter(Context context, ArrayList<HuoDongInfo> List) {
			mContext = context;
			mListData = List;
			
			DisplayMetrics dm = new DisplayMetrics();
	        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
	        screenWidth = dm.widthPixels;  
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
			final HuoDongInfo info = mListData.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.huodongitem,
						null);

				holder.container = (LinearLayout) convertView.findViewById(R.id.container);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.oteam = (TextView) convertView.findViewById(R.id.oteam);
				holder.status = (ImageView) convertView.findViewById(R.id.status);
				holder.cost = (TextView) convertView.findViewById(R.id.cost);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Row height is screenWidth/3.89, and the cover is 1.125 times as wide as it is high:
			// on a 1080 px screen, 277 px high and 311 px wide, with the container spanning the
			// full width.
			int imageh = (int)(screenWidth / 3.89);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth,imageh);
			holder.container.setLayoutParams(lp);
			
			FrameLayout.LayoutParams imagelp = new FrameLayout.LayoutParams((int)(1.125*imageh),imageh);
			holder.image.setLayoutParams(imagelp);
			holder.image.setScaleType(ImageView.ScaleType.CENTER);		
			// The status badge is square at 0.096875 of the screen width, which is 104 px on a
			// 1080 px screen.
			int statusSize = (int)(0.096875 * screenWidth);
			FrameLayout.LayoutParams statuslp = new FrameLayout.LayoutParams(statusSize,statusSize);
			holder.status.setLayoutParams(statuslp);
			
			// Every text is set, to "" when the value is empty, because convertView may be a
			// recycled row still showing another event.
			if(!TextUtils.isEmpty(info.sTime) && !TextUtils.isEmpty(info.eTime)){
				holder.time.setText(TimeConvert.getStrTime(info.sTime,"MM/dd")+"~"+TimeConvert.getStrTime(info.eTime,"MM/dd"));
			}else{
				holder.time.setText("");
			}
			
			// canJoin chooses between the two badge drawables.
			if(info.canJoin){
				holder.status.setBackgroundResource(R.drawable.icon_badger_1);
			}else{
				holder.status.setBackgroundResource(R.drawable.icon_badger_2);
			}
			
			if(!TextUtils.isEmpty(info.title)){
				holder.title.setText(info.title);
			}else{
				holder.title.setText("");
			}
			if(!TextUtils.isEmpty(info.user_info.uname)){
				holder.oteam.setText(info.user_info.uname);
			}else{
				holder.oteam.setText("");
			}
			if(!TextUtils.isEmpty(info.cost)){
				holder.cost.setText("￥"+info.cost);
			}else{
				holder.cost.setText("");
			}
			
			if (!TextUtils.isEmpty(info.cover)) {
				// Picasso is given the image size, so the cover is decoded at 311x277 on a 1080 px
				// screen instead of at full size, and cropped to it.
				Picasso.with(mContext).load(info.cover).resize(imagelp.width, imageh).centerCrop().into(holder.image);
			} else {
				// Cancels any Picasso load still headed for this recycled ImageView, so an old
				// cover cannot appear later, then clears the image.
				Picasso.with(mContext).cancelRequest(holder.image);
				holder.image.setImageDrawable(null);
			}
			
			return convertView;
		}

		public class ViewHolder {
			public 	LinearLayout container;
			public ImageView image; 		
			public TextView title,time,oteam,cost;
			public ImageView status;			
		}
	}
    
    /**
     * Supplies FilterItem names to a wheel, using the R.id.text view of wheel_text_centered for
     * each entry.
     */
    private class FilterWheelAdapter extends AbstractWheelTextAdapter {
        
    	private ArrayList<FilterItem> data;
        protected FilterWheelAdapter(Context context, ArrayList<FilterItem> data) {
            super(context, R.layout.wheel_text_centered, NO_RESOURCE);
            this.data = data;
            setItemTextResource(R.id.text);
        }
        
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
        	TextView texttv = (TextView) view.findViewById(R.id.text);
        	// Indexes out of range leave the view exactly as the superclass built it.
        	if(index >= 0 && index < data.size()){
        		texttv.setText(data.get(index).name);
        	}
            return view;
        }
        
        @Override
        public int getItemsCount() {
            return data.size();
        }
        
        @Override
        protected CharSequence getItemText(int index) {
            // Unlike getItem, this has no bounds check, so an out-of-range index throws.
            return data.get(index).name;
        }
    }
    
    /**
     * Rows of the order popup: each shows a name, plus a check mark for the item whose id equals
     * orderId.
     */
    private class Orderdapter extends BaseAdapter {
		Context mContext;
		private ArrayList<FilterItem> mListData;
		int screenWidth = 0;

		public Orderdapter(Context context, ArrayList<FilterItem> List) {
			mContext = context;
			mListData = List;
			
			DisplayMetrics dm = new DisplayMetrics();
	        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
	        screenWidth = dm.widthPixels;  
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			final FilterItem info = mListData.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.orderlistitem,
						null);
				
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.select = (ImageView) convertView.findViewById(R.id.select);	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(info.name);

			if(info.id == orderId){
				holder.select.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the mark's space in rows that are not selected.
				holder.select.setVisibility(View.INVISIBLE);
			}
		
			return convertView;
		}
		
		public class ViewHolder {
			public ImageView select; 		
			public TextView name;
					
		}
    }
    
    // Orders hot events (higher isHot) first
    public class SortByHuoDong implements Comparator {
		 
	    @Override
	    public int compare(Object o1, Object o2) {
	    	HuoDongInfo s1 = (HuoDongInfo) o1;

	    	HuoDongInfo s2 = (HuoDongInfo) o2;
	    	
	    	// result stays 0 when either isHot is null or not a number, so such a pair counts as
	    	// equal.
	    	int result=0;
	    	
        	try {
        		// Sorts descending: isHot "1" against "0" gives 0 - 1 = -1, so the first event
        		// comes first.
        		int i1 = Integer.valueOf(s1.isHot),i2 = Integer.valueOf(s2.isHot);	
	        	result = i2 - i1;			
			} catch (Exception e) {
			}
	    	
	        return result;
	    }
	}
}
