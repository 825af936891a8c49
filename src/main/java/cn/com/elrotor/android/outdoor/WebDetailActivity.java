/*
 * Shows a web page in a WebView and, depending on the intent's action, adds a title, a share
 * button and, for event details, a bottom bar with sign-up, favourite and phone buttons. onCreate
 * picks the URL from either a push payload or the intent extras, wires the views and starts the
 * load. The eventcop field carries the favourite and sign-up state: setCollectView turns it into
 * button images and listeners, and parseJsonData flips it after a successful favourite request.
 * Login and sign-up screens are started for result, and onActivityResult retries the pending
 * action after a login succeeds. Share results come back through a Handler that toasts them, and
 * gestures on the WebView hide or show the bottom bar.
 */
package cn.com.elrotor.android.outdoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.SnsShare;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Serves as the share callback, as the WebView's touch listener and as the GestureDetector's
 * listener, so all three kinds of event land on this one activity.
 */
public class WebDetailActivity extends BaseActivity implements
		PlatformActionListener,View.OnTouchListener,GestureDetector.OnGestureListener  {

	private WebView webView;
	/**
	 * The share callbacks post here and the toast is shown from this handler; what is -1 for
	 * error, 0 for cancel and 1 for success, and every case shows msg.obj.
	 */
	private Handler shareHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// A what outside -1..1 leaves text empty, so an empty toast is shown.
			String text = "";
			switch (msg.what) {
			case -1:
				text = (String) msg.obj;
				break;
			case 0:
				text = (String) msg.obj;
				break;
			case 1:
				text = (String) msg.obj;
				break;
			}
			Toast.makeText(WebDetailActivity.this, text, Toast.LENGTH_SHORT)
					.show();
		}

	};
	private ProgressDialog mpDialog;
	/**
	 * url is both the page that gets loaded and the base of the shared link; shareTitle is set
	 * only in the event and guide modes.
	 */
	private String url, shareTitle;
	/**
	 * Stays empty unless the event mode supplies a number, and onCall does nothing while it is
	 * empty.
	 */
	private String mobile = "";
	private String title;
	/**
	 * Chooses the mode: "push", "action_web_detail_huodong" (event with bottom bar), "gonglue"
	 * (guide), or any other value for a plain page.
	 */
	private String action = "";
	private MyApplication mApp;
	private String hdId;
	/**
	 * Favourite and sign-up state: "0" not favourited, "1" favourited, "2" and "3" locked; null or
	 * any other value leaves both buttons without listeners.
	 */
	private String eventcop;
	/**
	 * When false, both buttons are disabled whatever eventcop holds.
	 */
	private boolean canJoin;
	// 下面是底部bar的view
	private LinearLayout bottomView;
	private LinearLayout call;
	private LinearLayout collect, signup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webdetail);
		mApp = (MyApplication) getApplication();
		Intent i = getIntent();
		action = i.getStringExtra("action");

		title = "";
		url = "";
		// Decides whether the oauth token pair is appended when the page is loaded.
		boolean serverUrl = false;

		// 底部工具栏（报名，电话，收藏）
		bottomView = (LinearLayout) findViewById(R.id.bottombar);
		call = (LinearLayout) findViewById(R.id.call);
		collect = (LinearLayout) findViewById(R.id.collect);
		signup = (LinearLayout) findViewById(R.id.signup);
		bottomView.setVisibility(View.GONE);

		// NOTIFICATION_URI is JSON with type, id and uid, and uid is read even for type "2", so a
		// payload without it throws. Example: type "2", id "15" gives WEBDETAIL_PRE + "&id=15".
		// Any other type or a parse failure leaves url empty, and nothing is loaded.
		if (!TextUtils.isEmpty(action) && action.equals("push")) {
			// Push URLs always count as server URLs, so the tokens are appended without checking
			// the host.
			serverUrl = true;
			title = i.getStringExtra("NOTIFICATION_TITLE");
			try {
				JSONObject objet = new JSONObject(
						i.getStringExtra("NOTIFICATION_URI"));
				String msgType = objet.getString("type");
				String id = objet.getString("id");
				String uid = objet.getString("uid");
				if (msgType.equals("1")) {
					url = String
							.format(Content.WEBDETAIL_PRE2 + "&id=%s&uid=%s",
									id, uid);
				} else if (msgType.equals("2")) {
					url = String
							.format(Content.WEBDETAIL_PRE + "&id=%s",
									id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 为了首页按键可用
			getLeft().setVisibility(View.VISIBLE);
			getLeft().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toMainView();
				}
			});
		} else {
			// 通过上级页面传过来的参数
			title = i.getStringExtra("title");
			url = i.getStringExtra("url");
			// For normal launches, tokens are sent only when the URL's host matches the server's
			// host.
			serverUrl = isServerUrl(url);
		}
		if (!TextUtils.isEmpty(title)) {
			setTitlerName_(title);
		}

		// 活动详情（需要显示底部工具栏）
		if (!TextUtils.isEmpty(action)
				&& action.equals("action_web_detail_huodong")) {

			// The intent title is kept for sharing, while the header gets the fixed heading set
			// below.
			shareTitle = i.getStringExtra("title");
			final String imageurl = i.getStringExtra("imageurl");

			setTitlerName_("活动详情");
			// 报名、收藏、电话
			hdId = i.getStringExtra("id");
			eventcop = i.getStringExtra("eventcop");
			canJoin = i.getBooleanExtra("canJoin", true);
			mobile = i.getStringExtra("web_detail_huodong_phone");
			bottomView.setVisibility(View.VISIBLE);
			// Must run after hdId and eventcop are read, because it builds the local sign-up key
			// from hdId and picks images from eventcop.
			setCollectView(canJoin);

			call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCall();
				}
			});
			getRight().setBackgroundResource(R.drawable.sharewbtn);
			getRight().setVisibility(View.VISIBLE);
			getRight().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Uses the url field, so the shared link is the page first opened, not one
					// reached later by following links, and it never includes the token suffix
					// that is added only at loadUrl.
					SnsShare.share(
							WebDetailActivity.this,
							WebDetailActivity.this,
							"分享自#一起走吧#:" + shareTitle,
							"一起走吧，与精彩活动不期而遇" + url + "&from=android",
							url + "&from=android", imageurl);
				}
			});
		}

		// 攻略详情
		if (!TextUtils.isEmpty(action) && action.equals("gonglue")) {
			setTitlerName_("攻略详情");
			shareTitle = i.getStringExtra("title");

			getRight().setBackgroundResource(R.drawable.sharewbtn);
			getRight().setVisibility(View.VISIBLE);
			getRight().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					SnsShare.share(WebDetailActivity.this,
							WebDetailActivity.this, shareTitle,
							"分享自#一起走吧#:百公里攻略" + url + "&from=android", url
									+ "&from=android", null);

				}
			});
		}

		webView = (WebView) findViewById(R.id.detailwebview);
		webView.setOnTouchListener(this);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				hideProgressDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each page start shows a new spinner, and onPageFinished or onReceivedError
				// dismisses it.
				showProgressDialog();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// errorView is found only after loadUrl is started, which works because WebView
				// callbacks reach the main thread only after onCreate returns; the null check
				// covers the gap anyway.
				showErrorView();
				hideProgressDialog();
			}

		});

		// A download is passed to whatever app handles ACTION_VIEW for its URL.
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		if (Content.DEBUG) {
			Log.e("debug", "WebDetailActivity url=" + url);
		}
		if (!TextUtils.isEmpty(url)) {
			String token = "";
			// Appends "&oauth_token=…&oauth_token_secret=…" only for server URLs when a user
			// object exists.
			if (serverUrl && mApp != null && mApp.mUser != null) {
				token = "&oauth_token=" + mApp.mUser.oauth_token
						+ "&oauth_token_secret="
						+ mApp.mUser.oauth_token_secret;
			}
			webView.loadUrl(url + token);
		}

		errorView = (LinearLayout) findViewById(R.id.errorview);
		errorView.setVisibility(View.GONE);
		
		// Created after the touch listener is set, which works because touches cannot be delivered
		// while onCreate is still running.
		detector=new GestureDetector(this,this);
	}

	private GestureDetector detector;

	/**
	 * Compares hosts case-insensitively, so two URLs whose hosts differ only in letter case match.
	 * Empty input, or either URL having no host, gives false.
	 */
	private boolean isServerUrl(String target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		}
		String host = Uri.parse(target).getHost();
		String serverHost = Uri.parse(Content.SERVER_URL_PRE).getHost();
		return host != null && serverHost != null
				&& host.equalsIgnoreCase(serverHost);
	}

	/**
	 * 设置收藏视图
	 * 
	 * @param canJoin
	 */
	private void setCollectView(boolean canJoin) {		
		// Sets the two button images and listeners from canJoin and eventcop; it runs from
		// onCreate, onResume and after each successful favourite request.
		ImageView sbtn = (ImageView) findViewById(R.id.signup_image);
		ImageView collectbt = (ImageView) findViewById(R.id.collect_bt);	
		// 不能参加时禁用按钮
		if(!canJoin){
			sbtn.setBackgroundResource(R.drawable.icon_signup_off_2);
			collectbt.setBackgroundResource(R.drawable.icon_collect_text_on_2);
			collect.setClickable(false);
			collect.setOnClickListener(null);
			signup.setClickable(false);
			signup.setOnClickListener(null);
		}else{
			String sigup_key;
			// 本地记录已报名时，标记为已报名
			if(MyApplication.getInstance().mUser!=null&&!TextUtils.isEmpty(MyApplication.getInstance().mUser.mobile)){
				sigup_key = MyApplication.getInstance().mUser.mobile+"_"+hdId;
				String bglSignUpValue=CustomSharedPreferences.getSharedPreferencesValue(this, "Preferences_signup", sigup_key);
				if(Content.DEBUG){
					Log.e("debug", "setCollectView bglSignUpValue="+bglSignUpValue);
				}
				if(bglSignUpValue.equals("1")){
					eventcop="2";		
				}
			}
			
			// Listeners are attached first and then removed by the locked and unknown branches, so
			// only states "0" and "1" keep them.
			collect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onCollect();
				}
			});
			signup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onSignUp();
				}
			});
			// 未收藏
			if (eventcop != null && eventcop.equals("0")) {
				sbtn.setBackgroundResource(R.drawable.icon_signup_on);
				collectbt.setBackgroundResource(R.drawable.icon_collect_text_on);
				collect.setClickable(true);
				signup.setClickable(true);
				// 收藏
			} else if (eventcop != null && eventcop.equals("1")) {
				sbtn.setBackgroundResource(R.drawable.icon_signup_on);
				collectbt.setBackgroundResource(R.drawable.icon_collect_text_off);
				collect.setClickable(true);
				signup.setClickable(true);
				// 已报名（成功后锁定按钮）
			} else if (eventcop != null && eventcop.equals("2")) {
				sbtn.setBackgroundResource(R.drawable.icon_signup_off);
				collectbt.setBackgroundResource(R.drawable.icon_collect_text_on_2);
				collect.setClickable(false);
				collect.setOnClickListener(null);
				signup.setClickable(false);
				signup.setOnClickListener(null);
			}else if (eventcop != null && eventcop.equals("3")) {
				sbtn.setBackgroundResource(R.drawable.icon_signup_off);
				collectbt.setBackgroundResource(R.drawable.icon_collect_text_on_2);
				collect.setClickable(false);
				collect.setOnClickListener(null);
				signup.setClickable(false);
				signup.setOnClickListener(null);
			} else {
				// With null or unknown state, the images are left as they were and only the
				// listeners are cleared.
				collect.setOnClickListener(null);
				signup.setOnClickListener(null);
			}
		}
	}

	private LinearLayout errorView;

	private void showErrorView() {
		if (errorView != null) {
			errorView.setVisibility(View.VISIBLE);
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

	}

	/**
	 * 控制电话拨打
	 */
	private void onCall() {
		// Also skips the literal string "null", which can arrive as the phone extra.
		if (!TextUtils.isEmpty(mobile) && !mobile.equals("null")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("是否拨打\n" + mobile);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					toCall();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * 去打电话
	 */
	private void toCall() {
		// Checked again because this runs later, from the dialog's confirm button; ACTION_CALL
		// dials the trimmed number at once, without the dialer screen.
		if (!TextUtils.isEmpty(mobile) && !mobile.equals("null")) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ mobile.trim()));
			startActivity(intent);
		}
	}

	/** 控制 报名 */
	private void onSignUp() {
		// When not logged in, it opens login with request code 9001, and onActivityResult calls
		// this again on RESULT_OK.
		if (!mApp.mUser.isLogin()) {// 未登陆状态
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("action", "Login_action_Signup");
			startActivityForResult(i, 9001);
			return;
		}
		
		// Passes the event id and the title plus the time and num extras of the launching intent;
		// the result comes back as request 500.
		Intent i=new Intent(this,SignupInfo2Activity.class);
		i.putExtra("id", hdId);
		i.putExtra("title",title);
		i.putExtra("time",getIntent().getStringExtra("time"));
		i.putExtra("num",getIntent().getStringExtra("num"));
		startActivityForResult(i,500);
	}

	/**
	 * 控制 收藏和取消收藏
	 */
	private void onCollect() {
		// Same login detour as sign-up, but with request code 9000.
		if (!mApp.mUser.isLogin()) {// 未登陆状态
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("action", "Login_action_Collect");
			startActivityForResult(i, 9000);
			return;
		}
		// 如果是(已收藏)状态
		if (eventcop != null && eventcop.equals("1")) {
			OnCollectOrCancelAction(hdId, "/index.php?app=api&mod=event&act=delattention");
		} else if (eventcop != null && eventcop.equals("0")) {
			OnCollectOrCancelAction(hdId, "/index.php?app=api&mod=event&act=attention");
		}
	}

	private void showProgressDialog() {
		// A redirect or a followed link starts a new load before the last one finished.
		hideProgressDialog();
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("请稍候......");
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);

		mpDialog.show();
	}

	private void hideProgressDialog() {
		if (mpDialog != null && mpDialog.isShowing()) {
			mpDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any spinner left open by an unfinished page load.
		hideProgressDialog();
	}

	@Override
	public void onCancel(Platform platform, int arg1) {
		if (Content.DEBUG) {
			Log.e("debug",
					"OneKeyShareCallback  onCancel Platform.name="
							+ platform.getName());
		}
		if (Content.DEBUG) {
			Log.e("debug", "OneKeyShareCallback  onCancel arg1=" + arg1);
		}

		// 通过Handler显示提示
		Message msg = new Message();
		msg.obj = "取消" + Content.getPlatformChineseName(platform.getName())
				+ "分享！";
		msg.what = 0;
		shareHandler.sendMessage(msg);
	}

	@Override
	public void onComplete(Platform platform, int arg1,
			HashMap<String, Object> arg2) {
		if (Content.DEBUG) {
			Log.e("debug",
					"OneKeyShareCallback  onComplete Platform.name="
							+ platform.getName());
		}
		if (Content.DEBUG) {
			Log.e("debug", "OneKeyShareCallback  onComplete arg1=" + arg1);
		}

		Message msg = new Message();
		msg.obj = Content.getPlatformChineseName(platform.getName())
				+ "分享成功！";
		msg.what = 1;

		shareHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform platform, int arg1, Throwable arg2) {
		if (Content.DEBUG) {
			Log.e("debug",
					"OneKeyShareCallback  onError Platform.name="
							+ platform.getName());
		}
		if (Content.DEBUG) {
			Log.e("debug", "OneKeyShareCallback  onError arg1=" + arg1);
		}

		Message msg = new Message();
		msg.obj = Content.getPlatformChineseName(platform.getName())
				+ "分享失败：" + arg2.getMessage();

		msg.what = -1;

		shareHandler.sendMessage(msg);

		arg2.printStackTrace();
	}

	/**
	 * Posts the full endpoint URL, event id and token pair through HttpAsyncTask with its progress
	 * shown; the response string is passed to parseJsonData by the callback.
	 */
	private void OnCollectOrCancelAction(String id, String uri) {
		HashMap<String, String> map = new HashMap<String, String>();		
		map.put("website", Content.SERVER_URL_PRE + uri);
		map.put("id", id);
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);

		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response);
			}
		});

		task.execute(map);
	}

	/**
	 * On status "1", flips eventcop between "0" and "1". Adding a favourite also bumps a counter:
	 * with eventcop "0" and the counter at 3, the state becomes "1" and the counter 4. The new
	 * state goes into mApp.dataMap and the buttons are redrawn.
	 */
	private void parseJsonData(String response) {
		if (Content.DEBUG) {
			Log.e(getClass().getSimpleName(), "parseJsonData response="
					+ response);
		}

		// The default text is toasted when the response is empty or lacks status or info.
		String statecode, message = "未知错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");

				if (statecode.equals("1")) {
					if (eventcop != null) {
						if (eventcop.equals("1")) {// 如果是(已收藏)状态
							eventcop = "0";

						} else if (eventcop.equals("0")) {// 如果是(未收藏)状态
							eventcop = "1";
							// 增加新消息
							int number = CustomSharedPreferences.getSharedPreferencesIntValue(this, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_MYHUODONG");
							number++;
							CustomSharedPreferences.saveSharedPreferences(this, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_MYHUODONG", number);
						}
					}
					mApp.dataMap.put("data_map_collect_hd_event_cop", eventcop);
					setCollectView(canJoin);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// The base call finishes this activity; in push mode, the main tabs screen is started
		// afterwards.
		super.onBackPressed();
		toMainView();
	}

	public void toMainView() {
		if (!TextUtils.isEmpty(action) && action.equals("push")) {
			// CLEAR_TOP with SINGLE_TOP reuses an existing tabs instance in the task and closes
			// the activities above it instead of stacking a new one.
			Intent i = new Intent(this, MainFragmentTabs.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
	}
	@Override
	public boolean onDown(MotionEvent e) {
		if(Content.DEBUG){
			Log.e("debug", "onDown");                
		}
		
		return false;			
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if(Content.DEBUG){
			Log.e("debug", "onFling e1.getY()="+e1.getY()+";e2.getY()="+e2.getY());                
		}
		// Any fling shows the bar; it returns false so the fling still reaches the WebView.
		showBottomBar();
		// 滑动方向只做判断，不做处理
		if(e1.getY()-e2.getY()>40){
		}else if(e2.getY()-e1.getY()>40){
		}
		
		return false;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		if(Content.DEBUG){
			Log.e("debug", "onLongPress");                
		}
		
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Any scroll hides the bar; it returns false so the WebView still scrolls.
		hideBottomBar();
		if(Content.DEBUG){
			Log.e("debug", "onScroll e1.getY()="+e1.getY()+";e2.getY()="+e2.getY());                
		}
		
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		if(Content.DEBUG){
			Log.e("debug", "onShowPress");                
		}
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if(Content.DEBUG){
			Log.e("debug", "onSingleTapUp");                
		}
		return false;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every gesture handler returns false, so the event also reaches the WebView's own
		// handling for scrolling and link taps.
		return detector.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// After a successful login, it retries the favourite or sign-up that needed it.
		if(requestCode==9000&&resultCode==RESULT_OK){
			onCollect();
		}else if(requestCode==9001&&resultCode==RESULT_OK){
			onSignUp();
		}else if(requestCode==500&&resultCode==RESULT_OK){
			// The sign-up screen returning action 1 passes its data to this screen's caller and
			// closes this page.
			int resultAction=data.getIntExtra("action", -1);
			if(resultAction==1){
				setResult(RESULT_OK,data);
				finish();
			}
		}
	}
	
	/**
	 * 当webview拖动时，隐藏底部收藏报名栏(有动画效果)
	 */
	private void hideBottomBar() {				
		// Only the event mode has a bar; the isShown check keeps the slide animation from
		// restarting on every scroll event.
		if( !TextUtils.isEmpty(action) && action.equals("action_web_detail_huodong") && bottomView!=null){
			if (bottomView.isShown()) {
				bottomView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
				bottomView.setVisibility(View.GONE);
			}
		}
	}
	private void showBottomBar() {
		if( !TextUtils.isEmpty(action) && action.equals("action_web_detail_huodong") && bottomView!=null){
			if (!bottomView.isShown()) {
				bottomView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
				bottomView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs just after onCreate, and it picks up a sign-up recorded in preferences
		// while another screen was open.
		if( !TextUtils.isEmpty(action) && action.equals("action_web_detail_huodong")){
			//重新设置收藏报名
			setCollectView(canJoin);
		}
	}
}
