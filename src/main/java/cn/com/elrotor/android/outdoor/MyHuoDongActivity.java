/*
 * Shows the signed-in user's joined activities in a pull-to-refresh list, loaded page by page from
 * the server's personal-event API with the user's OAuth token pair. getData builds each request
 * and hands the JSON reply to parseJsonData, which fills mHuoDongList, the same list instance the
 * inner adapter draws from; pageid records which page to ask for next. Tapping a row publishes its
 * id through the application's dataMap and opens either a template screen or a web detail screen,
 * and onResume reloads from page 1 after such a visit. Row buttons can cancel a signup or a
 * collect; on success the row is dropped locally and a stored signup flag is set to "0".
 */
package cn.com.elrotor.android.outdoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.HuoDongInfo;
import cn.com.elrotor.android.outdoor.unit.TimeConvert;
import cn.com.elrotor.android.outdoor.unit.User;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHuoDongActivity extends BaseActivity {
	private PullToRefreshListView mPRList;
	private View EmptyView;
	private MyApplication mApp;
	/**
	 * Next page to request. A value of 1 marks a fresh load, whose reply replaces the rows instead
	 * of appending.
	 */
	private int pageid = 1;
	private CustomAdapter mCustomAdapter;
	/**
	 * Shared by reference with CustomAdapter, so every change here must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	private ArrayList<HuoDongInfo> mHuoDongList = new ArrayList<HuoDongInfo>();

	/**
	 * mCount, mTotalPages and mTotalRows are overwritten by every reply; only mTotalPages is read,
	 * to decide whether a pull-up sends a request.
	 */
	private int mCount;
	private int mTotalPages;
	private int mTotalRows;

	/**
	 * Set when a row is opened and consumed in onResume to trigger a reload on return.
	 */
	private boolean toShow = false;
	/**
	 * Created on the UI thread, so the delayed runnable in the pull-up handler can touch views.
	 */
	private Handler handler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.huodonglist);
		mApp = (MyApplication) getApplication();
		// Both selection keys are reset to empty before any row is picked, so other screens
		// reading dataMap see no stale selection.
		mApp.dataMap.put("data_map_collect_hd_id", "");
		mApp.dataMap.put("data_map_collect_hd_event_cop", "");
		setTitlerName_("我的活动");
		initView();
		toShow = false;
		// First load, starting at page 1.
		getData(true);
	}

	private void getData(boolean first) {
		if (first) {
			// parseJsonData replaces the rows with page 1 once it has arrived, and otherwise
			// appends.
			pageid = 1;
		}

		HashMap<String, String> map = new HashMap<String, String>();

		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=Event&act=personal");
		// The request asks for the current page; once it has loaded, pageid points at the next
		// one. After loading page 1, pageid is 2.
		map.put("page", "" + pageid);
		map.put("action", "join");
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData website=" + map.get("website"));
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData page=" + map.get("page"));
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData action=join");
		HttpAsyncTask task = new HttpAsyncTask(MyHuoDongActivity.this);
		// List loads rely on the pull indicator; the cancel requests below pass true instead.
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String response) {
				// Receives the raw reply string, which may be empty; parseJsonData handles that
				// case.
				parseJsonData(response);
			}
		});
		task.execute(map);
	}

	/**
	 * statecode and message start as failure defaults, so an empty reply or one that fails to
	 * parse ends in the toast branch with the default message.
	 */
	private void parseJsonData(String response) {
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "parseJsonData response=" + response);

		String statecode = "0";
		String message = "未知错误！";

		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);

				statecode = jsonresponse.getString("statecode");
				message = jsonresponse.getString("message");

				// These keys are read before statecode is checked, so a reply lacking any of them
				// throws into the outer catch before rows are added.
				mCount = jsonresponse.getInt("count");
				mTotalPages = jsonresponse.getInt("totalPages");
				mTotalRows = jsonresponse.getInt("totalRows");

				if (statecode.equals("1")) {
					JSONArray data = jsonresponse.getJSONArray("data");
					// Clearing happens only once page 1 has arrived, so the old rows stay visible
					// while a pull-down is in flight.
					if (pageid == 1) {
						mHuoDongList.clear();
					}
					// pageid advances once per successful reply, before the rows are parsed. If
					// row 4 of page 2 throws, rows 1 to 3 stay in the list and pageid is already
					// 3.
					pageid++;
					for (int i = 0; i < data.length(); i++) {
						JSONObject tmp = (JSONObject) data.get(i);
						HuoDongInfo info = new HuoDongInfo();
						info.id = tmp.getInt("id");
						info.uid = tmp.getInt("uid");
						info.canJoin = tmp.getBoolean("canJoin");
						info.title = tmp.getString("title");						
						info.explain = tmp.getString("explain");
						info.contact = tmp.getString("contact");
						info.sTime = tmp.getString("sTime");
						info.eTime = tmp.getString("eTime");
						info.address = tmp.getString("address");
						info.deadline = tmp.getString("deadline");
						info.joinCount = tmp.getString("joinCount");
						info.jointime = tmp.getString("jointime");
						info.attentionCount = tmp.getString("attentionCount");
						info.signupCount = tmp.getString("signupCount");
						info.limitCount = tmp.getString("limitCount");
						info.commentCount = tmp.getString("commentCount");
						info.cost = tmp.getString("cost");
						info.costExplain = tmp.getString("costExplain");
						info.cover = tmp.getString("cover");
						info.isEvents = tmp.getString("isEvents");
						// Optional fields: the first missing one skips the rest of this block and
						// leaves them unset, but the row is still added.
						try {
							info.event_cop = tmp.getString("event_cop");
							info.hasMember = tmp.getString("hasMember");
							info.pay_status = tmp.getString("pay_status");

							JSONObject opts = tmp.getJSONObject("opts");
							info.opts_allow = opts.getString("allow");
							info.opts_friend = opts.getString("friend");

						} catch (Exception e) {
							e.printStackTrace();
						}
						info.user_info = new User();
						// user_info is required; if it is missing, the exception leaves the loop
						// and the remaining rows of this page are dropped.
						JSONObject user_info = tmp.getJSONObject("user_info");
						// The publisher's uid is stored in the oauth_token field of the row's
						// User.
						info.user_info.oauth_token = user_info.getString("uid");
						info.user_info.mobile = user_info.getString("mobile");
						info.user_info.uname = user_info.getString("uname");
						info.user_info.email = user_info.getString("email");
						info.user_info.sex = user_info.getString("sex");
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
		// Runs for every reply, failures included, so the pull indicator always stops.
		mCustomAdapter.notifyDataSetChanged();
		mPRList.onRefreshComplete();
		if (statecode.equals("1")) {
			// Sorts the whole accumulated list, so rows from later pages are merged into one order
			// by jointime instead of being kept as page blocks.
			Collections.sort(mHuoDongList, new SortByHuoDong());
			// On success, the stored update-time value for this list is reset to 0 under the named
			// preferences file.
			CustomSharedPreferences.saveSharedPreferences(MyHuoDongActivity.this, "PREFERENCES_NEWMSG",
					"KEY_UPDATETIME_MYHUODONG", 0);
		} else {
			Toast.makeText(MyHuoDongActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		// The empty-view image is 80% of the screen width with a 2.85:1 ratio. For example, a
		// 1080-pixel-wide screen gives w 864 and h (int)(864 / 2.85) = 303.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		EmptyView = LayoutInflater.from(this).inflate(R.layout.emptyview, null);
		ImageView emptyimage = (ImageView) EmptyView.findViewById(R.id.emptyimage);

		int w = (int) (screenWidth * 0.8);
		int h = (int) (w / 2.85);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		emptyimage.setLayoutParams(lp);
		emptyimage.setBackgroundResource(R.drawable.myhdmptyimage);

		mPRList = (PullToRefreshListView) findViewById(R.id.List);
		// BOTH enables pull-down (reload from page 1) and pull-up (next page), which are handled
		// separately below.
		mPRList.setMode(Mode.BOTH);
		mPRList.setEmptyView(EmptyView);
		mPRList.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (Content.DEBUG)
					Log.e("debug", "onPullDownToRefresh");
				getData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (Content.DEBUG)
					Log.e("debug", "onPullUpToRefresh");

				// pageid is always one past the last page loaded. With totalPages 3, pulls load
				// pages 2 and 3; after that pageid is 4, so no request is sent.
				if (mTotalPages >= pageid) {
					getData(false);
				} else {
					// No more pages: finish the refresh animation after a short delay
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MyHuoDongActivity.this, "没有内容了！", Toast.LENGTH_SHORT).show();
							mCustomAdapter.notifyDataSetChanged();
							mPRList.onRefreshComplete();
						}
					}, 300);
				}
			}
		});

		// The adapter goes on the inner ListView, not on the pull-to-refresh wrapper.
		ListView actualListView = mPRList.getRefreshableView();

		mCustomAdapter = new CustomAdapter(MyHuoDongActivity.this, mHuoDongList);

		actualListView.setAdapter(mCustomAdapter);

		mPRList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				if (mHuoDongList == null || mHuoDongList.size() <= 0)
					return;

				// getItemId returns the position, so rowId is an index into mHuoDongList even when
				// header rows shift the position argument. Header rows report a negative id and
				// are skipped by this check.
				if (rowId < 0 || rowId >= mHuoDongList.size())
					return;

				// Marks that onResume should reload, since the opened screen may change this row's
				// state.
				toShow = true;
				mApp.dataMap.put("data_map_collect_hd_id", mHuoDongList.get((int) rowId).id + "");
				mApp.dataMap.put("data_map_collect_hd_event_cop", mHuoDongList.get((int) rowId).event_cop);

				// time and num stay null when either source field is empty and are passed that way
				// as extras. For example, joinCount "5" and limitCount "20" give num "5/20".
				String time = null;
				String num = null;
				if (!TextUtils.isEmpty(mHuoDongList.get((int) rowId).sTime) && !TextUtils.isEmpty(mHuoDongList.get((int) rowId).eTime)) {
					time = TimeConvert.getStrTime(mHuoDongList.get((int) rowId).sTime, "MM/dd") + "~"
							+ TimeConvert.getStrTime(mHuoDongList.get((int) rowId).eTime, "MM/dd");
				}
				if (!TextUtils.isEmpty(mHuoDongList.get((int) rowId).joinCount) && !TextUtils.isEmpty(mHuoDongList.get((int) rowId).limitCount)) {
					num = mHuoDongList.get((int) rowId).joinCount + "/" + mHuoDongList.get((int) rowId).limitCount;
				}
				String url = Content.WEBDETAIL_PRE2 + "&id=" + mHuoDongList.get((int) rowId).id + "&uid=" + mHuoDongList.get((int) rowId).uid;
				// Rows with isEvents "1" go to the template screen, which receives its data
				// through the application singleton fields instead of intent extras.
				if (!TextUtils.isEmpty(mHuoDongList.get((int) rowId).isEvents) && mHuoDongList.get((int) rowId).isEvents.equals("1")) {
					MyApplication.getInstance().bigEventId = mHuoDongList.get((int) rowId).id + "";
					MyApplication.getInstance().bigEventTitle = mHuoDongList.get((int) rowId).title;
					MyApplication.getInstance().bigEventUrl = url;
					MyApplication.getInstance().bigEventCover = mHuoDongList.get((int) rowId).cover;
					Intent i = new Intent(MyHuoDongActivity.this, HuoDongTemplateActivity.class);
					startActivity(i);
				} else {
					Intent i = new Intent(MyHuoDongActivity.this, WebDetailActivity.class);
					String mobile = mHuoDongList.get((int) rowId).user_info.mobile;
					i.putExtra("action", "action_web_detail_huodong");
					i.putExtra("web_detail_huodong_phone", mobile);
					i.putExtra("id", mHuoDongList.get((int) rowId).id + "");
					i.putExtra("eventcop", mHuoDongList.get((int) rowId).event_cop);
					i.putExtra("canJoin", mHuoDongList.get((int) rowId).canJoin);
					i.putExtra("title", mHuoDongList.get((int) rowId).title);
					i.putExtra("url", url);
					i.putExtra("time", time);
					i.putExtra("num", num);
					startActivity(i);

				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The id is captured as final so the reply callback knows which row to remove.
	 */
	private void cancelAction(final int id) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=Event&act=doDelAction");
		map.put("id", "" + id);
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		Log.e(getClass().getSimpleName(), "getData website=" + map.get("website"));
		Log.e(getClass().getSimpleName(), "getData id=" + map.get("id"));
		HttpAsyncTask task = new HttpAsyncTask(MyHuoDongActivity.this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String response) {
				parseCancelActionJsonData(response, id);
			}
		});
		task.execute(map);
	}

	/**
	 * Reads the same statecode and message keys as the list reply. Success clears the stored
	 * signup flag and then removes the row locally, with no reload.
	 */
	private void parseCancelActionJsonData(String response, final int id) {
		Log.e(getClass().getSimpleName(), "parseJsonData response=" + response);

		String statecode = "0";
		String message = "未知错误！";

		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);

				statecode = jsonresponse.getString("statecode");
				message = jsonresponse.getString("message");
				if (statecode.equals("1")) {

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (statecode.equals("1")) {
			delActionSignUpInfo(id);
			delActionInList(id);
			mCustomAdapter.notifyDataSetChanged();
			mPRList.onRefreshComplete();
		} else {
			Toast.makeText(MyHuoDongActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes only the first row with a matching id. The break is required because continuing a
	 * for-each after remove would throw ConcurrentModificationException.
	 */
	private void delActionInList(int id) {
		for (HuoDongInfo iterable_element : mHuoDongList) {
			if (iterable_element.id == id) {
				mHuoDongList.remove(iterable_element);
				break;
			}
		}
	}

	/**
	 * The key combines the current user's mobile with the activity id, e.g. id 42 gives a key
	 * ending in "_42"; writing "0" marks that signup as gone.
	 */
	private void delActionSignUpInfo(int id) {
		String sigup_key = mApp.mUser.mobile + "_" + id;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(sigup_key, "0");
		CustomSharedPreferences.saveSharedPreferences(MyHuoDongActivity.this, "Preferences_signup", map);
	}

	/**
	 * Uses a different endpoint from cancelAction, and its reply uses the keys status and info
	 * instead of statecode and message.
	 */
	private void OnCancelCollectAction(final int id) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/index.php?app=api&mod=event&act=delattention");
		map.put("id", "" + id);
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		HttpAsyncTask task = new HttpAsyncTask(MyHuoDongActivity.this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String response) {
				parseCancelCollectJsonData(response, id);
			}
		});
		task.execute(map);
	}

	/**
	 * A toast is shown on every outcome, success included, with the server's info text or the
	 * default message.
	 */
	private void parseCancelCollectJsonData(String response, final int id) {
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "parseJsonData response=" + response);

		String message = "未知错误！";

		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				String statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");

				if (statecode.equals("1")) {
					delActionSignUpInfo(id);
					delActionInList(id);
					mCustomAdapter.notifyDataSetChanged();
					mPRList.onRefreshComplete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Toast.makeText(MyHuoDongActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Holds the activity's own mHuoDongList instance rather than a copy, so rows loaded or removed
	 * by the activity appear after notifyDataSetChanged.
	 */
	private class CustomAdapter extends BaseAdapter {
		Context mContext;
		private ArrayList<HuoDongInfo> mListData;

		public CustomAdapter(Context context, ArrayList<HuoDongInfo> List) {
			mContext = context;
			mListData = List;
		}

		public int getCount() {
			return mListData.size();
		}

		public Object getItem(int position) {
			return mListData.get(position);
		}

		/**
		 * Returning the position as the id is what the item click handler relies on to index
		 * mHuoDongList.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled row views through the ViewHolder tag, so each text field and the
		 * visibility of both buttons are set again for every row to clear what the previous row
		 * left.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final HuoDongInfo info = mListData.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.myhongdongitem, null);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.dest = (TextView) convertView.findViewById(R.id.dest);
				holder.oteam = (TextView) convertView.findViewById(R.id.oteam);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.pay = (TextView) convertView.findViewById(R.id.pay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (!TextUtils.isEmpty(info.sTime) && !TextUtils.isEmpty(info.eTime)) {
				holder.time.setText(TimeConvert.getStrTime(info.sTime, "MM/dd") + "~" + TimeConvert.getStrTime(info.eTime, "MM/dd"));
			} else {
				holder.time.setText("");
			}
			if (!TextUtils.isEmpty(info.joinCount) && !TextUtils.isEmpty(info.limitCount)) {
				holder.count.setText(info.joinCount + "/" + info.limitCount);
			} else {
				holder.count.setText("");
			}

			if (!TextUtils.isEmpty(info.title)) {
				holder.info.setText(info.title);
			} else {
				holder.info.setText("");
			}

			// The buttons depend on isEvents, event_cop and pay_status. With isEvents "1",
			// event_cop "1" offers cancel-collect, and event_cop "2" with pay_status "0" offers
			// pay and cancel. Any other pay_status shows as registered. A recycled row's old
			// listener is dropped first, so only the branches that offer an action have one.
			holder.pay.setOnClickListener(null);
			if (!TextUtils.isEmpty(info.isEvents) && info.isEvents.equals("1")) {
				if (!TextUtils.isEmpty(info.event_cop) && info.event_cop.equals("1")) {
					// Collected events (event_cop "1") show only the cancel-collect button,
					// whether or not isEvents is "1".
					holder.status.setVisibility(View.GONE);
					holder.pay.setText("取消收藏");
					holder.pay.setVisibility(View.VISIBLE);
					holder.pay.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							OnCancelCollectAction(info.id);
						}
					});

				} else if (!TextUtils.isEmpty(info.event_cop) && info.event_cop.equals("2") && !TextUtils.isEmpty(info.pay_status)) {
					if (info.pay_status.equals("0")) {
						holder.status.setText("取消");
						holder.status.setVisibility(View.VISIBLE);
						holder.pay.setVisibility(View.VISIBLE);
						holder.pay.setText("支付");
						holder.pay.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The pay screen gets the event id through the application
								// singleton, not through an extra.
								MyApplication.getInstance().bigEventId = info.id + "";
								Intent i = new Intent(mContext, SignUpActivity.class);
								i.putExtra("action", "pay");
								mContext.startActivity(i);
							}
						});
						holder.status.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								cancelAction(info.id);
							}
						});
					} else {
						holder.status.setVisibility(View.GONE);
						holder.pay.setText("已报名");
						holder.pay.setVisibility(View.VISIBLE);
					}

				}
			} else {
				if (!TextUtils.isEmpty(info.event_cop) && info.event_cop.equals("1")) {
					holder.status.setVisibility(View.GONE);
					holder.pay.setText("取消收藏");
					holder.pay.setVisibility(View.VISIBLE);
					holder.pay.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							OnCancelCollectAction(info.id);
						}
					});

				} else if (!TextUtils.isEmpty(info.event_cop) && info.event_cop.equals("2")) {

					// Outside template events, event_cop "2" and "3" show status labels with no
					// click action.
					holder.status.setVisibility(View.GONE);
					holder.pay.setText("已参与");
					holder.pay.setVisibility(View.VISIBLE);
				} else if (!TextUtils.isEmpty(info.event_cop) && info.event_cop.equals("3")) {
					holder.status.setVisibility(View.GONE);
					holder.pay.setText("审核中");
					holder.pay.setVisibility(View.VISIBLE);
				} else {
					holder.status.setVisibility(View.GONE);
					holder.pay.setVisibility(View.GONE);
				}
			}

			if (!TextUtils.isEmpty(info.address)) {
				holder.dest.setText(info.address);
			} else {
				holder.dest.setText("");
			}
			// user_info is never null here, because parseJsonData creates it before reading it and
			// adds no row without it.
			if (!TextUtils.isEmpty(info.user_info.uname)) {
				holder.oteam.setText(info.user_info.uname);
			} else {
				holder.oteam.setText("");
			}
			return convertView;
		}

		/**
		 * Caches the row's view lookups so findViewById runs only when a row view is first
		 * inflated.
		 */
		public class ViewHolder {
			public TextView info;
			public TextView time;
			public TextView count;
			public TextView status;
			public TextView oteam;
			public TextView pay;
			public TextView dest;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only after a row was opened from this list, not on every resume.
		if (toShow == true) {
			toShow = false;
			// setRefreshing() of the PullToRefresh library only shows the indicator; getData loads.
			mPRList.setRefreshing();
			getData(true);
		}
	}

	// Orders by join time, most recent first
	public class SortByHuoDong implements Comparator {

		/**
		 * Parses jointime as an int and returns i2 - i1. For jointime "200" against "100", the
		 * result is -100, so the 200 row comes first. If either value fails to parse, the rows
		 * compare as equal.
		 */
		public int compare(Object o1, Object o2) {
			HuoDongInfo s1 = (HuoDongInfo) o1;
			HuoDongInfo s2 = (HuoDongInfo) o2;

			int result = 0;
			try {
				int i1 = Integer.valueOf(s1.jointime);

				int i2 = Integer.valueOf(s2.jointime);

				result = i2 - i1;

			} catch (Exception e) {

			}
			return result;
		}

	}

}
