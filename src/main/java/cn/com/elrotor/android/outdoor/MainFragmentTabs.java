/*
 * Hosts the app's main screen: a FragmentTabHost with three tabs, switched from a bottom
 * RadioGroup, under a custom action bar whose buttons act on whichever tab fragment is current.
 * onCreate wires the views and starts several background jobs: a filter-options request cached to
 * preferences, a first-launch message request turned into system notifications, the message
 * service, an asset copy and an update check. Update results arrive through the Observer callback,
 * and new-message broadcasts arrive through a receiver registered between onStart and onStop; both
 * go through handler2 before the UI is touched. The second and third tabs need a login, and a
 * LoginActivity result with request code 111 or 222 opens the tab the user asked for. mSelectRadio
 * remembers the last accepted radio so a refused switch can be rolled back.
 */
package cn.com.elrotor.android.outdoor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.DensityUtil;
import cn.com.elrotor.android.outdoor.unit.User;
import cn.com.elrotor.android.outdoor.unit.saveAssetsToSd;
import cn.com.elrotor.android.outdoor.versionupdate.AutoUpdateApk;
import cn.com.elrotor.android.outdoor.versionupdate.UpdateInfo;
import cn.com.elrotor.android.outdoor.widget.BadgeView;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFragmentTabs extends SherlockFragmentActivity implements
		RadioGroup.OnCheckedChangeListener, Observer {
	ImageView ico1;
	/**
	 * Filled in by the fragments through setFragmentTab2/setFragmentTab3 and null until then, so
	 * every listener checks them before use.
	 */
	private FragmentTab2 tab2;
	private FragmentTab3 tab3;
	/** 升级信息处理 <br/> */
	private static final int UPDATE_CLIENT_MSG = 0x08000;
	/**
	 * Tags given to newTabSpec and setCurrentTabByTag; the addTab order in onCreate makes
	 * TAB_ITEM_2, 3 and 4 tab indices 0, 1 and 2.
	 */
	public static final String TAB_ITEM_2 = "tabItem2";
	public static final String TAB_ITEM_3 = "tabItem3";
	public static final String TAB_ITEM_4 = "tabItem4";

	ActionBar.Tab Tab1, Tab2, Tab3, Tab4;
	/** 更新Apk <br/> */
	private AutoUpdateApk autoUpdate;
	/**
	 * Kept in a field because the dialog's OK listener reads it after showUpdataDialog has
	 * returned.
	 */
	private Uri installUri = null;
	public RadioButton m_radio1, m_radio2, m_radio3;
	/**
	 * Radio of the tab last actually shown; onCheckedChanged re-checks it when a login-guarded tab
	 * is refused.
	 */
	public RadioButton mSelectRadio;
	private RadioGroup group;
	private FrameLayout bottomBarView;
	private BadgeView badge2, badge3, badge4;
	private RadioButton badgebg_2, badgebg_4;
	private ImageView badgebg_3;
	private FragmentTabHost mTabHost;
	private Button left, right;
	private TextView mTitleTV;
	private View customNav;
	private MyApplication mApp;
	Fragment fragmentTab1 = new FragmentTab1();
	FragmentTab2 fragmentTab2 = new FragmentTab2();
	Fragment fragmentTab3 = new FragmentTab3();
	Fragment fragmentTab4 = new FragmentTab4();
	/**
	 * Seeded from the clock and used for both PendingIntent request codes and notification ids, so
	 * successive notifications normally get separate ids instead of replacing one another.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	private NotificationManager notificationManager;
	private long mExitTime;// 连按两次退出返回键退出程序使用变量
	/**
	 * handler2 message code posted when a new-message broadcast arrives.
	 */
	private final int NEWMSG_ISRECIVED = 0x7000;
	private newMsgReceicer mNewMsgReceicer;
	/**
	 * Uses tab indices, not tags: on index 0 it refreshes tab2's list, on index 1 it hands the tap
	 * to tab3, and on index 2 it does nothing.
	 */
	private View.OnClickListener rightlistener1 = new View.OnClickListener() {
		public void onClick(View v) {
			if (mTabHost != null) {
				int index = mTabHost.getCurrentTab();
				if (index == 0 && tab2 != null) {
					tab2.refreshList();
				} else if (index == 1 && tab3 != null) {
					tab3.onClickRightBtn();
				}
			}
		}
	};
	/**
	 * Opens tab2's title popup anchored on the custom title bar; only acts while the first tab is
	 * current.
	 */
	private View.OnClickListener ico1listener = new View.OnClickListener() {
		public void onClick(View v) {
			if (Content.DEBUG)
				Log.e("debug", "ico1  onclick");
			if (mTabHost != null) {
				int index = mTabHost.getCurrentTab();
				if (Content.DEBUG)
					Log.e("debug", "titlername  index=" + index);
				if (index == 0 && tab2 != null) {
					tab2.onPopTitleSelect(customNav);
				}
			}
		}
	};
	/**
	 * Same action as ico1listener, so a tap on the title text or on the icon opens the same popup.
	 */
	private View.OnClickListener titlelistener = new View.OnClickListener() {
		public void onClick(View v) {
			if (Content.DEBUG)
				Log.e("debug", "titlername  onclick");
			if (mTabHost != null) {
				int index = mTabHost.getCurrentTab();
				if (Content.DEBUG)
					Log.e("debug", "titlername  index=" + index);
				if (index == 0 && tab2 != null) {
					tab2.onPopTitleSelect(customNav);
				}
			}
		}
	};

	/**
	 * Returns early while the activity is finishing, because the window a dialog needs may already
	 * be gone.
	 */
	private void showUpdataDialog(String versionName, Uri filePath) {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builer = new AlertDialog.Builder(MainFragmentTabs.this);
		installUri = filePath;
		builer.setTitle("版本升级");
		builer.setMessage(versionName + "发布了，赶紧升级哟！");
		// 点确定按钮时安装已下载的apk
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A VIEW intent with the APK MIME type hands the downloaded file to the system
				// package installer.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setDataAndType(installUri,
						"application/vnd.android.package-archive");

				startActivity(intent);

			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there even when the
	 * update observer or the broadcast path posts from elsewhere.
	 */
	private Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NEWMSG_ISRECIVED: {
				refreshNewMsg();
				break;
			}
			case UPDATE_CLIENT_MSG: {
				UpdateInfo updateInfo = (UpdateInfo) msg.obj;
				showUpdataDialog(updateInfo.getVersionName(),
						Uri.parse("file://" + updateInfo.getFilePath()));
				break;
			}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmenttabs);

		// 初始化第三方互动SDK
		ShareSDK.initSDK(this);

		// 友盟库
		MobclickAgent.updateOnlineConfig(this);
		getFilter();

		// 增加接收广播
		mNewMsgReceicer = new newMsgReceicer();
		// setup must run before any addTab call; tab fragments are placed in the realtabcontent
		// container.
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(),
				R.id.realtabcontent);

		mApp = (MyApplication) getApplication();
		mApp.mUser = new User(this);

		// 开启service
		startMsgService();
		// Copies the bundled launcher icon to a vocoutdoor folder on external storage in the
		// background.
		saveAssetsToSd task = new saveAssetsToSd(this);
		task.execute("ic_launcher.png",
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/vocoutdoor");
		// 得到NotificationManager
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// Inflated with no parent; set as the custom view a second time with fill-parent, centred
		// layout params so it spans the bar.
		customNav = LayoutInflater.from(this).inflate(R.layout.custom_titler,
				null);
		left = (Button) customNav.findViewById(R.id.left);
		right = (Button) customNav.findViewById(R.id.right);
		ico1 = (ImageView) customNav.findViewById(R.id.ico1);
		// Both side buttons start hidden; onCheckedChanged shows the right one and gives it each
		// tab's icon and size.
		left.setVisibility(View.INVISIBLE);
		right.setVisibility(View.INVISIBLE);
		right.setBackgroundResource(R.drawable.btn_refresh);
		right.setOnClickListener(rightlistener1);
		ico1.setOnClickListener(ico1listener);
		mTitleTV = (TextView) customNav.findViewById(R.id.titlername);
		mTitleTV.setOnClickListener(titlelistener);
		actionBar.setCustomView(customNav);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
				ActionBar.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);

		bottomBarView = (FrameLayout) findViewById(R.id.bottombar);
		group = (RadioGroup) findViewById(R.id.main_radio);
		group.setOnCheckedChangeListener(this);

		m_radio1 = (RadioButton) findViewById(R.id.radio_button2);
		m_radio2 = (RadioButton) findViewById(R.id.radio_button3);
		m_radio3 = (RadioButton) findViewById(R.id.radio_button4);

		badgebg_2 = (RadioButton) findViewById(R.id.badgebg_2);
		badgebg_3 = (ImageView) findViewById(R.id.badgebg_3);
		badgebg_4 = (RadioButton) findViewById(R.id.badgebg_4);
		// Each badge is created, toggled and then hidden so all start invisible; only badge3 is
		// later shown, by refreshNewMsg.
		badge2 = new BadgeView(this, badgebg_2);
		badge2.setText("");
		badge2.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badge2.toggle();
		badge2.hide();

		badge3 = new BadgeView(this, badgebg_3);
		badge3.setText("");
		badge3.setBadgePosition(BadgeView.POSITION_TOP_LEFT);
		badge3.toggle();
		badge3.hide();

		badge4 = new BadgeView(this, badgebg_4);
		badge4.setText("");
		badge4.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badge4.toggle();
		badge4.hide();

		// Adding order fixes the tab indices the title listeners test against.
		mTabHost.addTab(
				mTabHost.newTabSpec(TAB_ITEM_2).setIndicator(
						getTabItemView(2)), FragmentTab2.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ITEM_3).setIndicator(
				getTabItemView(3)), FragmentTab3.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ITEM_4).setIndicator(
				getTabItemView(4)), FragmentTab4.class, null);
		Intent i = getIntent();
		String action = i.getStringExtra("action");
		// Hides the tab host's own view; tab switching is driven from the RadioGroup instead.
		mTabHost.setVisibility(View.GONE);
		initUpDate();
		// A launch from a notification built by setpush carries action "push" and the payload JSON
		// in NOTIFICATION_URI.
		if (!TextUtils.isEmpty(action) && action.equals("push")) {
			String type = "";
			try {
				String uri = i.getStringExtra("NOTIFICATION_URI");
				JSONObject objet = new JSONObject(uri);
				// type is assigned before the other reads, so if "id" or "uid" is missing it keeps
				// its value; if the extra is absent or not JSON it stays "" and the default tab is
				// opened.
				type = objet.getString("type");
				String id = objet.getString("id");
				String url_param = objet.getString("uid");

				if (type.equals("1")) {

				} else if (type.equals("2")) {

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Type "3" asks for the second tab, which needs a login; without one, login is started
			// with code 111 and onCreate returns early, skipping the first-launch check.
			if (type.equals("3")) {
				if (!mApp.mUser.isLogin()) {
					Intent ii = new Intent(MainFragmentTabs.this,
							LoginActivity.class);
					startActivityForResult(ii, 111);
					mSelectRadio = m_radio2;
					return;
				} else {
					mTabHost.setCurrentTabByTag(TAB_ITEM_3);
					m_radio2.setChecked(true);
					mSelectRadio = m_radio2;
					setActionBarBackground(2);
				}
			} else 
				{
				mTabHost.setCurrentTabByTag(TAB_ITEM_2);
				// If this changes the checked radio, onCheckedChanged runs and applies the first
				// tab's title and search button; setActionBarBackground(0) after it matches no
				// case and leaves that as is.
				m_radio1.setChecked(true);
				mSelectRadio = m_radio1;
				setActionBarBackground(0);
			}
		} else {
			mTabHost.setCurrentTabByTag(TAB_ITEM_2);
			m_radio1.setChecked(true);
			mSelectRadio = m_radio1;
			setActionBarBackground(0);
		}

		// The first-launch flag is cleared only after parseFirstJsonData gets status "1", so the
		// request is repeated on each start until one succeeds.
		boolean first = CustomSharedPreferences.getSharedPreferencesBooleanValue(
				this, "Preferences_first", "key_first");
		if(Content.DEBUG)Log.e("debug", " onCreat first="+first);
		if (first) {
			getFirstData();
		}
	}

	private void initUpDate() {
		autoUpdate = new AutoUpdateApk(getApplicationContext());
		// The observer is added before the check starts, so a result reported by the check reaches
		// update().
		autoUpdate.addObserver(this);
		AutoUpdateApk.enableMobileUpdates();
		autoUpdate.checkUpdatesManually();// 检查更新
	}

	/**
	 * Only indices 1 to 3 change the title and colour; 0 or any other value leaves the bar as it
	 * was.
	 */
	public void setActionBarBackground(int index) {
		if (Content.DEBUG)
			Log.e("debug", "setActionBarBackground index=" + index);
		switch (index) {
		case 1:
			getSupportActionBar().show();
			mTitleTV.setText("活动召集");
			customNav.setBackgroundColor(getResources().getColor(
					R.color.backcolor_title2));
			break;
		case 2:
			getSupportActionBar().show();
			mTitleTV.setText(R.string.tab3);
			customNav.setBackgroundColor(getResources().getColor(
					R.color.backcolor_title2));
			break;
		case 3:
			getSupportActionBar().show();
			mTitleTV.setText(R.string.tab4);
			customNav.setBackgroundColor(getResources().getColor(
					R.color.backcolor_title2));
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio_button2:
			m_radio1.setChecked(true);
			mSelectRadio = m_radio1;
			setActionBarBackground(1);
			mTabHost.setCurrentTabByTag(TAB_ITEM_2);
			// The first tab's search button is 25x25 dp with a 25 dp left margin and 5 dp on the
			// other sides, converted to pixels for the current density.
			LinearLayout.LayoutParams 	lp = new LinearLayout.LayoutParams(
					DensityUtil.dip2px(this, 25), DensityUtil.dip2px(
							this, 25));
			lp.setMargins(DensityUtil.dip2px(this, 25),
					DensityUtil.dip2px(this, 5), DensityUtil
							.dip2px(this, 5), DensityUtil.dip2px(this,
									5));
			right.setLayoutParams(lp);
			right.setBackgroundResource(R.drawable.btn_search);
			right.setVisibility(View.VISIBLE);
			ico1.setVisibility(View.VISIBLE);
			break;
		case R.id.radio_button3:
			if(!mApp.mUser.isLogin()){
				Intent i = new Intent(MainFragmentTabs.this,LoginActivity.class);
				startActivityForResult(i, 111);
				mSelectRadio.setChecked(true);
				return;
			}
			m_radio2.setChecked(true);
			mSelectRadio = m_radio2;
			setActionBarBackground(2);
			mTabHost.setCurrentTabByTag(TAB_ITEM_3);
			// The second tab's edit button is 36x18 dp, with the same margins as the search
			// button.
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					DensityUtil.dip2px(this, 36), DensityUtil.dip2px(
							this, 18));
			lp2.setMargins(DensityUtil.dip2px(this, 25),
					DensityUtil.dip2px(this, 5), DensityUtil
							.dip2px(this, 5), DensityUtil.dip2px(this,
									5));
			right.setLayoutParams(lp2);

			right.setBackgroundResource(R.drawable.icon_bj);
			right.setVisibility(View.VISIBLE);
			ico1.setVisibility(View.INVISIBLE);
			break;
		case R.id.radio_button4:
			// The analytics event is logged before the login check, so taps that are sent to login
			// are counted too.
			MobclickAgent.onEvent(MainFragmentTabs.this, "PERASONAL");
			if(!mApp.mUser.isLogin()){
				Intent i = new Intent(MainFragmentTabs.this,LoginActivity.class);
				startActivityForResult(i, 222);
				mSelectRadio.setChecked(true);
				return;
			}
			m_radio3.setChecked(true);
			mSelectRadio = m_radio3;
			setActionBarBackground(3);
			mTabHost.setCurrentTabByTag(TAB_ITEM_4);
			right.setVisibility(View.INVISIBLE);
			ico1.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}// end switch
	}

	/**
	 * Switches back to the first tab. The title comes from onCheckedChanged when the radio
	 * changes, because setActionBarBackground(0) sets nothing.
	 */
	public void showSY() {
		mTabHost.setCurrentTabByTag(TAB_ITEM_2);
		setActionBarBackground(0);
		m_radio1.setChecked(true);
		mSelectRadio = m_radio1;
	}

	private View getTabItemView(int index) {
		return LayoutInflater.from(this).inflate(R.layout.indicator, null);
	}

	/**
	 * Switches to the third tab (tag TAB_ITEM_4) by the same steps as the radio_button4 branch.
	 */
	public void showTab3() {
		m_radio3.setChecked(true);
		mSelectRadio = m_radio3;
		setActionBarBackground(3);
		mTabHost.setCurrentTabByTag(TAB_ITEM_4);
	}

	/**
	 * Only RESULT_OK switches tabs: 111 opens the second tab and 222 the third. Otherwise the
	 * radio restored in onCheckedChanged stays.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 111) {
				m_radio2.setChecked(true);
				mSelectRadio = m_radio2;
				setActionBarBackground(2);
				mTabHost.setCurrentTabByTag(TAB_ITEM_3);
			}
			if (requestCode == 222) {
				m_radio3.setChecked(true);
				mSelectRadio = m_radio3;
				setActionBarBackground(3);
				mTabHost.setCurrentTabByTag(TAB_ITEM_4);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 退出第三方登陆SDK
		ShareSDK.stopSDK(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		if ("autoupdate_got_update".equalsIgnoreCase((String) data)) {

			Message msg = new Message();
			msg.what = UPDATE_CLIENT_MSG;
			msg.obj = ((AutoUpdateApk) observable).getUpdateInfo();
			handler2.sendMessage(msg);

		}
	}

	/**
	 * Two back presses within 2000 ms exit. mExitTime starts at 0, so the first press always shows
	 * the toast. For example, presses at t=0 and t=1500 finish; a second press at t=2500 only
	 * shows the toast again.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(MainFragmentTabs.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				finish();

			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Paired with onPause so the analytics library can time each visible session.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The "website" entry carries the endpoint URL and "mac" a device identifier; the response
	 * goes to parseFirstJsonData.
	 */
	private void getFirstData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=Message&act=client_in");
		map.put("mac", Content.getLocalMacAddressUUID(this));
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {

			public void HttpResponseCallback(String response) {
				parseFirstJsonData(response);
			}

		});
		task.execute(map);

	}

	/**
	 * statecode starts at "0" and is set before any list parsing, so if a later list item throws,
	 * items already handled keep their notifications and status "1" still clears the first-launch
	 * flag.
	 */
	private void parseFirstJsonData(String response) {
		if(Content.DEBUG)Log.e("debug", "parseFirstJsonData response=" + response);

		String statecode = "0";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				JSONObject data = jsonresponse.getJSONObject("data");
				if (statecode.equals("1")) {
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject objet = (JSONObject) list.get(i);
						String title = objet.getString("title");
						String message = objet.getString("message");
						String uri = objet.getString("uri");
						// Each item's uri field is itself a JSON string; its type picks the
						// notification target, and the raw string is passed on as the notification
						// payload.
						JSONObject json1 = new JSONObject(uri);
						String type = json1.getString("type");
						setpush(type, title, message, uri);

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (statecode.equals("1")) {
			    CustomSharedPreferences.saveSharedPreferences(this, "Preferences_first", "key_first",
					false);
			}
		}

	}

	/**
	 * Types "1" and "2" open WebDetailActivity and "3" opens this activity; any other type posts
	 * nothing.
	 */
	private void setpush(String type, String title, String message,
			String uri) {

		Intent activitiIntent = null;
		if (type.equals("1")) {
			ComponentName runActivity = new ComponentName(
					"cn.com.elrotor.android.outdoor",
					"cn.com.elrotor.android.outdoor.WebDetailActivity");
			activitiIntent = new Intent();
			activitiIntent.setComponent(runActivity);

		} else if (type.equals("2")) {
			ComponentName runActivity = new ComponentName(
					"cn.com.elrotor.android.outdoor",
					"cn.com.elrotor.android.outdoor.WebDetailActivity");
			activitiIntent = new Intent();
			activitiIntent.setComponent(runActivity);

		} else if (type.equals("3")) {
			ComponentName runActivity = new ComponentName(
					"cn.com.elrotor.android.outdoor",
					"cn.com.elrotor.android.outdoor.MainFragmentTabs");
			activitiIntent = new Intent();
			activitiIntent.setComponent(runActivity);

		} else {
			return;
		}
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.tickerText = title;
		// setFlags replaces any earlier flags on the intent, and the addFlags calls after it add
		// to that set.
		activitiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activitiIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activitiIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		activitiIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activitiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// These extras are the ones onCreate reads when it is launched with action "push"; the
		// payload is trimmed before it is parsed there.
		activitiIntent.putExtra("action", "push");
		activitiIntent.putExtra("NOTIFICATION_TITLE", title);
		activitiIntent.putExtra("NOTIFICATION_MESSAGE", message);
		activitiIntent.putExtra("NOTIFICATION_URI", uri.trim());
		// A random request code keeps each notification's PendingIntent separate;
		// FLAG_UPDATE_CURRENT writes the new extras into any PendingIntent that matches.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				random.nextInt(), activitiIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// 通知栏内容
		notification.setLatestEventInfo(this, title, message, contentIntent);
		// 通知
		notificationManager.notify(random.nextInt(), notification);

	}

	// 启动GetMessageService
	private void startMsgService() {
		Intent i = new Intent(this, GetMsgService.class);
		// The explicit component already chooses the service; the action string is set on the
		// intent as well.
		i.setAction("cn.com.elrotor.android.outdoor.GetMsgService");
		startService(i);

	}

	// 刷新最新消息
	public void refreshNewMsg() {

		// Reads five unread counters from the PREFERENCES_NEWMSG store, but only the xiaoxi count
		// changes the UI.
		int gonggaoMsg = CustomSharedPreferences.getSharedPreferencesIntValue(this,
				"PREFERENCES_NEWMSG", "KEY_UPDATETIME_GONGGAO");
		if (gonggaoMsg > 0) {
			if(Content.DEBUG)Log.e("debug", "refreshNewMsg gonggaoMsg=" + gonggaoMsg);
		}
		int gonglueMsg = CustomSharedPreferences.getSharedPreferencesIntValue(this,
				"PREFERENCES_NEWMSG", "KEY_UPDATETIME_GONGLUE");
		if (gonglueMsg > 0) {
			if(Content.DEBUG)Log.e("debug", "refreshNewMsg gonglueMsg=" + gonglueMsg);
		}
		int huodongMsg = CustomSharedPreferences.getSharedPreferencesIntValue(this,
				"PREFERENCES_NEWMSG", "KEY_UPDATETIME_HUODONG");
		if (huodongMsg > 0) {
			if(Content.DEBUG)Log.e("debug", "refreshNewMsg huodongMsg=" + huodongMsg);
		}
		int xiaoxiMsg = CustomSharedPreferences.getSharedPreferencesIntValue(this,
				"PREFERENCES_NEWMSG", "KEY_UPDATETIME_XIAOXI");
		if (xiaoxiMsg > 0) {
			if(Content.DEBUG)Log.e("debug", "refreshNewMsg xiaoxiMsg=" + xiaoxiMsg);

			// Counts above 99 show "99+", counts from 1 to 99 show the number, and anything else
			// hides badge3; e.g. 150 shows "99+" and 7 shows "7".
			if (xiaoxiMsg > 99) {
				badge3.setText("99+");
				badge3.show();
			} else if (xiaoxiMsg <= 0) {
				badge3.hide();
			} else {
				badge3.setText("" + xiaoxiMsg);
				badge3.show();
			}
		} else {
			badge3.hide();
		}
		int sixingMsg = CustomSharedPreferences.getSharedPreferencesIntValue(this,
				"PREFERENCES_NEWMSG", "KEY_UPDATETIME_SIXING");
		if (sixingMsg > 0) {
			if(Content.DEBUG)Log.e("debug", "refreshNewMsg sixingMsg=" + sixingMsg);
		}

	}

	// 注销广播接收器
	@Override
	protected void onStop() {
		// Undoes the registration made in onStart, so the receiver is only live while the activity
		// is started.
		super.onStop();
		unregisterNewMsgReceicer();
	}

	@Override
	protected void onStart() {
		// mNewMsgReceicer is created in onCreate, which runs before onStart, so it exists when it
		// is registered here.
		super.onStart();
		registerNewMsgReceicer();
	}

	// 注册广播接收器
	private void registerNewMsgReceicer() {
		IntentFilter filter = new IntentFilter();
		// Only broadcasts with exactly this action string reach the receiver.
		filter.addAction("Broadcast_action_newmsg");
		registerReceiver(mNewMsgReceicer, filter);
	}

	// 注销广播接收器
	private void unregisterNewMsgReceicer() {
		unregisterReceiver(mNewMsgReceicer);
	}

	/**
	 * Called by the fragment so the title bar listeners can reach it.
	 */
	public void setFragmentTab2(FragmentTab2 Fragment) {
		tab2 = Fragment;
	}

	public void setFragmentTab3(FragmentTab3 Fragment) {
		tab3 = Fragment;
	}

	// 上下显示隐藏
	public void showTopAndBottom() {
		// Acts only while the bar is not shown, so repeated calls don't replay the slide-in;
		// isShown is also false when an ancestor view is hidden.
		if (bottomBarView != null && !bottomBarView.isShown()) {
			bottomBarView.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_in_from_bottom));
			bottomBarView.setVisibility(View.VISIBLE);
			getSupportActionBar().show();
		}
	}

	public void HideTopAndBottom() {
		// Mirror of showTopAndBottom: slides the bottom bar out and hides the action bar, and only
		// while the bar is shown.
		if (bottomBarView != null && bottomBarView.isShown()) {
			bottomBarView.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_out_to_bottom));
			bottomBarView.setVisibility(View.GONE);
			getSupportActionBar().hide();
		}
	}

	/**
	 * true shows the icon_wc drawable and false the icon_bj edit icon, the one the second tab
	 * starts with.
	 */
	public void setTab3Right(boolean action) {
		if (action) {
			right.setBackgroundResource(R.drawable.icon_wc);
		} else {
			right.setBackgroundResource(R.drawable.icon_bj);
		}

	}

	// 获取活动，线路，价格，天数筛选项
	private void getFilter() {
		// Requests the activity, route, price and day filter options; the response is stored by
		// parseFilterData.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=eventcond&act=getEventCond");
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {

			public void HttpResponseCallback(String response) {
				parseFilterData(response);
			}

		});
		task.execute(map);

	}

	// 解析活动，线路，价格，天数数据格式
	private void parseFilterData(String response) {
		if(Content.DEBUG)Log.e("debug", "parseFilterData response=" + response);
		// Each key is saved as soon as it is read, so a missing key throws and stops there with
		// the earlier ones kept; e.g. without "price", order and dest are saved and price and days
		// are not.
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				String statecode = jsonresponse.getString("status");
				String infomsg = jsonresponse.getString("info");

				JSONObject data = jsonresponse.getJSONObject("data");
				if (statecode.equals("1")) {
					String order = data.getString("order");
					CustomSharedPreferences.saveSharedPreferences(this,
							"Preferences_Filter", "order", order);
					String dest = data.getString("dest");
					CustomSharedPreferences.saveSharedPreferences(this,
							"Preferences_Filter", "dest", dest);
					String price = data.getString("price");
					CustomSharedPreferences.saveSharedPreferences(this,
							"Preferences_Filter", "price", price);
					String days = data.getString("days");
					CustomSharedPreferences.saveSharedPreferences(this,
							"Preferences_Filter", "days", days);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Removes its fragment in the unselect transaction; selecting or reselecting a tab does
	 * nothing.
	 */
	public class TabListener implements ActionBar.TabListener {

		Fragment fragment;

		public TabListener(Fragment fragment) {
			this.fragment = fragment;
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.remove(fragment);

		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

		}

	}

	/**
	 * Only queues NEWMSG_ISRECIVED on handler2; the badge refresh then runs from that queue.
	 */
	private class newMsgReceicer extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(Content.DEBUG)Log.e("debug", "new msg is received");
			handler2.sendEmptyMessage(NEWMSG_ISRECIVED);
		}
	}

}
