/*
 * Runs the launch screen: onCreate fills the application-wide user, sends two background requests
 * and schedules splashhandler 3000 ms later. One request's response is written to the home data
 * file when non-empty. The other's response is split into four filter strings in the
 * "Preferences_Filter" shared preferences. Both responses are stored for later screens rather than
 * shown here. When the delay ends, the push service is configured and started, the main tabs are
 * opened and the splash is finished.
 */
package cn.com.elrotor.android.outdoor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.HomeDataFile;
import cn.com.elrotor.android.outdoor.unit.User;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.com.elrotor.android.pn.client.ServiceManager;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Splash screen that fetches the filter options and the home data in the background. After a
 * fixed delay it starts the push service, opens MainFragmentTabs and closes itself.
 */
public class SplashActivity extends Activity{
	ImageView copyRight;
	MyApplication mApp;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		
		mApp = (MyApplication) getApplication();
		// Replaces the user held by the application on every launch; other screens, such as
		// UserInfo2Activity, read its oauth tokens from there.
		mApp.mUser = new User(this);
		
		initView();
		MobclickAgent.updateOnlineConfig(this); // 从服务器获取配置信息
		Handler handler=new Handler();
		getFilter();
		getHomeData();
		// The switch to the main tabs happens 3000 ms after onCreate, whether or not the two
		// requests above have answered by then.
		handler.postDelayed(new splashhandler(), 3000);
	}
	
	private void initView(){
	}
	
	private void getHomeData() {
		 HashMap<String, String> map = new HashMap<String, String>();
		 map.put("website", Content.SERVER_URL_PRE + "/index.php?app=api&mod=Index&act=index");
		 HttpAsyncTask task = new HttpAsyncTask(this);
		 task.setShowProgress(false);
		 task.setResponseCallback(new MyHttpResponse() {
		 @Override
		 public void HttpResponseCallback(String res) {
			 parseJsonData(res);
			 }
		 });
		 task.execute(map);
	 }
	

	 private void parseJsonData(String res) {
		 // An empty or null response leaves the previously written home data file as it was.
		 if(!TextUtils.isEmpty(res)){
		 HomeDataFile homedata = new HomeDataFile(this);
		 homedata.writeHomeDataFile(res);
		 }
		
	 }
	 
	 private void getFilter() {
		 HashMap<String, String> map = new HashMap<String, String>();
		 map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=eventcond&act=getEventCond");
		 HttpAsyncTask task = new HttpAsyncTask(this);
		 task.setShowProgress(false);
		 task.setResponseCallback(new MyHttpResponse() {
		 @Override
		 public void HttpResponseCallback(String res) {
			 parseFilterData(res);
			 }
		 });
		 task.execute(map);
	 }
	 
	
	
	 private void parseFilterData(String res) {
		if(Content.DEBUG){Log.e("debug", "parseFilterData response=" + res);}
		if(!TextUtils.isEmpty(res)){
		 try {
			// Parsing stops at the first missing key or bad value, and the catch below swallows
			// the exception. Any filter values saved before that point stay stored.
			JSONObject jobj = new JSONObject(res);
			String statecode = jobj.getString("status");
			// The value is discarded, but getString throws when "info" is absent, so a response
			// without it saves nothing.
			jobj.getString("info");
			
			// "data" is read before the status check, so a response with no "data" object ends in
			// the catch even when status is not "1".
			JSONObject data = jobj.getJSONObject("data");
			// Status is compared as the text "1". For
			// {"status":"1","info":"","data":{"order":..,"dest":..,"price":..,"days":..}}, the
			// four strings are stored under keys order, dest, price and days.
			if (statecode.equals("1")) {
				String order = data.getString("order");
				CustomSharedPreferences.saveSharedPreferences(this, "Preferences_Filter", "order", order);
				String dest  = data.getString("dest");
				CustomSharedPreferences.saveSharedPreferences(this, "Preferences_Filter", "dest", dest);
				String price = data.getString("price");
				CustomSharedPreferences.saveSharedPreferences(this, "Preferences_Filter", "price", price);
				String days  = data.getString("days");
				CustomSharedPreferences.saveSharedPreferences(this, "Preferences_Filter", "days", days);
			 }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	 }
	 
	 private void getXuZhiData() {
		 HashMap<String, String> map = new HashMap<String, String>();
		 map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=Baigongli&act=notice");
		 HttpAsyncTask task = new HttpAsyncTask(this);
		 task.setShowProgress(false);
		 task.setResponseCallback(new MyHttpResponse() {
		 @Override
		 public void HttpResponseCallback(String res) {
			 parseXuZhiData(res);
			 }
		 });
		 task.execute(map);
	 }
	 
	 private void parseXuZhiData(String res) {
		 if(Content.DEBUG){Log.e("debug", "parseXuZhiData response=" + res);}
			if(!TextUtils.isEmpty(res)){
			 try {
				JSONObject jobj = new JSONObject(res);
				String statecode = jobj.getString("status");
				jobj.getString("info");
				
				JSONObject data = jobj.getJSONObject("data");
				if (statecode.equals("1")) {
					String notice  = data.getString("notice");
					CustomSharedPreferences.saveSharedPreferences(this, "Preferences_notice", "key_notice", notice);
				 }
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		 
	 }
	 
	 
	 @Override
		public boolean dispatchKeyEvent(KeyEvent event) {
		    // swallow the back key while the splash is shown
		    if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
		        // Returning true consumes every back key event, both press and release, so the
		        // user cannot leave the splash before the timer fires.
		        return true;
		    }else{
		    	 return super.dispatchKeyEvent(event);
		    }
		}
	 
	 class splashhandler implements Runnable{
		@Override
		public void run() {
			startPushSeverice();
			
			Intent intent = new Intent(getApplication(), MainFragmentTabs.class);
			SplashActivity.this.startActivity(intent);
			// Finishing removes the splash from the back stack, so pressing back in
			// MainFragmentTabs does not return here.
			SplashActivity.this.finish();
		}
		 
	 }
	 
	private void startPushSeverice() {
		 ServiceManager mPushManager = new ServiceManager(this);
		 mPushManager.setNotificationIcon(R.drawable.ic_launcher);
		 // The account is the local MAC address plus ";cn.com.elrotor.android.outdoor", so it stays
		 // the same across launches on one device.
		 String user_account=mPushManager.getLocalMacAddress()+";cn.com.elrotor.android.outdoor";
		 // map push ids to the activities they open
		 ServiceManager.PushStartPackageAndActivity(this, "1", "2", "cn.com.elrotor.android.outdoor", "cn.com.elrotor.android.outdoor.WebDetailActivity");
		 // Ids "1" and "2" both open WebDetailActivity; id "3" opens MainFragmentTabs.
		 ServiceManager.PushStartPackageAndActivity(this, "2", "2", "cn.com.elrotor.android.outdoor", "cn.com.elrotor.android.outdoor.WebDetailActivity");
		 ServiceManager.PushStartPackageAndActivity(this, "3", "2", "cn.com.elrotor.android.outdoor", "cn.com.elrotor.android.outdoor.MainFragmentTabs");
	    
		 // The same account string serves as both user name and password.
		 ServiceManager.setUserNameAndPassword(this, user_account, user_account);
		 // Called last, after the icon, the activity mappings and the credentials have been set.
		 mPushManager.startService();
	 }

}
