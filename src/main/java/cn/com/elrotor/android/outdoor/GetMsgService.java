package cn.com.elrotor.android.outdoor;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetMsgService extends Service {

	MyApplication mApp;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if (Content.DEBUG) Log.e("GetMsgService", "service onCreate");
		mApp = (MyApplication) getApplication();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (Content.DEBUG) Log.e("GetMsgService", "service onStart"+" startId="+startId);	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Content.DEBUG) Log.e("GetMsgService", "service onStartCommand"+" flags="+flags);
		if (Content.DEBUG) Log.e("GetMsgService", "service onStartCommand"+" startId="+startId);
		startMsgThread();
		return super.onStartCommand(intent, flags, startId);
	}

    private Thread mThread;
    private void startMsgThread() {
        if (mThread == null) {
        	mThread = new Thread(msgRunnable);
        }
        if(!mThread.isAlive()){
        	mThread.start();
        }
    }
    
    // Polls the server for new messages every 30 seconds while the app is not in the background,
    // until onDestroy interrupts the thread
    Runnable msgRunnable = new Runnable() {

		public void run() {
			while (true) {
				if (isBackground(GetMsgService.this) == false) {
					holdAndGetNewMsgAction();
				}
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
    };

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mThread != null) {
			mThread.interrupt();
		}
	}
    
    public static boolean isBackground(Context context) {
    	boolean background = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			if (Content.DEBUG) Log.e("isBackground", "appProcess.processName=" + processInfo.processName);
			if (processInfo.processName.equals(context.getPackageName())) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					if (Content.DEBUG) Log.e("isBackground", String.format("Background App:%s", processInfo.processName));
					background = true;
				} else {
					if (Content.DEBUG) Log.e("isBackground", String.format("Foreground App:%s", processInfo.processName));
					background = false;
				}
				break;
			}
		}
		return background;
    }

    @SuppressWarnings("deprecation")
	public static boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
    		if (Content.DEBUG) Log.e("isApplicationBroughtToBackground", "topActivity.getPackageName()="+topActivity.getPackageName());
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
            	if (Content.DEBUG) Log.e("isBackground", "app is in Background");
                return true;
            }
        }
        return false;
    }
    
    private void holdAndGetNewMsgAction () {
    	String mac = Content.getLocalMacAddressUUID(GetMsgService.this);
    	HashMap<String, String> map = new HashMap<String, String>();	
		map.put("website", Content.SERVER_URL_PRE+"/index.php?app=api&mod=Message&act=newmsg");
		map.put("mac", mac);
		if (mApp != null && mApp.mUser != null && mApp.mUser.isLogin())
		{
			map.put("oauth_token", mApp.mUser.oauth_token);
			map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
			if (Content.DEBUG) Log.e("debug", "holdAndGetNewMsgAction oauth_token=***");
			if (Content.DEBUG) Log.e("debug", "holdAndGetNewMsgAction oauth_token_secret=***");
		}
		
		final String time_gg = CustomSharedPreferences.getSharedPreferencesValue(GetMsgService.this, "Preferences_UpdateTime", "KEY_UPDATETIME_GONGGAO");
		final String time_gl = CustomSharedPreferences.getSharedPreferencesValue(GetMsgService.this, "Preferences_UpdateTime", "KEY_UPDATETIME_GONGLUE");
		final String time_hd = CustomSharedPreferences.getSharedPreferencesValue(GetMsgService.this, "Preferences_UpdateTime", "KEY_UPDATETIME_HUODONG");
		final String time_xt = CustomSharedPreferences.getSharedPreferencesValue(GetMsgService.this, "Preferences_UpdateTime", "KEY_UPDATETIME_XIAOXI");
		final String time_sx = CustomSharedPreferences.getSharedPreferencesValue(GetMsgService.this, "Preferences_UpdateTime", "KEY_UPDATETIME_SIXING");
		
		map.put("time_gg", time_gg);
		map.put("time_gl", time_gl);
		map.put("time_hd", time_hd);
		map.put("time_xt", time_xt);
		map.put("time_sx", time_sx);
		
		String response = HttpRequest(map);
		parseJsonData(response);
    }
    
    private String HttpRequest(HashMap<String, String> map)
    {
    	String strResult = "";
    	String url = map.get("website");
    	HttpPost httpRequest=new HttpPost(url);
    	List<NameValuePair> params=new ArrayList<NameValuePair>();
    	Set<Map.Entry<String, String>> set = map.entrySet();
    	for(Iterator<Map.Entry<String, String>> it = set.iterator(); it.hasNext();)
    	{
    		Map.Entry<String, String> pe = it.next();
    		if (!pe.getKey().equals("website"))
    		{
    			params.add(new BasicNameValuePair(pe.getKey(),pe.getValue()));
    		}
    	}
    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	try
    	{
    		httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
    		HttpResponse httpResponse = httpClient.execute(httpRequest);
    		if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
    		{
    			strResult=EntityUtils.toString(httpResponse.getEntity());
    		}
    	}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			if (Content.DEBUG) Log.e("Http", "UnsupportedEncodingException");
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
			if (Content.DEBUG) Log.e("Http", "ClientProtocolException");
		}
		catch (ConnectException ex)
		{
			ex.printStackTrace();
			if (Content.DEBUG) Log.e("Http", "ConnectException");
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			if (Content.DEBUG) Log.e("Http", "IOException");
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
    	return strResult;
    }
    
    private void parseJsonData(String response)
	{
		String statecode = "0";
		if (Content.DEBUG) Log.e(getClass().getSimpleName(), "parseJsonData response="+response);
		
		if (TextUtils.isEmpty(response))
		{
			return;
		}
		try
		{
			JSONObject jsonresponse = new JSONObject(response);
			statecode = jsonresponse.getString("status");
	    	jsonresponse.getString("info");
	    	
	    	if (statecode.equals("1")) {
	        	JSONArray data = jsonresponse.getJSONArray("data");
	        	// 广播标志
	        	boolean BroadCastFlag = false;
	        	for(int i=0; i<data.length(); i ++)
				{
	        		JSONObject tmp = data.getJSONObject(i);
					try {
						int type = tmp.getInt("type");
						int msg = tmp.getInt("msg");
						if (msg > 0) {
							BroadCastFlag = true;
							// 消息提醒
							switch (type) {
								case 1: //公告
									CustomSharedPreferences.saveSharedPreferences(this, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_GONGGAO", msg);
									break;
								case 2: //攻略
									CustomSharedPreferences.saveSharedPreferences(this, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_GONGLUE", msg);
									break;
								case 3: //活动
									CustomSharedPreferences.saveSharedPreferences(this, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_HUODONG", msg);
									break;
								case 4: //消息
									CustomSharedPreferences.saveSharedPreferences(this, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_XIAOXI", msg);
									break;
								case 5: //私信
									CustomSharedPreferences.saveSharedPreferences(this, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_SIXING", msg);
									break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        	// 广播
	        	if (BroadCastFlag) {
	        		Intent i = new Intent("Broadcast_action_newmsg");
	        		sendBroadcast(i);
	        	}
	    	}
			else
			{
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}
}
