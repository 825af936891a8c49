/*
 * Shows a sign-up form for one event, identified by the "id" intent extra, and drives it through
 * two server calls. On creation it prefills the name, ID number and phone fields and at once asks
 * the doAction endpoint whether the user has already joined. If so, it records that locally and
 * closes after a dialog. Pressing next validates the form, copies it into the application's shared
 * sign-up info and posts it to the checkfrom endpoint, whose success opens SignUp2Activity. A
 * RESULT_OK from that screen is passed back with its data and this screen finishes.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import java.util.HashMap;

import org.json.JSONObject;

public class SignupInfo2Activity extends BaseActivity{
	
	private EditText mInputName, mInputIDNumber, mInputPhoneNumber;
	private Button mNextBT;
	/**
	 * Event id from the launching intent; it is sent with both requests and is part of the local
	 * sign-up key.
	 */
	private String hdId;
	/**
	 * Set from the fields on every click, before validation, and read by checkFromData when the
	 * request is built.
	 */
	private String truename;
	private String idcard;
	private String phone;
	/**
	 * Application object holding the logged-in user and the sign-up info shared with other
	 * screens.
	 */
	private MyApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signupinfo2);
		setTitlerName_("活动报名");
		hdId = getIntent().getStringExtra("id");
		mApp = (MyApplication)getApplication();
		initView();
		// Runs after initView, so the form is already filled while the membership check is in
		// flight; hdId and mApp are set by then, and the request needs both.
		getData();
	}

	private void initView() {
		mInputName = (EditText) findViewById(R.id.inputname);
		mInputIDNumber = (EditText) findViewById(R.id.inputidnumber);
		mInputPhoneNumber = (EditText) findViewById(R.id.inputphonenumber);
		TextView timetv = (TextView) findViewById(R.id.time);
		TextView titletv = (TextView) findViewById(R.id.hdtitle);
		TextView numtv = (TextView) findViewById(R.id.count);
		// Header texts come from intent extras; an empty or missing extra leaves the layout's own
		// text in place.
		String title = getIntent().getStringExtra("title");
		String time = getIntent().getStringExtra("time");
		String num = getIntent().getStringExtra("num");
		if (!TextUtils.isEmpty(title)){
			titletv.setText(title);
		}
		if (!TextUtils.isEmpty(time)){
			timetv.setText(time);
		}
		if (!TextUtils.isEmpty(num)){
			numtv.setText(num);
		}
		MyApplication app = (MyApplication)getApplication();
		// Name and ID prefer what was already entered in this app session, then fall back to the
		// user profile; a profile value equal to the literal string "null" counts as absent.
		if (!TextUtils.isEmpty(app.mSignUpInfo.getmName())){
			mInputName.setText(app.mSignUpInfo.getmName());
		}else if (!TextUtils.isEmpty(app.mUser.truename)
				&& !app.mUser.truename.equals("null")){
			mInputName.setText(app.mUser.truename);
		}
		
		if (!TextUtils.isEmpty(app.mSignUpInfo.getmIDNumber())){
			mInputIDNumber.setText(app.mSignUpInfo.getmIDNumber());
		}else if (!TextUtils.isEmpty(app.mUser.idcard)
				&& !app.mUser.idcard.equals("null")){
			mInputIDNumber.setText(app.mUser.idcard);
		}
		
		// A known mobile is shown and disabled, so the submitted phone is always the account's;
		// without one the field is cleared and left editable, and it is not validated below, so it
		// may be submitted empty.
		if (!TextUtils.isEmpty(app.mUser.mobile)
				&& !app.mUser.mobile.equals("null")){
			mInputPhoneNumber.setText(app.mUser.mobile);
			mInputPhoneNumber.setEnabled(false);
		}else {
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
				// Only emptiness is rejected, so a whitespace-only name passes; the ID check is
				// length alone, so 17 or 19 characters fail and any 18 characters pass.
				if (truename == null || truename.length() <= 0) {
					Toast.makeText(SignupInfo2Activity.this, "请输入真实姓名！", Toast.LENGTH_SHORT).show();
				} else if (idcard == null || idcard.length() != 18) {
					Toast.makeText(SignupInfo2Activity.this, "身份证号码错误！", Toast.LENGTH_SHORT).show();
				} else {
					// 通过检查，保存用户输入
					mApp.mSignUpInfo.setmIDNumber(idcard);
					mApp.mSignUpInfo.setmName(truename);
					mApp.mSignUpInfo.setPhoneNumber(phone);
					// The shared sign-up info is saved before the server check, so it keeps these
					// values even if the check fails.
					checkFromData();
				}
			}

		});
	}
	
	/**
	 * 注册前检查报名信息
	 */
	private void checkFromData(){
		HashMap<String, String> map = new HashMap<String, String>();
		// The endpoint URL goes in the map under website, next to the form fields and the user's
		// OAuth token pair; values are logged only when Content.DEBUG is set.
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=Event&act=checkfrom");
		map.put("id", hdId);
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
		// The task shows progress while the request runs and hands the raw response body to
		// parsecheckFromData.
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
	
	/**
	 * With these defaults an empty or unparseable body ends in the toast branch with an empty
	 * message; any statecode other than "1" shows the server's message.
	 */
	private void parsecheckFromData(String str){
		String statecode = "0";
		String message = "";
		if(Content.DEBUG){Log.e("parseJsonData", "parseJsonData response=" + str);}
		if (!TextUtils.isEmpty(str)) {
			try {
				JSONObject jsonresponse = new JSONObject(str);
				statecode = jsonresponse.getString("statecode");
				message = jsonresponse.getString("message");
				
				if(Content.DEBUG){Log.e("parseJsonData", "parseJsonData statecode=" + statecode);}
				if(Content.DEBUG){Log.e("parseJsonData", "parseJsonData message=" + message);}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (statecode.equals("1")) {
			Intent i = new Intent(SignupInfo2Activity.this, SignUp2Activity.class);
			i.putExtra("id", hdId);
			// Request code 500 ties the returned result to onActivityResult below.
			startActivityForResult(i, 500);
		}else{
			Toast.makeText(SignupInfo2Activity.this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from SignUp2Activity closes this screen, forwarding its data to the
		// caller; any other result leaves the form open.
		if (requestCode == 500){
			if (resultCode == RESULT_OK){
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	private void getData() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Asks doAction about this event for the current user; the reply decides whether the form
		// stays usable.
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=Event&act=doAction");
		map.put("id", hdId);
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		if(Content.DEBUG){Log.e(this.getClass().getSimpleName(), "getData website=" + map.get("website"));}
		if(Content.DEBUG){Log.e(this.getClass().getSimpleName(), "getData id=" + map.get("id"));}

		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(true);
		MyHttpResponse response = new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String str) {
				parseJsonData(str);
			}
		};
		task.setResponseCallback(response);
		task.execute(map);
	}

	private void parseJsonData(String response) {
		if(Content.DEBUG){Log.e(this.getClass().getSimpleName(), "parseJsonData response=" + response);}
		// Starting from "0" and a default message makes a missing or broken body fall into the
		// error dialog.
		String statecode = "0";
		String message = "未知错误！";
		// 活动数据信息
		String event_add = "0"; 
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("statecode");
				message = jsonresponse.getString("message");
				
				// event_add is read only on success; otherwise it stays "0".
				if (statecode.equals("1")){
					event_add = jsonresponse.getString("event_add");
					jsonresponse.getString("pay_status");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// With statecode "1" and an event_add other than "1", nothing is shown and the form stays
		// open for input.
		if (statecode.equals("1")) {
			// 活动数据解析后更新界面信息给出提示
			if (event_add.equals("1")){
				// 已报名成功
				saveSignUp();
				String dialogmsg = "你已报名成功！";
								
				// The dialog cannot be cancelled, so confirming is the only way out, and that
				// always finishes the activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(dialogmsg);
				builder.setCancelable(false);
				builder.setTitle("提示");
				builder.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								SignupInfo2Activity.this.finish();
							}
						});
				builder.create().show();
			}
		}
		else {
			// Any other statecode, including the defaulted "0", shows the message in a
			// non-cancellable dialog and closes the screen on confirm, so the form cannot be used.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SignupInfo2Activity.this.finish();
						}
					});

			builder.create().show();
		}
	}
	
	/**
	 * 保存报名信息
	 */
	private void saveSignUp() {
		// The key joins the mobile and the event id; for example, mobile M and event 7 give "M_7".
		// It is stored as "1" in the Preferences_signup file, so another account on the same
		// device gets a separate key.
		String sigup_key = mApp.mUser.mobile + "_" + hdId;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(sigup_key, "1");
		CustomSharedPreferences.saveSharedPreferences(this, "Preferences_signup", map);
	}
}
