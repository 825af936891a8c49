/*
 * Runs a sign-up form for nickname, phone number, password with confirmation, and sex, and
 * registers the account with the server. Tapping the title bar's right button validates the fields
 * and, if all pass, sends them through HttpAsyncTask. The response callback parses the JSON reply,
 * copies the returned tokens and profile fields into the application's user object and saves it.
 * It then returns RESULT_OK and closes, or shows the server's message. The sex radio listener and
 * the request share mSex, so the value sent is whichever button was checked last.
 */
package cn.com.elrotor.android.outdoor;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.DensityUtil;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	private String action = null;
	private RadioGroup sexGroup;
	private RadioButton sexMan;
	private RadioButton sexWoman;

	private EditText inputNickName;
	private EditText inputPhoneNumber;
	private EditText inputPS;
	private EditText confirmPS;

	/**
	 * Sex code sent as the "sex" parameter: 1 for the man button, 2 for the woman button. It
	 * starts at 1 to match the man button being checked on open.
	 */
	private int mSex = 1;
	private MyApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		setTitlerName_(getString(R.string.register));
		action = getIntent().getStringExtra("action");
		mApp = (MyApplication) getApplication();
		initView();
	}

	private void initView() {
		sexGroup = (RadioGroup) findViewById(R.id.sexgroup);
		sexMan = (RadioButton) findViewById(R.id.sex_man);
		sexWoman = (RadioButton) findViewById(R.id.sex_woman);

		inputNickName = (EditText) findViewById(R.id.inputnickname);
		inputPhoneNumber = (EditText) findViewById(R.id.inputphonenumber);
		inputPS = (EditText) findViewById(R.id.inputpassword);
		confirmPS = (EditText) findViewById(R.id.inputconfirmps);

		// The value is reset and the man button checked before the listener is attached, so the
		// initial state does not depend on a change event firing.
		mSex = 1;
		sexMan.setChecked(true);
		sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the two sex buttons leaves mSex unchanged.
				switch (checkedId) {
				case R.id.sex_man:
					mSex = 1;
					break;

				case R.id.sex_woman:
					mSex = 2;
					break;
				default:
					break;
				}
			}
		});
		
		// The right title button becomes a 40dp square, converted to pixels by DensityUtil.
		// setMargins takes raw pixels, so the 10 on the right is not density-scaled.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				DensityUtil.dip2px(this, 40), DensityUtil.dip2px(this, 40));
		lp.setMargins(0, 0, 10, 0);
		getRight().setLayoutParams(lp);
		getRight().setBackgroundResource(R.drawable.icon_ok);
		getRight().setVisibility(View.VISIBLE);
		getRight().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parseRegisterData();
			}
		});
	}

	/**
	 * Every check runs, and each failure overwrites errorinfo, so only the last failing check's
	 * message is shown. For example, an empty nickname together with mismatched passwords shows
	 * only the mismatch message. The phone check looks at length alone, so any 11 characters pass.
	 */
	private void parseRegisterData() {
		String uname = inputNickName.getText().toString();
		String phonenumber = inputPhoneNumber.getText().toString();
		String password = inputPS.getText().toString();
		String confirmps = confirmPS.getText().toString();
		boolean pass = true;
		String errorinfo = "";
		if (TextUtils.isEmpty(uname)) {
			pass = false;
			errorinfo = getString(R.string.name) + "不能为空！";
		}

		if (TextUtils.isEmpty(phonenumber)) {
			pass = false;
			errorinfo = getString(R.string.phonenumber) + "不能为空！";
		} 
		else
		{
			if(phonenumber.length()!=11)
			{
				pass = false;
				errorinfo = getString(R.string.phonenumber) + "应为11位！";
			}
		}

		// If either password field is empty, the empty message is used. Only when both are filled
		// are they compared, and the comparison with equals is exact and case-sensitive.
		if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirmps)) {
			pass = false;
			errorinfo = getString(R.string.password) + "不能为空！";
		} else {
			if (!password.equals(confirmps)) {
				pass = false;
				errorinfo = "密码不一致，请重新输入!";
			}
		}

		if (!pass) {
			Toast.makeText(this, errorinfo, Toast.LENGTH_SHORT).show();
		} else {
			onRegister(uname, phonenumber, password, confirmps);
		}
	}

	/**
	 * The endpoint URL travels in the same map as the form fields, under the "website" key, and
	 * the whole map is handed to HttpAsyncTask.
	 */
	private void onRegister(String uname, String phonenumber, String ps,
			String comfirmps) {
		String uuid = Content.getLocalMacAddressUUID(this);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/index.php?app=api&mod=Oauth&act=Register");
		
		map.put("mobile", phonenumber);
		map.put("password", ps);
		map.put("repassword", comfirmps);
		map.put("uname", uname);
		map.put("sex", mSex + "");
		map.put("mac", uuid);
		// The push value joins the device id from Content.getLocalMacAddressUUID and the package
		// name with ";".
		map.put("push", uuid + ";" + "cn.com.elrotor.android.outdoor");
		map.put("apptype", "android");

		if (Content.DEBUG)
			Log.e("onClick", "onRegister mobile=" + map.get("mobile"));
		// Password fields are masked in debug logs, while the other fields are logged in full.
		if (Content.DEBUG)
			Log.e("onClick", "onRegister password=******");
		if (Content.DEBUG)
			Log.e("onClick", "onRegister repassword=******");
		if (Content.DEBUG)
			Log.e("onClick", "onRegister uname=" + map.get("uname"));
		if (Content.DEBUG)
			Log.e("onClick", "onRegister sex=" + map.get("sex"));
		if (Content.DEBUG)
			Log.e("onClick", "onRegister mac=" + map.get("mac"));
		if (Content.DEBUG)
			Log.e("onClick", "onRegister push=" + map.get("push"));
		if (Content.DEBUG)
			Log.e("apptype", "onRegister sex=" + map.get("apptype"));
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String response) {
				if (Content.DEBUG)
					Log.e("MyHttpResponse", "Response=" + response);
				Registerend(response);
			}
		});
		task.execute(map);
	}

	/**
	 * If the reply cannot be parsed, status stays -1 and info keeps its default text, so the user
	 * sees that default in a toast.
	 */
	private void Registerend(String response) {
		int status = -1;
		String info = "登陆出错！";
		try {
			JSONObject res = new JSONObject(response);
			status = res.getInt("status");
			info = res.getString("info");
			if (status == 1) {
				JSONObject data = res.getJSONObject("data");
				MyApplication myapp = (MyApplication) getApplication();
				// 更新自己的userdata
				String oauth_token = data.getString("oauth_token");
				String oauth_token_secret = data
						.getString("oauth_token_secret");
				// The tokens come from "data" and the profile fields from "data.userInfo". They
				// are written into the shared application user, which other screens read through
				// MyApplication.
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
				myapp.mUser.save(this);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// On success, RESULT_OK tells the calling activity that registration finished. Any other
		// status leaves this form open with the server's info text.
		if (status == 1) {
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			default:
				break;
			}
		}
	};
}
