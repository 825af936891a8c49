/*
 * Collects name, ID number and phone for the application's main event and passes them on to the
 * rest-point selection screen. The form is prefilled from the application's shared sign-up info or
 * the user profile, validated on click and saved back to the shared info. With the "modify" extra
 * the screen just saves and closes. Otherwise it posts the form to the checkfrom endpoint,
 * rebuilds the application's rest-point list from the reply and opens ResourcesPointsActivity. A
 * RESULT_OK from there is reported to this screen's caller without extra data.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupInfoActivity extends BaseActivity {
	private EditText mInputName, mInputIDNumber, mInputPhoneNumber;
	private Button mNextBT;
	private String truename;
	private String idcard;
	private String phone;
	/**
	 * True when opened only to edit saved details; in that case the server check is skipped.
	 */
	private boolean modify;
	private MyApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signupinfo);
		setTitlerName_("活动报名", "湖南百公里");
		modify = getIntent().getBooleanExtra("modify", false);
		mApp = (MyApplication) getApplication();
		initView();
	}

	private void initView() {
		mInputName = (EditText) findViewById(R.id.inputname);
		mInputIDNumber = (EditText) findViewById(R.id.inputidnumber);
		mInputPhoneNumber = (EditText) findViewById(R.id.inputphonenumber);

		MyApplication app = (MyApplication) getApplication();
		// Saved session values come first, then the profile, and a profile value equal to the
		// literal string "null" is skipped.
		if (!TextUtils.isEmpty(app.mSignUpInfo.getmName())) {
			mInputName.setText(app.mSignUpInfo.getmName());
		} else if (!TextUtils.isEmpty(app.mUser.truename)
				&& !app.mUser.truename.equals("null")) {
			mInputName.setText(app.mUser.truename);
		}

		if (!TextUtils.isEmpty(app.mSignUpInfo.getmIDNumber())) {
			mInputIDNumber.setText(app.mSignUpInfo.getmIDNumber());
		} else if (!TextUtils.isEmpty(app.mUser.idcard)
				&& !app.mUser.idcard.equals("null")) {
			mInputIDNumber.setText(app.mUser.idcard);
		}

		// A known mobile is shown and locked; otherwise the field is editable and is submitted
		// without validation.
		if (!TextUtils.isEmpty(app.mUser.mobile)
				&& !app.mUser.mobile.equals("null")) {
			mInputPhoneNumber.setText(app.mUser.mobile);
			mInputPhoneNumber.setEnabled(false);
		} else {
			mInputPhoneNumber.setText("");
			mInputPhoneNumber.setEnabled(true);
		}

		mNextBT = (Button) findViewById(R.id.next);
		mNextBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				truename = mInputName.getText().toString();
				idcard = mInputIDNumber.getText().toString();
				phone = mInputPhoneNumber.getText().toString();
				// An empty name, or an ID whose length is not exactly 18, shows a toast and sends
				// nothing.
				if (truename == null || truename.length() <= 0) {
					Toast.makeText(SignupInfoActivity.this, "请输入真实姓名！",
							Toast.LENGTH_SHORT).show();
				} else if (idcard == null || idcard.length() != 18) {
					Toast.makeText(SignupInfoActivity.this, "身份证号码错误！",
							Toast.LENGTH_SHORT).show();
				} else {
					// 通过检查，保存用户输入
					mApp.mSignUpInfo.setmIDNumber(idcard);
					mApp.mSignUpInfo.setmName(truename);
					mApp.mSignUpInfo.setPhoneNumber(phone);
					// In modify mode the shared info already holds the edits, so finishing returns
					// to the caller without a result code set here.
					if (modify) {
						finish();
					} else {
						checkFromData();
					}
				}
			}

		});
	}
	
	/**
	 * 注册前检查报名信息
	 */
	private void checkFromData(){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=Event&act=checkfrom");
		// The event id comes from the application's bigEventId, not from the intent.
		map.put("id", MyApplication.getInstance().bigEventId);
		map.put("idcard", idcard);
		map.put("truename", truename);
		map.put("mobile", phone);
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		if(Content.DEBUG){Log.e("debug", "checkFromData post input website=" + map.get("website"));}
		if(Content.DEBUG){Log.e("debug", "checkFromData post input id=" + map.get("id"));}
		if(Content.DEBUG){Log.e("debug", "checkFromData post input idcard=" + map.get("idcard"));}
		if(Content.DEBUG){Log.e("debug", "checkFromData post input truename=" + map.get("truename"));}
		if(Content.DEBUG){Log.e("debug", "checkFromData post input mobile=" + map.get("mobile"));}
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(true);
		MyHttpResponse response = new MyHttpResponse() {
			
			@Override
			public void HttpResponseCallback(String str) {
				parsecheckFromData(str);
			}
		};
		task.setResponseCallback(response);
		task.execute(map);
	}
	
	private void parsecheckFromData(String str){
		String statecode = "0";
		String message = "";
		// A parse failure forces statecode back to "0", so a reply with statecode "1" but a
		// missing data object or a bad list is treated as failure and toasts the message.
		if(Content.DEBUG){Log.e("parseJsonData", "parseJsonData response=" + str);}
		if (!TextUtils.isEmpty(str)) {
			try {
				JSONObject jsonresponse = new JSONObject(str);
				statecode = jsonresponse.getString("statecode");
				message = jsonresponse.getString("message");
				
				if(Content.DEBUG){Log.e("parseJsonData", "parseJsonData statecode=" + statecode);}
				if(Content.DEBUG){Log.e("parseJsonData", "parseJsonData message=" + message);}
				// data is read before statecode is checked, so a failure reply without data throws
				// here; message was already parsed, so the toast still shows it.
				JSONObject data = jsonresponse.getJSONObject("data");
				// On success the rest-point list is replaced and rebuilt from address_list. lng
				// and lat arrive as strings and are parsed to doubles, so a non-numeric value
				// throws, ends the loop and keeps the screen from opening.
				if (statecode.equals("1")){
					// The list is replaced before it is filled, so a throw midway leaves the
					// application holding only the points parsed so far.
					mApp.mResPointInfoData = new ArrayList<ResPointInfo>();
					JSONArray  address_list = data.getJSONArray("address_list");
					for (int i=0; i<address_list.length(); i++){
						JSONObject tmp = (JSONObject) address_list.get(i);
						ResPointInfo respoint = new ResPointInfo();
						respoint.id = tmp.getString("id");
						respoint.name = tmp.getString("name");
						respoint.add = tmp.getString("address");
						respoint.contact = tmp.getString("contact");
						respoint.phone = tmp.getString("phone");
						respoint.lon = Double.valueOf(tmp.getString("lng"));
						respoint.lat = Double.valueOf(tmp.getString("lat"));
						mApp.mResPointInfoData.add(respoint);
					}
				}
			} catch (Exception e) {
				statecode = "0";
				e.printStackTrace();
			}
		}
		// Request code 500 matches onActivityResult below; an empty body leads to a toast with an
		// empty message.
		if (statecode.equals("1")) {
			Intent i = new Intent(SignupInfoActivity.this, ResourcesPointsActivity.class);
			startActivityForResult(i, 500);
		}else{
			Toast.makeText(SignupInfoActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 500){
			if (resultCode == RESULT_OK){
				// RESULT_OK is passed on with no intent data, so nothing from the rest-point
				// screen reaches the caller through this result.
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
