/*
 * Shows the sign-up details held in MyApplication.mSignUpInfo for the user to confirm, then posts
 * them for the event id passed in the intent. The request also carries the user's oauth tokens
 * from myApp.mUser. The reply from HttpAsyncTask goes to parseJsonData. A statecode of "1" records
 * the sign-up locally, bumps the my-activities counter and opens a dialog. Each dialog button
 * finishes with RESULT_OK and an "action" extra of 0 or 1 for the caller.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;

public class SignUp2Activity extends BaseActivity  { 
	
	public static final String TAG = "SignUpActivity";
	public String truename = "";	
	public String mobile = "";
	public String place_address = "";
	public String idcard="";
    private TextView mNameTV;
    private TextView mIDNumber;
    private TextView mPhoneNumber;
    private TextView mResPointLabel;
    MyApplication myApp;
    private String hdid;
    public String action;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		
		action = getIntent().getStringExtra("action");
		// hdid is null if the starter sent no "id" extra. It is both posted as "id" and used in
		// the local sign-up key.
		hdid = getIntent().getStringExtra("id");
		setTitlerName_("信息确认");	
		initData();
		initView(true);
	}
    
	private void initData() {
		// myApp.mSignUpInfo and myApp.mUser are dereferenced later without null checks, so both
		// must be set before this screen opens.
		myApp = (MyApplication) getApplication();
		
	}

    public Button alipay;
    
	/**
	 * Fills the three labels from the shared sign-up info and hides the pick-up point row. The
	 * button is relabelled as a confirm action.
	 */
	private void initView(boolean isnetok) {

        mNameTV = (TextView) findViewById(R.id.nameinfo);
        mIDNumber = (TextView) findViewById(R.id.idnumberinfo);
        mPhoneNumber = (TextView) findViewById(R.id.phonenumberinfo);
        mResPointLabel = (TextView) findViewById(R.id.respointinfo);

		alipay = (Button) findViewById(R.id.alipay);
		alipay.setText("确定");
		alipay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The analytics event is sent before the request, so it counts taps, not
				// successful sign-ups.
				MobclickAgent.onEvent(SignUp2Activity.this, "PAYCOUNT");
				postSignUpInfo();				
			}
		});
		
		TextView hint = (TextView) findViewById(R.id.hint);
		hint.setText("请确认以下报名信息是否正确，填写正确的手机号领队才能联系到你噢！");
        
        mNameTV.setText(myApp.mSignUpInfo.getmName());
        mIDNumber.setText(myApp.mSignUpInfo.getmIDNumber());
        mPhoneNumber.setText(myApp.mSignUpInfo.getPhoneNumber());
        mResPointLabel.setVisibility(View.GONE);
	}


	/**
	 * The endpoint travels in the map under "website" next to the form fields, for HttpAsyncTask
	 * to read. Each tap starts a separate request.
	 */
	private void postSignUpInfo() {
		HashMap<String, String> map =new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE+"/?app=api&mod=Event&act=doAction3");
		map.put("id", hdid);
		map.put("truename", myApp.mSignUpInfo.getmName());
		map.put("idcard",  myApp.mSignUpInfo.getmIDNumber());
		map.put("mobile", myApp.mSignUpInfo.getPhoneNumber());
		
		map.put("oauth_token", myApp.mUser.oauth_token);
		map.put("oauth_token_secret", myApp.mUser.oauth_token_secret);
		   
		if(Content.DEBUG){Log.e("debug","postSignUpInfo website ="+map.get("website"));}
		if(Content.DEBUG){Log.e("debug","postSignUpInfo id ="+map.get("id"));}
		if(Content.DEBUG){Log.e("debug","postSignUpInfo place_id ="+map.get("place_id"));}
		if(Content.DEBUG){Log.e("debug","postSignUpInfo truename ="+map.get("truename"));}
		if(Content.DEBUG){Log.e("debug","postSignUpInfo idcard ="+map.get("idcard"));}
		if(Content.DEBUG){Log.e("debug","postSignUpInfo mobile ="+map.get("mobile"));}
		// The tokens are masked in the debug log, unlike the other fields.
		if(Content.DEBUG){Log.e("debug","postSignUpInfo oauth_token =***");}
		if(Content.DEBUG){Log.e("debug","postSignUpInfo oauth_token_secret =***");}
		
		HttpAsyncTask task = new HttpAsyncTask(SignUp2Activity.this);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {			
				parseJsonData(response);		
			}
		});
		task.execute(map);
	}
	
	/**
	 * statecode starts as "0" and message as a fallback text. An empty response or unparsable JSON
	 * therefore ends in a toast with that fallback.
	 */
	private void parseJsonData(String response){
		Log.e("debug", "parseJsonData response="+response);
		
		String statecode = "0";
		String message = "未知错误！";

		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("statecode");
				// statecode is assigned before message is read. For example, {"statecode":"1"}
				// sets "1", then the getString for "message" throws. The code still takes the
				// success path, showing the fallback text.
				message = jsonresponse.getString("message");
				if(statecode.equals("1")){
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} 
		if(statecode.equals("1")){
			saveSignUp();
			showSignUpSuccessDialog(message);				
		}else{
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * Returns RESULT_OK to the caller with the int extra "action" and closes this screen.
	 */
	private void finishSignUp(int action){
		Intent i = new Intent();
		i.putExtra("action", action);
		setResult(RESULT_OK, i);
    	finish();
	}
	
	private void saveSignUp() {
		// The key joins the user's mobile and the event id. For example, mobile "m" and id "42"
		// give "m_42" stored as "1" in "Preferences_signup".
		String sigup_key = myApp.mUser.mobile + "_" + hdid ;
		HashMap<String, String> map =new HashMap<String, String>();
		map.put(sigup_key, "1");
		CustomSharedPreferences.saveSharedPreferences(SignUp2Activity.this,
				"Preferences_signup", map);
		// Bumps the my-activities counter by one for the sign-up.
		int number= CustomSharedPreferences.getSharedPreferencesIntValue(this,"PREFERENCES_NEWMSG","KEY_UPDATETIME_MYHUODONG");
		// For example, a stored count of 3 becomes 4.
		number++;
		CustomSharedPreferences.saveSharedPreferences(this,
				"PREFERENCES_NEWMSG",
				"KEY_UPDATETIME_MYHUODONG", number);
	}
    
	private void showSignUpSuccessDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle("提示");
		
		// The positive button returns action 0 and the negative button returns action 1, both
		// through finishSignUp.
		builder.setPositiveButton("返回活动首页", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finishSignUp(0);
			}
		});
		
		builder.setNegativeButton("去我的活动", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finishSignUp(1);
			}
		});
		
		builder.create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 500 with RESULT_OK passes RESULT_OK back up and closes this screen;
		// other results are ignored.
		if(requestCode == 500 && resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}

	private static final int RQF_PAY = 1;

}
