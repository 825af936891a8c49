/*
 * Shows the pictures of one feed in a swipeable pager, and lets the user pull past the ends to
 * step to the previous or next feed of the application's shared photo list. onCreate picks the
 * feed id from the intent, then getData requests that feed's picture detail, and parseJsonData
 * fills the shared PicDetail, rebuilds the SamplePagerAdapter over it and binds the avatar, share
 * and like buttons through initAction. The activity and its adapter read and write the same
 * PicDetail instance, so every reload replaces the pages in place. Tapping a photo toggles the top
 * and bottom overlays, and share results come back through the PlatformActionListener methods as
 * toasts.
 */
package cn.com.elrotor.android.outdoor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.PhotoListItem;
import cn.com.elrotor.android.outdoor.unit.PicDetail;
import cn.com.elrotor.android.outdoor.unit.PicInfo;
import cn.com.elrotor.android.outdoor.unit.SnsShare;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.com.elrotor.android.outdoor.widget.RoundTransformation;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshViewPager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;

/**
 * The activity is itself the share listener: it passes itself to SnsShare.share, and the three
 * callbacks at the end of the class report the outcome.
 */
public class PhotoShowActivity extends BaseActivity implements PlatformActionListener{
	
	/**
	 * Shared list from MyApplication; postion indexes into it when the screen was opened with
	 * action "photolist".
	 */
	ArrayList<PhotoListItem> mPhotoListData;
	
	ViewPager mViewPager;
	
	MyApplication myApp;


	private SamplePagerAdapter mPagerAdapter;

	private GestureDetector mGestureDetector;
	
	private Matrix mCurrentDisplayMatrix = null;
	private ImageView avatar;
	
	private TextView content;
	
	private PicDetail mPicDetail;
	
	private TextView uname;
	private Button share;
	private Button like;
	
	private LinearLayout bottomView ;
	
	private LinearLayout topView ;
	
	private ProgressDialog progressDialog;
	
	private Toast mCurrentToast;
	
	private static final String PRE_VIEW = "pre_view";
	private static final String NEXT_VIEW = "next_view";
	
	private TextView location;
	
	/**
	 * Feed id sent to the server; it keeps "1" when a "photolist" launch gives a pos outside the
	 * list.
	 */
	private String mSid = "1";
	/**
	 * Only the value "photolist" turns on pulling to neighbouring feeds and list-based captions;
	 * any other value means the feed came by its "sid" extra.
	 */
	private String action;
	
	private PullToRefreshViewPager mPullToRefreshViewPager ;
	
