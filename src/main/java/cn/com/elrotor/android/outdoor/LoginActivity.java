/*
 * Logs a user in with an account and password, stores the returned tokens and profile on the
 * application's user object, and then routes on the action extra the screen was started with. The
 * title-bar button calls onLogin only when both fields are filled. onLogin posts the credentials
 * with a device id and push tag, and the HTTP callback hands the reply to loginend. On status 1,
 * loginend fills mUser, records each signed-up activity, saves the user, and opens the sign-up
 * readme, opens share info, or returns RESULT_OK. Any other status shows the server's message. A
 * successful registration ends in the same routing.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.ActivityStatus;
import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.unit.DensityUtil;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
	private MyApplication mApp;
	private EditText	inputID;
	private EditText	inputPS;
	/**
	 * "signup" and "shareinfo" choose the next screen; null or any other value returns RESULT_OK
	 * to the caller.
	 */
	private String		action = null;
	private Button		register;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitlerName_(getString(R.string.login));
		action = getIntent().getStringExtra("action");
		mApp = (MyApplication) getApplication();
		initView();
	}
	private void initData() {}

	private void initView() {
		inputID = (EditText) findViewById(R.id.inputid);
		inputPS = (EditText) findViewById(R.id.inputpassword);
		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(onClick);
		// The right title-bar button becomes the submit button, 40dp square with a 10-pixel right
		// margin.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 40), DensityUtil.dip2px(this, 40));
		lp.setMargins(0, 0, 10, 0);
		getRight().setLayoutParams(lp);
		getRight().setBackgroundResource(R.drawable.icon_ok);
		getRight().setVisibility(View.VISIBLE);
		getRight().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = inputID.getText().toString();
				String ps = inputPS.getText().toString();
				// If either field is empty, nothing is sent and no message is shown.
				if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(ps)) {
					onLogin(email, ps);
				}
			}
		});
	}
	
	private void onLogin(String email, String ps) {
		// The same device id is sent as mac and, with the package name added after a semicolon, as
		// the push tag.
		String uuid = Content.getLocalMacAddressUUID(this);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE+"/index.php?app=api&mod=Oauth&act=authorize");
		map.put("login", email);
		map.put("login_password", ps);
		map.put("mac", uuid);
		map.put("push", uuid+";cn.com.elrotor.android.outdoor");
		map.put("apptype", "android");
		if (Content.DEBUG) Log.e("onClick", "onLogin login="+map.get("login"));
		if (Content.DEBUG) Log.e("onClick", "onLogin mac="+map.get("mac"));
		if (Content.DEBUG) Log.e("onClick", "onLogin push="+map.get("push"));
		if (Content.DEBUG) Log.e("onClick", "onLogin apptype="+map.get("apptype"));
		HttpAsyncTask logintask = new HttpAsyncTask(this);
		logintask.setResponseCallback(new MyHttpResponse() {
			
			@Override
			public void HttpResponseCallback(String response) {
				if (Content.DEBUG) Log.e("MyHttpResponse", "Response="+response);
				loginend(response);
			}
		});
		logintask.execute(map);
	}
	
	/**
	 * If the reply cannot be parsed, status stays -1 and info keeps its default, which leads to
	 * the toast branch. Fields go straight into mUser as they are read. A key missing after status
	 * is read as 1 leaves mUser partly filled, and the success path still runs.
	 */
	private void loginend(String response) {
		int status = -1;
		String info = "登陆出错！";
		try {
			JSONObject res = new JSONObject(response);
			status = res.getInt("status");
			info = res.getString("info");
			if (status == 1) {
				JSONObject data = res.getJSONObject("data");
				MyApplication myapp = (MyApplication)getApplication();
				String oauth_token = data.getString("oauth_token");
				String oauth_token_secret = data.getString("oauth_token_secret");
				myapp.mUser.oauth_token = oauth_token;
				myapp.mUser.oauth_token_secret = oauth_token_secret;
				JSONObject userInfo = data.getJSONObject("userInfo");
				myapp.mUser.mobile = userInfo.getString("mobile");
				myapp.mUser.uname = userInfo.getString("uname");
				myapp.mUser.email = userInfo.getString("email");
				myapp.mUser.sex = userInfo.getString("sex");
				myapp.mUser.truename = userInfo.getString("truename");
				myapp.mUser.idcard = userInfo.getString("idcard");
				myapp.mUser.is_pc = userInfo.getString("is_pc");
				myapp.mUser.avatar_middle = userInfo.getString("avatar_middle");
				myapp.mUser.avatar_small = userInfo.getString("avatar_small");
				myapp.mUser.avatar_url = userInfo.getString("avatar_url");
				myapp.mUser.space_link = userInfo.getString("space_link");
				// The list is replaced, not appended to, so entries from an earlier login do not
				// carry over.
				myapp.mUser.activityStatusList = new ArrayList<ActivityStatus>();
				
				JSONArray activityStatusList = data.getJSONArray("activityStatus");
				for (int j=0; j<activityStatusList.length(); j++) {
					JSONObject obj = activityStatusList.getJSONObject(j);
					ActivityStatus astatus = new ActivityStatus();
					astatus.gid = obj.getInt("gid");
					astatus.isSigned = obj.getBoolean("isSigned");
					astatus.name = obj.getString("name");
					myapp.mUser.activityStatusList.add(astatus);
					// Only signed activities are written; unsigned ones leave any stored value as
					// it was.
					if (astatus.isSigned)
						saveActionSignUpInfo(astatus.gid, "1");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (status == 1) {
			Log.e("debug", "service loginstart");
			// mApp and myapp are the same application object, so this saves the fields set above.
			mApp.mUser.save(this);
			if (!TextUtils.isEmpty(action) && action.equals("signup")) {
				// finish only marks this screen to close, so the next activity still starts.
				finish();
				Intent i = new Intent(this,ActivityReadmeActivity.class);
				startActivity(i);
			} else if(!TextUtils.isEmpty(action) && action.equals("shareinfo")) {
				finish();
				Intent i = new Intent(this,ShareInfoActivity.class);
				startActivity(i);
			} else {
				setResult(RESULT_OK);
				finish();
			}
		} else {
			Toast.makeText(LoginActivity.this, info, Toast.LENGTH_SHORT)
			.show();
		}
	}

	private void saveActionSignUpInfo(int id, String status) {
		// The key is the user's mobile followed by "_" and the gid, for example the mobile plus
		// "_5" for gid 5, so flags are kept per user and activity.
		String sigup_key = mApp.mUser.mobile+"_"+id;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(sigup_key, status);
		CustomSharedPreferences.saveSharedPreferences(LoginActivity.this,
				"Preferences_signup",
				map);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private View.OnClickListener onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register:
				Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
				// Request code 1000 is what onActivityResult matches.
				startActivityForResult(i, 1000);
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful registration routes like a login.
		if (requestCode == 1000 && resultCode == RESULT_OK) {
			if (!TextUtils.isEmpty(action) && action.equals("signup")) {
				finish();
				Intent i = new Intent(this,ActivityReadmeActivity.class);
				startActivity(i);
			} else if(!TextUtils.isEmpty(action) && action.equals("shareinfo")) {
				finish();
				Intent i = new Intent(this,ShareInfoActivity.class);
				startActivity(i);
			} else {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
}
