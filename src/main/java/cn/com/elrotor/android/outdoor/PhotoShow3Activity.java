/*
 * Loads one feed's pictures from the server and shows them in a swipeable gallery with the
 * author's avatar and name, a share button and a like button. onCreate picks the feed id, either
 * from a list position or from a "sid" extra, builds the views, and then requests the feed detail.
 * parseJsonData fills the single mPicDetail that the gallery adapter also reads, refreshes the
 * gallery and page counter, and then binds the actions. Like requests and share results come back
 * through callbacks and end in a toast.
 */
package cn.com.elrotor.android.outdoor;

import android.app.Activity;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.PhotoListItem;
import cn.com.elrotor.android.outdoor.unit.PicDetail;
import cn.com.elrotor.android.outdoor.unit.PicInfo;
import cn.com.elrotor.android.outdoor.unit.SnsShare;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MulitPointTouchGallery;
import cn.com.elrotor.android.outdoor.widget.MulitPointTouchImageView;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.com.elrotor.android.outdoor.widget.RoundTransformation;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoShow3Activity extends BaseActivity implements PlatformActionListener {

	/**
	 * Marker values stored in attach_id of placeholder PicInfo entries that carry no picture;
	 * SamplePagerAdapter checks for them and loads no image.
	 */
	private static final String NEXT_VIEW = "next_view";
	private static final String PRE_VIEW = "pre_view";
	ArrayList<PhotoListItem> mPhotoListData;
	private PhotosGalleryAdapter mGalleryAdapter;
	MulitPointTouchGallery mGallery;
	MyApplication myApp;
	private PicDetail mPicDetail;
	private RelativeLayout pageview;
	private Matrix mCurrentDisplayMatrix = null;
	/**
	 * Feed id sent as feed_id in the detail request; it keeps its default when the list position
	 * is out of range or the list is null.
	 */
	private String mSid="1";
	private Toast mCurrentToast;

	private String action;
	/**
	 * Index into mPhotoListData of the feed being shown, read from the "pos" extra.
	 */
	private int postion;
	/**
	 * Screen size in pixels; PhotosGalleryAdapter gives it to every gallery item view.
	 */
	private int screenWidth; // 屏的宽度
	private int screenHeight; // 屏的高度
	private Button share;
	private Button like;
	private ImageView avatar;
	private TextView uname;
	private TextView pagenumber;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.photoshow);
		myApp=((MyApplication)getApplication());
		mPhotoListData=myApp.getPhotoListData();
		mPicDetail=new PicDetail();

		Intent i = getIntent();
		action = i.getStringExtra("action");
		// With action "photolist", the position selects the feed id. For example, pos 3 in a list
		// of 5 takes item 3's feed_id, and pos 5 leaves mSid at "1". Any other caller passes the
		// id directly as "sid".
		if (!TextUtils.isEmpty(action) && action.equals("photolist")) {
			postion = i.getIntExtra("pos", 0);

			if (mPhotoListData != null && mPhotoListData.size() >= 0&&postion<mPhotoListData.size()) {
				mSid = mPhotoListData.get(postion).feed_id;
			}
		}else {
			mSid = i.getStringExtra("sid");
		}
		Display mDisplay = getWindowManager().getDefaultDisplay();
		screenWidth = mDisplay.getWidth();
		screenHeight = mDisplay.getHeight();

		// initView must run before getData. The response callback writes to pagenumber, pageview
		// and mGalleryAdapter, which initView creates.
		initData();
		initView();
		getData();
	}

	private void initData() {
	}

	private void initView() {
		mGallery = (MulitPointTouchGallery) this
				.findViewById(R.id.photosdetail_gallery);
		avatar=(ImageView) findViewById(R.id.avatar);
		uname=(TextView) findViewById(R.id.uname);
		share=(Button) findViewById(R.id.share);
		like=(Button) findViewById(R.id.like);
		pageview=(RelativeLayout) findViewById(R.id.pagebar);
		pagenumber=(TextView) findViewById(R.id.pagenumber);
		// The adapter holds the same PicDetail instance that parseJsonData fills, so
		// notifyDataSetChanged is enough to show new pictures.
		mGalleryAdapter=new PhotosGalleryAdapter(this,mPicDetail);
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setVerticalFadingEdgeEnabled(false);
		mGallery.setHorizontalFadingEdgeEnabled(false);
		// The counter stays hidden until a response reports more than one picture.
		pageview.setVisibility(View.GONE);

		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	/**
	 * The "website" entry carries the request URL next to the form field feed_id. The response
	 * reaches parseJsonData through the callback, with no progress shown.
	 */
	private void getData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=Pic&act=picDetail");
		map.put("feed_id", mSid);

		if(Content.DEBUG)Log.e("debug", "PhotoShowActivity website="+map.get("website"));
		if(Content.DEBUG)Log.e("debug", "PhotoShowActivity feed_id="+map.get("feed_id"));
		HttpAsyncTask task = new HttpAsyncTask(PhotoShow3Activity.this);
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {
			public void HttpResponseCallback(String result) {
				parseJsonData(result);
			}
		});
		task.execute(map);
	}

	private void parseJsonData(String response) {
		if(Content.DEBUG)Log.e(this.getClass().getSimpleName(), "parseJsonData response="+response);

		// These defaults are used when the response is empty or fails to parse, so the user sees a
		// generic error toast.
		String statecode = "0";
		String message = "未知错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");
				JSONObject data = jsonresponse.getJSONObject("data");
				mPicDetail.title=data.getString("title");
				mPicDetail.uid=data.getString("uid");
				mPicDetail.uname=data.getString("uname");
				mPicDetail.feed_id=data.getString("feed_id");
				mPicDetail.avatar_middle=data.getString("avatar_middle");
				mPicDetail.avatar_small=data.getString("avatar_small");
				mPicDetail.digg_count=data.getString("digg_count");
				// These two share one inner try. A non-numeric is_digg also skips pic_num and
				// leaves its old value, but the list is still read.
				try {
					mPicDetail.is_digg=Integer.valueOf(data.getString("is_digg"));
					mPicDetail.pic_num=Integer.valueOf(data.getString("pic_num"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (statecode.equals("1")) {
					// The list is read only when the status is "1". Each entry is appended even if
					// a field is missing; a missing field leaves it and every later field unset.
					// mPicList is not cleared here, and onPreOrNextPhotos clears it before a
					// repeat request.
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject tmp = (JSONObject) list.get(i);
						PicInfo item = new PicInfo();
						try {
							item.attach_id=tmp.getString("attach_id");
							item.attach_url=tmp.getString("attach_url");
							item.width=tmp.getString("width");
							item.height=tmp.getString("height");
							item.size=tmp.getString("size");
							item.attach_small=tmp.getString("attach_small");
							item.attach_middle=tmp.getString("attach_middle");
						} catch (Exception e) {
							e.printStackTrace();
						}
						mPicDetail.mPicList.add(item);
					}
				}
			} catch (Exception e) {
				// A reply that breaks off is no success, even with status one.
				statecode = "0";
				e.printStackTrace();
			}
		}
		// The counter uses the server's pic_num, not the list size. For example, pic_num 4 shows
		// "1/4", while 1 or an unparsed 0 hides the bar.
		if (statecode.equals("1")) {
			if(mPicDetail.pic_num>1){
				pagenumber.setText(String.format("%d/%d",1,mPicDetail.pic_num));
				pageview.setVisibility(View.VISIBLE);
			}else {
				pageview.setVisibility(View.GONE);
			}
			mGalleryAdapter.notifyDataSetChanged();

			// Runs after each successful response, so the listeners and the like state match the
			// feed just loaded.
			initAction();
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * pre 1 steps back and any other value steps forward, but only from a position strictly inside
	 * the list. For example, with a list of 5, position 2 moves to 1 or 3, while positions 0 and 4
	 * do nothing. The gallery is reset to a single PRE_VIEW placeholder while the new feed loads.
	 */
	private void onPreOrNextPhotos(int pre) {
		if (postion != 0&&postion!=mPhotoListData.size()-1){
			if(pre==1){
				postion--;
			}else {
				postion++;
			}
			mGallery.removeAllViews();
			mSid = mPhotoListData.get(postion).feed_id;
			mPicDetail.avatar_middle=mPhotoListData.get(postion).avatar_middle;
			mPicDetail.uname=mPhotoListData.get(postion).user_name;
			mPicDetail.mPicList.clear();
			PicInfo item=new PicInfo();
			item.attach_id=PRE_VIEW;
			mPicDetail.mPicList.add(item);
			mGalleryAdapter.notifyDataSetChanged();
			pageview.setVisibility(View.GONE);
			getData();
		}
	}

	/**
	 * Adds a PRE_VIEW placeholder at the front when an earlier feed exists and a NEXT_VIEW one at
	 * the end when a later feed exists. For example, with 5 feeds, position 0 gets NEXT only, 4
	 * gets PRE only, and 2 gets both. Inserting at index 0 shifts every picture's index by one.
	 */
	private void addPreAndNextView(){
		if (!TextUtils.isEmpty(action) && action.equals("photolist")&&mPhotoListData != null && mPhotoListData.size() >= 0&&postion<mPhotoListData.size()) {
			if(postion==0){
				PicInfo item2=new PicInfo();
				item2.attach_id=NEXT_VIEW;
				mPicDetail.mPicList.add(item2);
			}else if (postion==mPhotoListData.size()-1){
				PicInfo item1=new PicInfo();
				item1.attach_id=PRE_VIEW;
				mPicDetail.mPicList.add(0,item1);
			}else {
				PicInfo item1=new PicInfo();
				item1.attach_id=PRE_VIEW;
				mPicDetail.mPicList.add(0, item1);
				PicInfo item2=new PicInfo();
				item2.attach_id=NEXT_VIEW;
				mPicDetail.mPicList.add(item2);
			}
		}
	}

	private void initAction(){
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(PhotoShow3Activity.this, UserInfo2Activity.class);
				i.putExtra("uid", mPicDetail.uid);
				startActivity(i);
			}
		});

		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected gallery position indexes mPicList directly, so gallery positions
				// and list indices must stay aligned. A feed without pictures has no selection
				// and goes out with its link alone.
				int selected = mGallery.getSelectedItemPosition();
				// getSelectedItemPosition returns -1 when nothing is selected.
				boolean pic = selected >= 0;
				String appurl="http://photos.example/index.php?app=api&mod=Share&act=wbshare&id="+mPicDetail.feed_id+(pic ? "&attachid="+mPicDetail.mPicList.get(selected).attach_id : "");
				SnsShare.share(PhotoShow3Activity.this,PhotoShow3Activity.this,"分享自#一起走吧#:","一起走吧，邂逅最美风景",appurl,pic ? mPicDetail.mPicList.get(selected).attach_url : "");
			}
		});

		// Feeds already recorded as liked on this device show the "on" state and take no clicks.
		if(myApp.mUser.isLikesId(mPicDetail.feed_id)){
			like.setBackgroundResource(R.drawable.btn_likes_on);
			like.setClickable(false);
		}else {
			like.setBackgroundResource(R.drawable.btn_likes_off);
			like.setClickable(true);
			like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onLike(mPicDetail.feed_id);
				}
			});
		}
		// Name and avatar are only replaced by non-empty values, so what onPreOrNextPhotos copied
		// from the list stays otherwise.
		if(!TextUtils.isEmpty(mPicDetail.uname)){
			uname.setText(mPicDetail.uname);
		}
		if(!TextUtils.isEmpty(mPicDetail.avatar_small)){
			Picasso.with(this).load(mPicDetail.avatar_small).transform(new RoundTransformation()).into(avatar);
		}
	}
	/**
	 * Each like sends a device identifier as "mac". The oauth token pair is added only when the
	 * user is logged in. A progress indicator is shown.
	 */
	private void onLike(String feed_id) {
		String mac = Content.getLocalMacAddressUUID(this);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=Pic&act=like");
		map.put("feed_id", feed_id);
		map.put("mac", mac);
		if(Content.DEBUG)Log.e("debug", "onLike feed_id="+feed_id);
		if(Content.DEBUG)Log.e("debug", "onLike uuid mac="+mac);
		if (myApp.mUser.isLogin()) {
			map.put("oauth_token", myApp.mUser.oauth_token);
			map.put("oauth_token_secret", myApp.mUser.oauth_token_secret);
		}
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {
			public void HttpResponseCallback(String result) {
				parseOnLikeData(result);
			}
		});
		task.execute(map);
	}

	private void parseOnLikeData(String response) {
		Log.e("debug","parseOnLikeData response="+response);
		Log.e(this.getClass().getSimpleName(), "parseOnLikeData response="+response);
		// Unlike parseJsonData, a status read before a later key fails is kept.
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
		// On success, the feed id is stored locally so later openings show it as liked, and the
		// button is locked. The toast below is shown in every case.
		if (statecode.equals("1")) {
			myApp.mUser.savaLikesId(this, mPicDetail.feed_id);
			like.setBackgroundResource(R.drawable.btn_likes_on);
			like.setClickable(false);
			like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

				}
			});
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void testshare(){
	}

	/** 显示Toast */
	private void showToast(CharSequence text) {
		// Cancelling the previous toast keeps rapid calls from queuing behind each other.
		if (mCurrentToast != null) {
			mCurrentToast.cancel();
		}
		mCurrentToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		mCurrentToast.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Pager version of the gallery adapter over the same PicDetail. Placeholder entries get the
	 * page layout without an image. Other entries load their picture behind a loading overlay that
	 * is hidden on success or error.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		Context mContext;
		PicDetail mPicDetail;
		public SamplePagerAdapter(Context context,PicDetail picDetail) {
			mContext=context;
			mPicDetail=picDetail;
		}

		@Override
		public int getCount() {
			return mPicDetail.mPicList.size();
		}
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PicInfo info=mPicDetail.mPicList.get(position);
			View convertView=LayoutInflater.from(mContext).inflate(R.layout.photopic, null);
			final ImageView mImageView=(ImageView)convertView.findViewById(R.id.iv_photo);
			final RelativeLayout loadingview=(RelativeLayout) convertView.findViewById(R.id.loadingview);
			if(info.attach_id.equals(PRE_VIEW)||info.attach_id.equals(NEXT_VIEW)){
				container.addView(convertView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			}else {
				if(Content.DEBUG)Log.e("debug", "instantiateItem info.pic="+info.attach_url);
				int size=0;
				try {
					size=Integer.valueOf(info.size);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// At or above 1024*130 = 133120, attach_middle is used, otherwise attach_url. For
				// example, size "200000" picks attach_middle, while "abc" becomes 0 and picks
				// attach_url.
				String attachurl=size>=1024*130?info.attach_middle:info.attach_url;
				if(!TextUtils.isEmpty(attachurl)){
					loadingview.setVisibility(View.VISIBLE);
					Picasso.with(mContext).load(attachurl).transform(new Transformation() {
						@Override
						public String key() {
							return "showphoto";
						}

						@Override
						public Bitmap transform(Bitmap bitmap) {
							return compressImage(bitmap);
						}
					}).into(mImageView, new com.squareup.picasso.Callback() {
						@Override
						public void onSuccess() {
							// mContext must be an Activity for this cast. The overlay is touched
							// only while the activity is not finishing.
							if(!((Activity)mContext).isFinishing())
								loadingview.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
							if(!((Activity)mContext).isFinishing())
								loadingview.setVisibility(View.GONE);
						}
					});
				}

				container.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}

			return convertView;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page's key object is its inflated view, as returned by instantiateItem.
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
		}
	}

	/**
	 * Adapter behind the gallery; item ids are the positions themselves, and getCount follows
	 * mPicList.
	 */
	public class PhotosGalleryAdapter extends BaseAdapter {
		Context mContext;
		PicDetail mPicDetail;

		public PhotosGalleryAdapter(Context context,PicDetail picDetail) {
			mContext=context;
			mPicDetail=picDetail;
		}

		@Override
		public int getCount() {
			return mPicDetail.mPicList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPicDetail.mPicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MulitPointTouchImageView mImageView=null;
			// Recycled views are reused as they are; only new ones are built at full screen size.
			if(convertView==null){
				mImageView=new MulitPointTouchImageView(mContext,screenWidth,screenHeight);
				// The Gallery needs an explicit view size, otherwise the view is drawn with size (0, 0).
				mImageView.setLayoutParams(new Gallery.LayoutParams(screenWidth, screenHeight));
			}else {
				mImageView=(MulitPointTouchImageView) convertView;
			}
			final PicInfo info=mPicDetail.mPicList.get(position);

				if(Content.DEBUG)Log.e("debug", "instantiateItem info.pic="+info.attach_url);
				int size=0;
				try {
					size=Integer.valueOf(info.size);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Same size threshold as the pager: 133120 or more picks attach_middle.
				String attachurl=size>=1024*130?info.attach_middle:info.attach_url;
				if(!TextUtils.isEmpty(attachurl)){
					Picasso.with(mContext).load(attachurl).transform(new Transformation() {
						@Override
						public String key() {
							return "showphoto";
						}

						@Override
						public Bitmap transform(Bitmap bitmap) {
							return compressImage(bitmap);
						}
					}).into(mImageView);
				}

				return mImageView;
			}
		}

	/**
	 * 对Bitmap在进行一次压缩
	 */
	private Bitmap compressImage(Bitmap image) {
		// Re-encodes the bitmap as JPEG until the output is at most 150 KB in whole kilobytes,
		// lowering quality by 10 per pass. The first two encodes are both at quality 100.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		image.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// Example: if quality 100 gives 400 KB, the loop re-encodes at 100, then at 90 giving 200
		// KB, then at 80 giving 140 KB, and stops.
		while ( baos.toByteArray().length  / 1024>150) {
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
		// The input is recycled and a freshly decoded bitmap is returned, so the caller must use
		// only the result.
		image.recycle();
		return bitmap;
	}
	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
		}
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
		}
	}
	/**
	 * 第三方分享回调接口实现
	 */
	    @Override
        public void onCancel(Platform platform, int arg1) {
           if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onCancel Platform.name="+platform.getName());
           if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onCancel arg1="+arg1);
            // Share results are posted to shareHandler rather than toasted here, so the toast
            // shows on the thread that created the activity.
            Message msg=new Message();
                msg.obj="取消"+ Content.getPlatformChineseName(platform.getName())+"分享！";
                msg.what=0;
            shareHandler.sendMessage(msg);
        }

	@Override
	public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
		if(Content.DEBUG)
		Log.e("debug", "OneKeyShareCallback  onComplete Platform.name="+platform.getName());
		if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onComplete arg1="+arg1);
		Message msg=new Message();
		// what carries the outcome: 1 success, 0 cancel, -1 failure. obj carries the text to show.
		msg.obj=Content.getPlatformChineseName(platform.getName())+"分享成功！";
		msg.what=1;
		shareHandler.sendMessage(msg);
	}

    @Override
    public void onError(Platform platform, int arg1, Throwable throwable) {
        if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onError Platform.name="+platform.getName());
        if(Content.DEBUG)Log.e("debug", "OneKeyShareCallback  onError arg1="+arg1);
        Message msg=new Message();
        // The failure text ends with the throwable's message.
        msg.obj=Content.getPlatformChineseName(platform.getName())+"分享失败："+throwable.getMessage();
        msg.what=-1;
        shareHandler.sendMessage(msg);
        throwable.printStackTrace();
    }
	
	/**
	 * Created together with the activity, so its messages are handled on that thread's looper.
	 */
	private Handler shareHandler = new Handler(){
	     @Override
	    public void handleMessage(Message msg) {
	         super.handleMessage(msg);
	         String str="";
	         // All three codes show obj as text; any other what value shows an empty toast.
	         switch (msg.what) {
	            case -1:
	                // 分享失败
	                str=(String)msg.obj;    
	                break;
	            case 0:
	                // 分享取消
	                str=(String)msg.obj;
	                break;
	            case 1:
	                // 分享成功
	                str=(String)msg.obj;
	                break;
	        }
	        Toast.makeText(
	        		PhotoShow3Activity.this, str, Toast.LENGTH_SHORT).show();
	        }
	 };
}
