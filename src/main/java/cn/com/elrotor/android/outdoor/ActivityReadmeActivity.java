/*
 * Shows the terms notice for the event whose id is in MyApplication.bigEventId and checks the
 * user's sign-up state for that event. onCreate first shows the notice cached in preferences, then
 * starts two async requests. The notice request refreshes the text and the cache. The event-action
 * request uses the user's oauth tokens and may show a dialog that closes the screen. The next
 * button works only while the box is ticked and a notice is present. It opens SignupInfoActivity
 * for result, and a RESULT_OK from it is passed back up.
 */
package cn.com.elrotor.android.outdoor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Terms screen for the current big event. On open it asks for the user's sign-up state, loads
 * the terms notice, and only moves on once the box is ticked and a notice is present.
 */
public class ActivityReadmeActivity extends BaseActivity
{	
	
	private TextView        mReadMeTV;
	private CheckBox        mAcceptCB;
	private Button          mNextBT;
	/**
	 * Terms text, seeded from the preferences cache and replaced by a fresh server copy; the next
	 * button refuses to proceed while it is empty.
	 */
	private String          notice;
	private MyApplication   mApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityreadme);
		mApp = (MyApplication)getApplication();
		setTitlerName_("服务条款" );
		// The cached copy lets initView show the terms at once, before any network reply.
		notice = CustomSharedPreferences.getSharedPreferencesValue(this,
				"Preferences_notice", "key_notice");
		getXuZhiData();
		initView();
		getData();
	}
	
	private void getData()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// Asks the Event action endpoint about this user and event; mApp.mUser must be non-null
		// since its tokens are read here.
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=Event&act=doAction");
		map.put("id", MyApplication.getInstance().bigEventId);
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		if (Content.DEBUG)
		Log.e(getClass().getSimpleName(),"getData website="+map.get("website"));
		if (Content.DEBUG)
		Log.e(getClass().getSimpleName(),"getData page="+map.get("page"));
		// credentials are masked so they never reach the log
		if (Content.DEBUG)
		Log.e(getClass().getSimpleName(),"getData oauth_token="+(TextUtils.isEmpty(map.get("oauth_token")) ? "" : "***"));
		if (Content.DEBUG)
		Log.e(getClass().getSimpleName(),"getData oauth_token_secret="+(TextUtils.isEmpty(map.get("oauth_token_secret")) ? "" : "***"));
		HttpAsyncTask task = new HttpAsyncTask(this);
		// Progress is shown for this request only; the notice request runs silently.
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse()
		{
			@Override
			public void HttpResponseCallback(String response)
			{
				parseJsonData(response);
			}
		});
		task.execute(map);
	}
	
	private void parseJsonData(String response)
	{
		if (Content.DEBUG)
		Log.e(getClass().getSimpleName(),"parseJsonData response="+response);
		// These defaults send an empty or unparsable reply into the error branch with the generic
		// message.
		String statecode = "0";
		String message = "未知错误！";
		String event_add = "0";
		String pay_status = "-1";
		if (!TextUtils.isEmpty(response))
		{
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("statecode");
				message = jsonresponse.getString("message");
				if (statecode.equals("1"))
				{
					event_add = jsonresponse.getString("event_add");
					pay_status = jsonresponse.getString("pay_status");
				}
				} catch (Exception e) {
					e.printStackTrace();
			}
		}
		AlertDialog.Builder alertDialog = null;
		if (statecode.equals("1"))
		{
			// If statecode is "1" but event_add is not "1", no dialog appears and the user stays
			// on the terms.
			if (event_add.equals("1"))
			{
				// Records the sign-up locally before the dialog, whatever the pay status.
				saveSignUp();
				String dialogmsg = "";
				if (pay_status.equals("1"))
					dialogmsg = "你已报名成功！";
				else
					dialogmsg = "你已报名，请支付相关费用！";
				// Copied into a final local so the click listener can read it.
				final String result = pay_status;
				if (null == alertDialog)
				{
					alertDialog = new AlertDialog.Builder(this);
					alertDialog.setMessage(dialogmsg);
					alertDialog.setCancelable(false);
					alertDialog.setTitle("提示");
				}
				alertDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() 
				{
			          @Override
			          public void onClick(DialogInterface dialog, int which) 
			          {
			        	  dialog.dismiss();
			        	  finish();
			        	  // For example, pay_status "0" shows the payment message, and confirming
			        	  // opens SignUpActivity with action "pay"; "1" only closes this screen.
			        	  if (!result.equals("1"))
			        	  {
			        		  Intent i = new Intent(ActivityReadmeActivity.this,SignUpActivity.class);
			        		  i.putExtra("action", "pay");
			        		  startActivity(i);
			        	  }
			          }
			      });
				alertDialog.create().show();
			}			
		}
		else
		{
			// Any statecode other than "1", including the default "0", shows the server message or
			// the fallback and closes the screen on confirm.
			if (null == alertDialog)
			{
				alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage(message);
				alertDialog.setCancelable(false);
				alertDialog.setTitle("提示");
			}
			alertDialog.setPositiveButton("确认", new DialogInterface.OnClickListener() 
			{
		          @Override
		          public void onClick(DialogInterface dialog, int which) 
		          {
		        	  dialog.dismiss();
		        	  finish();
		          }
		      });
			alertDialog.create().show();
		}	
	}
	
	private void getXuZhiData()
	{
		HashMap<String, String> map = new HashMap<String, String>();
		// The notice endpoint gets only the event id, with no credentials.
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=Baigongli&act=notice");
		map.put("id", MyApplication.getInstance().bigEventId);
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse()
		{
			@Override
			public void HttpResponseCallback(String response)
			{
				parseXuZhiData(response);
			}
		});
		task.execute(map);
	}
	
	private void parseXuZhiData(String response)
	{
		if (Content.DEBUG)
			Log.e("debug", "parseXuZhiData response=" + response);

		if (!TextUtils.isEmpty(response))
		{
			try
			{
				JSONObject jsonresponse = new JSONObject(response);
				// This endpoint uses status/info/data keys rather than statecode/message; a
				// missing key throws, is swallowed, and leaves the cached notice in place.
				String statecode = jsonresponse.getString("status");
				jsonresponse.getString("info");
				JSONObject data = jsonresponse.getJSONObject("data");

				if (statecode.equals("1"))
				{
					notice = data.getString("notice");
					// Overwriting the cache means the next opening shows this text before any
					// reply.
					CustomSharedPreferences.saveSharedPreferences(this,
							"Preferences_notice", "key_notice", notice);
					mReadMeTV.setText(notice);
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void saveSignUp()
	{
		 // The key joins mobile and event id, so mobile "123" with event "7" gives "123_7", stored
		 // as "1" in Preferences_signup.
		 String sigup_key = mApp.mUser.mobile+"_"+MyApplication.getInstance().bigEventId;
    	 HashMap<String, String> map = new HashMap<String, String>();
    	 map.put(sigup_key, "1");
    	 CustomSharedPreferences.saveSharedPreferences(this, "Preferences_signup", map);
	}
	
	private void initView()
	{
		mReadMeTV = (TextView) findViewById(R.id.readmetext);
		mAcceptCB = (CheckBox) findViewById(R.id.accept);
		mNextBT = (Button) findViewById(R.id.next);
		mNextBT.setText("确定");
		// The button starts with the off look; the checkbox listener switches both clickability
		// and background together.
		mNextBT.setBackgroundResource(R.drawable.nextbtn_off);
		if (!TextUtils.isEmpty(notice))
		mReadMeTV.setText(notice);
		mAcceptCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				if (isChecked)
				{
					mNextBT.setClickable(true);
					mNextBT.setBackgroundResource(R.drawable.nextbtn_on);
				} else
				{
					mNextBT.setClickable(false);
					mNextBT.setBackgroundResource(R.drawable.nextbtn_off);
				}
			}
		});
		mNextBT.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A ticked box alone is not enough: with no notice loaded or cached, clicks do
				// nothing.
				if (!TextUtils.isEmpty(notice))
				{
					Intent i = new Intent(ActivityReadmeActivity.this,SignupInfoActivity.class);
					// Request code 500 is matched in onActivityResult.
					startActivityForResult(i,500);
				}
			}
		});
		// Must follow setOnClickListener, which makes an Android view clickable; without it the
		// button would take clicks before the box is ticked.
		mNextBT.setClickable(false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful info screen also finishes this one and hands RESULT_OK to whoever started
		// it.
		if (requestCode==500&&resultCode==RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
	}
}
