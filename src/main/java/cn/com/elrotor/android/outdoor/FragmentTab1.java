/*
 * Builds a home tab of six tappable blocks: an auto-scrolling picture carousel, four shortcut
 * tiles and a sign-up tile. onCreate fills the shared state (the application object, an empty
 * TemplateViewDef and the screen width) before onCreateView uses it. onCreateView draws every
 * block from the still-empty TemplateViewDef and sends one HTTP request. A reply with status "1"
 * is parsed into that same TemplateViewDef and initView runs again, so the blocks are redrawn from
 * server data. onResume redraws only the sign-up tile, whose state also depends on a locally
 * stored flag.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.widget.BadgeView;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.com.elrotor.android.outdoor.widget.viewflow.CircleFlowIndicator;
import cn.com.elrotor.android.outdoor.widget.viewflow.ViewFlow;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentTab1 extends SherlockFragment {
	
	private MyApplication mApp;
	private View mRootView;
	private ViewFlow viewFlow; 
	private LinearLayout mBlock1;
	private RelativeLayout mBlock2;
	private RelativeLayout mBlock3;
	private RelativeLayout mBlock4;
	private RelativeLayout mBlock5;
	private RelativeLayout mBlock6;
	/**
	 * Set by none of the shown methods.
	 */
	BadgeView badge;
	private int screenWidth;//屏幕宽度
	/**
	 * One instance, created in onCreate, is shared by the carousel adapter and by every initBlock
	 * method, so parseJsonData's writes to it reach them all.
	 */
	private TemplateViewDef viewDef;//数据源
	/**
	 * Holds the locally stored sign-up flag for the current user and event, and is read again on
	 * each initBlock6 call and each sign-up tap.
	 */
	private String bglSignUpValue = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MyApplication) getActivity().getApplication();
		viewDef = new TemplateViewDef();
		
		// Read once per fragment creation, so icon sizes follow the width seen at that moment.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
		screenWidth = dm.widthPixels;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView on each resume, so mRootView already exists here. It re-reads
		// the stored sign-up flag, which may have changed while another screen was open.
		initBlock6();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.bglation, container, false);
		// At this point viewDef holds only defaults, so titles keep their layout text and the
		// carousel has no pictures until getHomeData's reply triggers initView again.
		initView();
		getHomeData();
		return mRootView;
	}

	/**
	 * Called both on first layout and after each successful parse. Each call re-creates the
	 * carousel adapter and re-attaches every click listener.
	 */
	private void initView(){
		initBlock1();
		initBlock2();
		initBlock3();
		initBlock4();
		initBlock5();
		initBlock6();
	}
	
	private void initBlock2(){
		ImageView icon = (ImageView) mRootView.findViewById(R.id.block2_icon);
		// Makes a square icon a quarter of the screen wide. For example, on a 1080-pixel-wide
		// screen it is 270 by 270.
		int w = screenWidth/4;
		int h = w;//等比
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		icon.setLayoutParams(lp);
		
		TextView title = (TextView) mRootView.findViewById(R.id.block_2_title);
		// Keeps the layout's own text while no title has arrived, because the field is null before
		// the first parse.
		if(!TextUtils.isEmpty(viewDef.block_2_title)){
			title.setText(viewDef.block_2_title);
		}
		
		mBlock2 = (RelativeLayout) mRootView.findViewById(R.id.block2);
		mBlock2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), GongGaoListActivity.class);
				startActivity(i);
			}
		});
	}
	private void initBlock3(){
		ImageView icon = (ImageView) mRootView.findViewById(R.id.block3_icon);
		// One sixth of the width, so a 1080-pixel screen gives a 180-pixel square.
		int w = screenWidth/6;
		int h = w;//等比
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		icon.setLayoutParams(lp);
		
		TextView title = (TextView) mRootView.findViewById(R.id.block_3_title);
		if(!TextUtils.isEmpty(viewDef.block_3_title)){
			title.setText(viewDef.block_3_title);
		}
		
		mBlock3 = (RelativeLayout) mRootView.findViewById(R.id.block3);
		mBlock3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), RouterLineActivity.class);
				startActivity(i);
			}
		});
	}
	
	private void initBlock4(){
		ImageView icon = (ImageView) mRootView.findViewById(R.id.block4_icon);
		int w = screenWidth/6;
		int h = w;//等比
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		icon.setLayoutParams(lp);
		
		TextView title = (TextView) mRootView.findViewById(R.id.block_4_title);
		if(!TextUtils.isEmpty(viewDef.block_4_title)){
			title.setText(viewDef.block_4_title);
		}
		
		mBlock4 = (RelativeLayout) mRootView.findViewById(R.id.block4);
		mBlock4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "PICTURE");
				Intent i = new Intent(getActivity(), PhotosListActivity.class);
				startActivity(i);
			}
		});
	}
	
	
	private void initBlock5(){
		ImageView icon = (ImageView) mRootView.findViewById(R.id.block5_icon);
		// Integer division truncates, so a 1080-pixel screen gives 67, not 67.5. LinearLayout
		// params are used here, whereas the other icons use RelativeLayout params.
		int w = screenWidth/16;
		int h = w;//等比
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		icon.setLayoutParams(lp);
		
		TextView title = (TextView) mRootView.findViewById(R.id.block_5_title);
		if(!TextUtils.isEmpty(viewDef.block_5_title)){
			title.setText(viewDef.block_5_title);
		}
		mBlock5 = (RelativeLayout) mRootView.findViewById(R.id.block5);
		mBlock5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "RAIDERS");
				Intent i = new Intent(getActivity(), GongLueListActivity.class);
				startActivity(i);
			}
		});
	}
	
	private void initBlock6(){
		// The key joins the user's mobile and the event id with an underscore, so a user "m" on
		// event "7" reads the key "m_7" from the "Preferences_signup" store.
		String sigup_key = mApp.mUser.mobile + "_"+MyApplication.getInstance().bigEventId;
		bglSignUpValue = CustomSharedPreferences
					.getSharedPreferencesValue(getActivity(),
							"Preferences_signup", sigup_key);
		
		mBlock6 = (RelativeLayout) mRootView.findViewById(R.id.block6);
		mBlock6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empties the application's shared sign-up data before either the readme or the
				// login screen starts.
				mApp.mSignUpInfo.clear();
				
					String sigup_key = mApp.mUser.mobile + "_"+MyApplication.getInstance().bigEventId;
					// The value read again here feeds only the debug log below. The tile text is
					// refreshed by onResume, not by this tap.
					bglSignUpValue = CustomSharedPreferences.getSharedPreferencesValue(getActivity(), "Preferences_signup", sigup_key);
					if(Content.DEBUG){
						Log.e("debug", "onResume "+sigup_key+"="+bglSignUpValue);
					}
					// Users who are not logged in go to the login screen instead of the sign-up
					// readme.
					if(mApp.mUser.isLogin()){
							Intent i = new Intent(getActivity(), ActivityReadmeActivity.class);
							startActivity(i);
					}
					else{
						Intent i = new Intent(getActivity(), LoginActivity.class);
						startActivity(i);
					}
			}
		});
		
		TextView num = (TextView) mRootView.findViewById(R.id.block_6_title_2);
		// The format fills in the remaining-place count. It reads 0 until a reply has set
		// numRemain.
		num.setText(String.format("剩余名额%d个", viewDef.numRemain));
		TextView title = (TextView) mRootView.findViewById(R.id.block_6_title);
		if(!TextUtils.isEmpty(viewDef.block_6_title)){
			title.setText(viewDef.block_6_title);
		}
		// Either the server's joined flag or the stored flag "1" replaces any server title with
		// the sign-up-succeeded text.
		if(viewDef.isJoined == 1 || bglSignUpValue.equals("1")){
			title.setText("报名成功");
		}
	}


	private void initBlock1() {
		
		viewFlow =(ViewFlow)mRootView.findViewById(R.id.viewflow);   
        viewFlow.setAdapter(new viewFlowImageAdapter(getActivity(), viewDef));    
        // Uses the current picture count, so the first call, made before any reply, passes 0.
        viewFlow.setmSideBuffer(viewDef.block_1.picList.size()); // 实际图片张数    
        CircleFlowIndicator indic = (CircleFlowIndicator)mRootView.findViewById(R.id.viewflowindic); 
        viewFlow.setFlowIndicator(indic);
        viewFlow.setSelection(0);
        // The 5000 ms span is set after the timer starts. The timer is stopped in onDestroyView.
        viewFlow.startAutoFlowTimer(); // 启动自动播放
        viewFlow.setTimeSpan(5000);
        viewFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Taps here are only logged. Opening an article is handled by the image click
				// listener that the adapter attaches.
				if(Content.DEBUG)Log.e("debug", "block1 viewFlow is onClick arg2="+arg2);
				if(Content.DEBUG)Log.e("debug", "block1 viewFlow is onClick arg3="+arg3);
			}
		});
	}
	
	/**
	 * Plain holder for one reply. Ints default to 0 and titles to null until parseJsonData sets
	 * them.
	 */
	public class TemplateViewDef {
		/**
		 * Only the value 1 is tested in this class, and it marks the sign-up tile as done.
		 */
		public int isJoined;//活动状态 0 报名  1 参与中
		public int numRemain;//剩余名额
        public String block_2_title;
        public String block_3_title;
        public String block_4_title;
        public String block_5_title;
        public String block_6_title;
        public class Block1 {
            public String name;
            /**
             * Starts empty rather than null, so getCount and setmSideBuffer work before any reply.
             */
            public ArrayList<Pic> picList = new ArrayList<Pic>();
        }
        
        public Block1 block_1 = new Block1();
    }
	
	public class Pic{
		/**
		 * picUrl is the image loaded into the carousel, title is its caption, and atcUrl is the
		 * page WebDetailActivity opens on tap.
		 */
		public String picUrl;
		public String title;
		public String atcUrl;
	}
	
	/**
	 * Keeps a reference to the same TemplateViewDef, not a copy, so it shows whatever picList
	 * holds when a view is built.
	 */
	class viewFlowImageAdapter extends BaseAdapter {
                private LayoutInflater mInflater;
                private TemplateViewDef mData;
                private Context mContext;
                public viewFlowImageAdapter(Context context, TemplateViewDef data) {
                	mContext = context;
                    mData = data;
                    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // 从系统服务中获取布局加载器。
                }
 
                @Override
                public int getCount() {
                    return mData.block_1.picList.size();
                }
 
                @Override
                public Object getItem(int position) {
                    // Returns the position itself rather than the Pic, and getItemId does the
                    // same.
                    return position;
                }
 
                @Override
                public long getItemId(int position) {
                    return position;
                }
 
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Reused views keep their old text and listener, which is why the title and
                    // click handler are set again below on every call.
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.image_item, null);
                    }
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    ImageView iamgev = (ImageView) convertView.findViewById(R.id.imgView);
                    // A new listener is attached on each bind so it captures this call's position.
                    // It opens the page only when that index is in range and has a non-empty
                    // article URL.
                    iamgev.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mData != null && mData.block_1 != null
									&& mData.block_1.picList != null
									&& mData.block_1.picList.size() > 0
									&& position >= 0
									&& position < mData.block_1.picList
											.size()
									&& !TextUtils.isEmpty(mData.block_1.picList
											.get(position).atcUrl)) {

								Intent i = new Intent(mContext,
										WebDetailActivity.class);
								i.putExtra("title", mData.block_1.picList.get(position).title);
								i.putExtra("url", mData.block_1.picList.get(position).atcUrl);
								mContext.startActivity(i);
							}
						}
					});
                    // Clears the caption when there is no title, so a reused view does not show
                    // the previous picture's text.
                    if (mData.block_1.picList.size() > 0 && position >= 0
							&& position < mData.block_1.picList.size()
							&& !TextUtils.isEmpty(mData.block_1.picList.get(position).title)) {
						title.setText(mData.block_1.picList.get(position).title);
					} else {
						title.setText("");
					}
                    
					// When picUrl is empty no load starts, and the ImageView is left as it is.
					if (mData.block_1.picList.size() > 0 && position >= 0
							&& position < mData.block_1.picList.size()
							&& !TextUtils.isEmpty(mData.block_1.picList.get(position).picUrl)) {
						Picasso.with(mContext).load(mData.block_1.picList.get(position).picUrl).transform(new Transformation() {         

							@Override
							public Bitmap transform(Bitmap source) {

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								source.compress(Bitmap.CompressFormat.JPEG, 100, baos);
								int options = 100;
								// Integer division means the loop stops once the data is under
								// 82944 bytes (81 KB). The loop tries quality 100 first, then 90,
								// 80 and so on, lowering by 10 after each pass.
								while (baos.toByteArray().length  / 1024 > 80) { // 循环判断如果压缩后图片是否大于80kb,大于继续压缩
									baos.reset(); // 重置baos即清空baos
									source.compress(Bitmap.CompressFormat.JPEG, options, baos); // 这里压缩options%，把压缩后的数据存放到baos中
									options -= 10;
								}
								ByteArrayInputStream isBm = new ByteArrayInputStream(
										baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
								Bitmap bitmap = BitmapFactory.decodeStream(isBm,null,null);// 把ByteArrayInputStream数据生成图片


								// Picasso expects a transformation that returns a new bitmap to
								// recycle the source, and decodeStream above has produced that new
								// bitmap.
								source.recycle();
								return bitmap;
							}

							@Override
							public String key() {
								// Picasso adds this key to its cache key, so every image loaded
								// with this transform shares the same suffix.
								return "mainpage";
							}
						}).into(iamgev);
					}

                    return convertView;
                }
            }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the carousel timer started in initBlock1, so it does not keep firing after the
		// views are gone.
		viewFlow.stopAutoFlowTimer();
	}
	
	private void getHomeData(){

		HashMap<String, String>  map=new HashMap<String, String>();
		// The request map carries the endpoint under "website" together with the event id and the
		// user's two OAuth values.
		map.put("website", Content.SERVER_URL_PRE+"/index.php?app=api&mod=event&act=bigevent");
		map.put("id", MyApplication.getInstance().bigEventId);
		map.put("oauth_token", MyApplication.getInstance().
				mUser.oauth_token);
		map.put("oauth_token_secret", MyApplication.getInstance().
				mUser.oauth_token_secret);
		if(Content.DEBUG)Log.e(getClass().getSimpleName(), "getData website="+map.get("website"));
		if(Content.DEBUG)Log.e(getClass().getSimpleName(), "getData id="+map.get("id"));
		HttpAsyncTask task = new HttpAsyncTask(getActivity());
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() { 
            // The reply text goes straight to parseJsonData, and any redraw happens from there.
            public void HttpResponseCallback(String response) { 
            	parseJsonData(response);
            }	 
        }); 
		task.execute(map);
	}


	private void parseJsonData(String response){
		if(Content.DEBUG)Log.e(getClass().getSimpleName(), "parseJsonData response="+response);
		// Defaults to "0", so an empty reply or one that fails before the status is read leads to
		// no redraw.
		String statecode ="0";
		if(!TextUtils.isEmpty(response)){
            try {
            	JSONObject jsonresponse = new JSONObject(response);
            	statecode = jsonresponse.getString("status");
        			// The value is discarded, but if "info" is missing getString throws and the
        			// rest of the parsing is skipped.
        			jsonresponse.getString("info");

        			if(statecode.equals("1")){
        				// Each key below is read with a throwing getter. If one is missing, the
        				// rest is skipped, but statecode is already "1", so initView still runs
        				// with the fields filled so far.
        				JSONObject data = jsonresponse.getJSONObject("data");
        				viewDef.isJoined = data.getInt("isJoined");
        				viewDef.numRemain = data.getInt("numRemain");
        				JSONObject block1 = data.getJSONObject("Block1");
    					JSONArray objblock1_piclist = block1.getJSONArray("pic_list");
        				if(viewDef.block_1.picList == null){
        					viewDef.block_1.picList = new ArrayList<Pic>();
        				}
    					// Each successful response replaces the pictures of the one before.
    					viewDef.block_1.picList.clear();
    					for(int i=0;i<objblock1_piclist.length();i++){
        					JSONObject tmp = objblock1_piclist.getJSONObject(i);
        					Pic pic = new Pic();
        					pic.picUrl = tmp.getString("pic");
        					pic.title = tmp.getString("title");
        					pic.atcUrl = tmp.getString("url");
        					viewDef.block_1.picList.add(pic);
        				}

        				JSONObject block2 = data.getJSONObject("Block2");
    					viewDef.block_2_title = block2.getString("title");
    					
    					JSONObject block3 = data.getJSONObject("Block3");
    					viewDef.block_3_title = block3.getString("title");
    					
    					JSONObject block4 = data.getJSONObject("Block4");
    					viewDef.block_4_title = block4.getString("title");
    					
    					JSONObject block5 = data.getJSONObject("Block5");
    					viewDef.block_5_title = block5.getString("title");
    					
    					JSONObject block6 = data.getJSONObject("Block6");
    					viewDef.block_6_title = block6.getString("title");
    					
        			}
        			
				} 
            	catch (Exception e) {
					e.printStackTrace();
				}
            	
		}
		// A redraw happens only for status "1". Any other status, or a reply that fails before the
		// status is read, leaves the screen unchanged.
		if(statecode.equals("1")){
			initView();
		}
	}
	
}