	/**
	 * Index of the current feed in mPhotoListData, moved by one on each pull in onPreOrNextPhotos.
	 */
	private int postion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoshow2);
		
		myApp = (MyApplication) this.getApplication(); 
		
		mPhotoListData = myApp.getPhotoListData(); 
		
		mPicDetail = new PicDetail();
		Intent i = getIntent();
		
		action = i.getStringExtra("action");
		
		if(!TextUtils.isEmpty(action) && action.equals("photolist")){
			postion = i.getIntExtra("pos", 0);
			// A pos at or past the list size, or a null list, leaves mSid at its default.
			if(null != mPhotoListData && mPhotoListData.size() >= 0 && postion < mPhotoListData.size()) {
				mSid = mPhotoListData.get(postion).feed_id;
			}
			
		} else {
			mSid = i.getStringExtra("sid");
		}
		
		progressDialog = new ProgressDialog(this);
		
		initData();
		
		initView();
		
		getData();
	}
	
	private void initData() {
	}

	private void initView() {
		mPullToRefreshViewPager =  (PullToRefreshViewPager)findViewById(R.id.view_pager);
		mPullToRefreshViewPager.setOnRefreshListener(new OnRefreshListener2<ViewPager>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ViewPager> refreshView) {
				if(Content.DEBUG)Log.e("debug", "onPullDownToRefresh ");
				onPreOrNextPhotos(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ViewPager> refreshView) {
				if(Content.DEBUG)Log.e("debug", "onPullUpToRefresh ");
				onPreOrNextPhotos(0);
			}
			
		});
		
		// Pulling both ways is only offered when there are neighbouring feeds in the list to step
		// to.
		if(!TextUtils.isEmpty(action) && action.equals("photolist")){
			mPullToRefreshViewPager.setMode(Mode.BOTH);
		} else {
			mPullToRefreshViewPager.setMode(Mode.DISABLED);
		}
		
		mViewPager = mPullToRefreshViewPager.getRefreshableView();
		
		avatar = (ImageView)findViewById(R.id.avatar);
		uname = (TextView)findViewById(R.id.uname);
		share = (Button)findViewById(R.id.share);
		like = (Button)findViewById(R.id.like);
		content = (TextView)findViewById(R.id.content);
		topView = (LinearLayout)findViewById(R.id.topview);
		bottomView = (LinearLayout)findViewById(R.id.bottomview);
		location =  (TextView)findViewById(R.id.location);
		topView.setVisibility(View.GONE);
		
		mPagerAdapter = new SamplePagerAdapter(this,mPicDetail);
		mViewPager.setAdapter(mPagerAdapter);
		
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageSelected(int pos) {
				// ViewPager positions start at 0, so page 0 is shown as number 1.
				setPhotoNumber(pos+1);
			}
		});
		
	}

	/**
	 * The overlays are hidden only when both are showing; otherwise both are brought back with the
	 * fade-in animation.
	 */
	private void showOrHideTopAndBottomView() {
		if(topView.isShown() && bottomView.isShown()){
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			topView.setAnimation(anim);
			bottomView.setAnimation(anim);
			topView.setVisibility(View.GONE);
			bottomView.setVisibility(View.GONE);
		} else {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			
			// The server can send the text "null" for a missing location, so it counts as empty
			// and the top bar stays hidden.
			if(TextUtils.isEmpty(mPicDetail.location)|| mPicDetail.location.equals("null")){
				topView.setVisibility(View.GONE);
			} else {
				topView.setAnimation(anim);
				topView.setVisibility(View.VISIBLE);
			}
			bottomView.setAnimation(anim);
			bottomView.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * hide() rather than dismiss(), because the same dialog is shown again for every feed switch;
	 * onDestroy dismisses it.
	 */
	private void hideProgressDialog() {
		if (null != progressDialog && progressDialog.isShowing())
			progressDialog.hide();
	}

	private void showProgressDialog(String content) {
		if (null != progressDialog) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(content);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	/**
	 * Builds the title from the 1-based page number and the feed's pic_num, e.g. page 3 of 5 gives
	 * "3/5".
	 */
	private void setPhotoNumber(int pos){
		setTitlerName_( String.format("%d/%d", pos,mPicDetail.pic_num));
	}
	
	/**
	 * The map carries the endpoint under "website" alongside the request parameters; the response
	 * string is handed to parseJsonData.
	 */
	private void getData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/index.php?app=api&mod=Pic&act=picDetail");
		map.put("feed_id", mSid);
		
		if(Content.DEBUG)Log.e("debug", "PhotoShowActivity website=" + map.get("website"));
		if(Content.DEBUG)Log.e("debug", "PhotoShowActivity feed_id=" + map.get("feed_id"));
		
		HttpAsyncTask httptask = new HttpAsyncTask(this);
		httptask.setShowProgress(false);
		httptask.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response);
			}
		});
		httptask.execute(new HashMap[] { map });
	}
	
	private void parseJsonData(String response) {
		
		if(Content.DEBUG)Log.e(getClass().getSimpleName(), "parseJsonData response=" + response);
		// These defaults stand when the response is empty or unparsable, so the error toast at the
		// end still has a message.
		String statecode = "0";
		String message = "未知错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");

				// status and info are read before data, so a response without data still reports
				// its status and info.
				JSONObject data = jsonresponse.getJSONObject("data");
				
				mPicDetail.title = data.getString("title");
				mPicDetail.uid = data.getString("uid");
				mPicDetail.uname = data.getString("uname");
				mPicDetail.feed_id = data.getString("feed_id");
				mPicDetail.avatar_middle = data.getString("avatar_middle");
				mPicDetail.avatar_small = data.getString("avatar_small");
				mPicDetail.digg_count = data.getString("digg_count");
				// getString throws on a missing key, so a missing location also leaves is_digg and
				// pic_num at their previous values; the inner catch keeps the picture list parsing
				// going.
				try {
					
					mPicDetail.location = data.getString("location");
					mPicDetail.is_digg = Integer.valueOf(data.getString("is_digg"));
					mPicDetail.pic_num = Integer.valueOf(data.getString("pic_num"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only a status of "1" replaces the picture list; otherwise the pages of the
				// previous load stay in mPicList.
				if (statecode.equals("1")) {
					mPicDetail.mPicList.clear();
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject tmp = (JSONObject) list.get(i);
						PicInfo item = new PicInfo();
						try {
							item.attach_id = tmp.getString("attach_id");
							item.attach_url = tmp.getString("attach_url");
							item.width = tmp.getString("width");
							item.height = tmp.getString("height");
							item.size = tmp.getString("size");
							item.attach_small = tmp.getString("attach_small");
							item.attach_middle = tmp.getString("attach_middle");
						} catch (Exception e) {
							e.printStackTrace();
						}

						// An item is added even if one of its keys was missing, with the fields
						// read before the failure set.
						mPicDetail.mPicList.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(Content.DEBUG)Log.e("debug", "mPicDetail.location=" + mPicDetail.location);
		
		hideProgressDialog();
		// The caption is indented by four spaces; a "null" title is treated like an empty one.
		if(!TextUtils.isEmpty(action) && action.equals("photolist") && postion >= 0 && postion <mPhotoListData.size() ){
			// The caption comes from the list entry at postion, not from the response; a feed
			// opened by its sid has none.
			if (!TextUtils.isEmpty(mPhotoListData.get(postion).title) && !mPhotoListData.get(postion).title.equals("null")){
				content.setText("    " + mPhotoListData.get(postion).title);
			} else {
				content.setText("");
			}
		} else {
			content.setText("");
		}
		
		if(TextUtils.isEmpty(mPicDetail.location)||mPicDetail.location.equals("null")){
			location.setText("");
			topView.setVisibility(View.GONE);
		} else {
			location.setText(mPicDetail.location);
			topView.setVisibility(View.VISIBLE);
		}
		
		// On success the title restarts at page 1 and the adapter and button bindings are rebuilt
		// for the new feed; on failure a toast shows the server's info text.
		if (statecode.equals("1")) {
			setPhotoNumber(1);
			
			// Removing the old child views and setting a fresh adapter makes the pager build new
			// pages from the refreshed mPicList instead of reusing pages of the previous feed.
			mViewPager.removeAllViews();
			
			mPagerAdapter = null;
			mPagerAdapter = new SamplePagerAdapter(this,mPicDetail);
			mViewPager.setAdapter(mPagerAdapter);
			mPagerAdapter.notifyDataSetChanged();
			initAction();
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		
		// Always ends the pull gesture, whether the load succeeded or not.
		mPullToRefreshViewPager.onRefreshComplete();
	}
	
	private void setCurrenItem(){
		if(!TextUtils.isEmpty(action) && action.equals("photolist")){
			if(null != mPhotoListData && mPhotoListData.size() >= 0 && postion < mPhotoListData.size() ){
				if(postion == 0 ){
					mViewPager.setCurrentItem(0);
				}
				else {
					mViewPager.setCurrentItem(1);
				}
			}
		}
	}
	
	/**
	 * pre is 1 for a pull down, which goes to the previous feed, and 0 for a pull up, which goes
	 * to the next one.
	 */
	private void onPreOrNextPhotos(int pre){
		
		if(Content.DEBUG)Log.e("debug", "onPreOrNextPhotos postion=" + postion);
		// At either end of the list there is nothing to load, so the pull is just released after
		// 300 ms, e.g. pulling down on feed 0 or pulling up on the last of 10 feeds at index 9.
		if( postion == 0 &&  pre == 1 ||  postion == mPhotoListData.size() - 1 &&  pre == 0){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPagerAdapter.notifyDataSetChanged();
					mPullToRefreshViewPager.onRefreshComplete();
				}
			}, 300);
		} else {
			if( pre == 1 ){
				postion--;
				showProgressDialog("载入上一组图片...");
			} else {
				postion++;
				showProgressDialog("载入下一组图片...");
			}
			// Avatar and user name are copied from the list entry first so they are at hand before
			// the response arrives; parseJsonData then overwrites them with the server's values.
			mSid = mPhotoListData.get(postion).feed_id;
			mPicDetail.avatar_middle = mPhotoListData.get(postion).avatar_middle;
			mPicDetail.uname = mPhotoListData.get(postion).user_name;
			getData();
		}
		
	}
	
	private void addPreAndNextView(){
		if(!TextUtils.isEmpty(action) && action.equals("photolist")){
			if(null != mPhotoListData && mPhotoListData.size() >= 0 && postion < mPhotoListData.size() ){
				
				if(postion == 0 ){
					PicInfo item = new PicInfo();
					item.attach_id = NEXT_VIEW;
					mPicDetail.mPicList.add(item);
				} else if(postion == mPhotoListData.size()-1){
					PicInfo item = new PicInfo();
					item.attach_id = PRE_VIEW;
					mPicDetail.mPicList.add(0, item);
				} else {
					 PicInfo pre = new PicInfo();
					 pre.attach_id = PRE_VIEW;
					 mPicDetail.mPicList.add(0, pre);
					 PicInfo next = new PicInfo();
					 next.attach_id = NEXT_VIEW;
					 mPicDetail.mPicList.add(next);
				}
			}
		}
	}

	private void initAction() {
		
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PhotoShowActivity.this, UserInfo2Activity.class);
				// Uses the uid of the feed loaded last, since this listener is reattached after
				// every successful load.
				i.putExtra("uid", mPicDetail.uid);
				startActivity(i);
			}
		});
		
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared link and image come from the page currently in view, looked up by the
				// pager's current item in mPicList.
				String appurl = "http://photos.example/index.php?app=api&mod=Share&act=wbshare&id=" + mPicDetail.feed_id + "&attachid=" +  mPicDetail.mPicList.get(mViewPager.getCurrentItem()).attach_id;
				
				SnsShare.share(PhotoShowActivity.this,PhotoShowActivity.this,"分享自#一起走吧#:", "一起走吧，邂逅最美风景", appurl, mPicDetail.mPicList.get(mViewPager.getCurrentItem()).attach_url);
			}
		});
		// Feeds the user already liked show the "on" button and ignore clicks; the like state is
		// kept locally on the user object.
		if (myApp.mUser.isLikesId(mPicDetail.feed_id)) {
			like.setBackgroundResource(R.drawable.btn_likes_on);
			like.setClickable(false);
		} else {
			like.setBackgroundResource(R.drawable.btn_likes_off);
			like.setClickable(true);
			like.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onLike(mPicDetail.feed_id);
				}
			});
		}
		
		
		if(!TextUtils.isEmpty(mPicDetail.uname)){
			uname.setText(mPicDetail.uname);
		}
		if(!TextUtils.isEmpty(mPicDetail.avatar_small)){
			Picasso.with(this).load(mPicDetail.avatar_small).transform(new RoundTransformation()).into(avatar);
		}
	}

	private void onLike(final String feed_id) {
		String mac = Content.getLocalMacAddressUUID(this);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/index.php?app=api&mod=Pic&act=like");
		map.put("feed_id", feed_id);
		map.put("mac", mac);
		
		if(Content.DEBUG)Log.e("debug", "onLike feed_id=" + feed_id);
		if(Content.DEBUG)Log.e("debug", "onLike uuid mac=" + mac);
		// The device id is always sent; the oauth token pair is added only for a logged-in user.
		if(myApp.mUser.isLogin()){
			map.put("oauth_token", myApp.mUser.oauth_token);
			map.put("oauth_token_secret", myApp.mUser.oauth_token_secret);
		}
		HttpAsyncTask httptask = new HttpAsyncTask(this);
		httptask.setShowProgress(true);
		httptask.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				parseOnLikeData(response);
			}

		});
		httptask.execute(new HashMap[] { map });
	}

	private void parseOnLikeData(String response) {
		Log.e("debug", "parseOnLikeData response=" + response);
		Log.e(getClass().getSimpleName(), "parseOnLikeData response=" + response);
		String statecode = "0";
		String message = "未知错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The like is saved locally, and a no-op listener replaces the request listener. The
		// dataMap flag and the liked feed_id are set so other screens can see which feed was liked.
		if (statecode.equals("1")) {
			myApp.mUser.savaLikesId(this, mPicDetail.feed_id);
			like.setBackgroundResource(R.drawable.btn_likes_on);
			like.setClickable(false);
			like.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 已赞
				}
			});
			myApp.dataMap.put("data_map_collect_photo_like_id", mPicDetail.feed_id);
			myApp.dataMap.put("data_map_collect_photo_like", "true");
		}
		// The toast appears on success and failure alike, with the server's info text or the
		// default message.
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds one page per entry of the shared PicDetail list; getCount reads the list live, so the
	 * list must not change without notifyDataSetChanged or a new adapter.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		Context mContext;
		
		PicDetail mPicDetail;

		public SamplePagerAdapter(Context context, PicDetail detail) {
			mContext = context;
			mPicDetail = detail;
		}

		@Override
		public int getCount() {
			return mPicDetail.mPicList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {

			PicInfo info = mPicDetail.mPicList.get(position);
			View view = null;
			if(Content.DEBUG)Log.e("debug", "instantiateItem ");
			// Entries marked with the pre or next ids get an empty ImageView instead of a photo
			// page.
			if( info.attach_id.equals(PRE_VIEW) || info.attach_id.equals(NEXT_VIEW)){
				view = new ImageView(mContext);
			} else {
				view = LayoutInflater.from(mContext).inflate(R.layout.photopic, null);
				ImageView mImageView = (ImageView)view.findViewById(R.id.iv_photo);
				PhotoViewAttacher mAttacher = new PhotoViewAttacher(mImageView);
				mAttacher.setOnPhotoTapListener(new PhotoTapListener());
				final RelativeLayout loadingview = (RelativeLayout)view.findViewById(R.id.loadingview);
				
				if(Content.DEBUG)Log.e("debug", "instantiateItem info.pic=" + info.attach_url);
				// A missing or non-numeric size counts as 0, which picks the full-size URL.
				int size = 0;
				try {
					size = Integer.valueOf(info.size);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String attachurl;
				// Pictures of 130 KB or more, i.e. a size of 133120 bytes or more, load the
				// middle-size image; smaller ones load the original, e.g. 200000 gives
				// attach_middle and 50000 gives attach_url.
				if( size >= 130 * 1024){
					attachurl = info.attach_middle;
				} else {
					attachurl = info.attach_url;
				}
				if(!TextUtils.isEmpty(attachurl)){
					loadingview.setVisibility(View.VISIBLE);
					// The key "showphoto" names the compressImage transformation so Picasso can
					// tell the transformed result apart in its cache.
					Picasso.with(mContext).load(attachurl).transform(new Transformation() {
					    @Override public Bitmap transform(Bitmap source) {
							return compressImage(source);
					    }
					    @Override public String key() {
					        return "showphoto";
					    }
					    }).into(mImageView,new Callback(){
					        @Override public void onSuccess() {
					        	// The loading view is only touched while the activity is not
					        	// finishing, since the callback can arrive after the screen is
					        	// closing.
					        	if(!((Activity)mContext).isFinishing()){
							 		loadingview.setVisibility(View.GONE);
							 	}
					        }

					        @Override public void onError() {
					        	if(!((Activity)mContext).isFinishing()){
									loadingview.setVisibility(View.GONE);
								}
					        }
					    });
				}
			}
			// The page fills the pager and the view itself is returned as the page key, which
			// isViewFromObject relies on.
			container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	
	private void testshare(){
	}
	
	private void showToast(CharSequence text) {
		if (mCurrentToast != null) {
			mCurrentToast.cancel();
			}
		mCurrentToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		mCurrentToast.show();
		}
	
	private class MatrixChangeListener implements OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {

		}

	}

	private class PhotoTapListener implements OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			if(Content.DEBUG)Log.e("debug", "onPhotoTap x=" + x +";y=" + y);
			showOrHideTopAndBottomView();
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Re-encodes the bitmap as JPEG, lowering quality in steps of 10 until the encoded size is 150
	 * KB or less, then decodes the bytes back into a new bitmap.
	 */
	private Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// Integer division means the loop stops once the bytes fall below 151 KB, e.g. 153600
		// bytes gives 150 and stops, while 160000 gives 156 and compresses again.
		while ( baos.toByteArray().length / 1024>150) {	//循环判断压缩后图片是否大于150kb,大于继续压缩		
			baos.reset();//重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;//每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
		
		// The source is recycled because a new bitmap is returned, as Picasso expects of a
		// transformation that replaces its input.
		image.recycle();
		return bitmap ;
 }

	@Override
	public void onCancel(Platform arg0, int arg1) {
		if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onCancel Platform.name=" + arg0.getName());
    	if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onCancel arg1=" + arg1);
    	// Each share callback sends its text through shareHandler with what set to -1 for error, 0
    	// for cancel and 1 for success, so the toast is made by the handler rather than in the
    	// callback.
    	Message msg = new Message();
    	msg.obj = "取消" + Content.getPlatformChineseName(arg0.getName()) + "分享！";
    	msg.what = 0;
    	shareHandler.sendMessage(msg);
		
	}

	@Override
	public void onComplete(Platform arg0, int arg1,
			HashMap<String, Object> arg2) {
		if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onComplete Platform.name=" + arg0.getName());
    	if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onComplete arg1=" + arg1);
    	Message msg = new Message();
    	msg.obj =  Content.getPlatformChineseName(arg0.getName()) + "分享成功！";
    	msg.what = 1;
    	shareHandler.sendMessage(msg);
		
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onError Platform.name=" + arg0.getName());
    	if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onError arg1=" + arg1);
    	Message msg = new Message();
    	msg.obj =  Content.getPlatformChineseName(arg0.getName()) + "分享失败：" +arg2.getMessage();
    	msg.what = -1;
    	shareHandler.sendMessage(msg);
    	arg2.printStackTrace();
	}
	
	/**
	 * Created with the activity, so it is bound to the looper of the thread that built the
	 * activity.
	 */
	private Handler shareHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String str = "";
			switch (msg.what) {
							case -1:
								str = (String)msg.obj;
								break;
							case 0:
								str = (String)msg.obj;
								break;
							case 1:
								str = (String)msg.obj;
								break;
			default:
				break;
			}
			// Every case carries its text in msg.obj; an unknown what shows an empty toast.
			Toast.makeText(PhotoShowActivity.this, str, Toast.LENGTH_SHORT).show();
		};
	};
	
}
