/*
 * Shows the signed-in user's name, mobile number, email and avatar, all read from the user object
 * held by the application. One button switches between read-only text views and edit fields. On
 * creation the views are filled from the cached user, then the profile is requested from the
 * server with that user's oauth tokens. On success the response overwrites the shared user fields
 * and the views are refilled; otherwise the server's info text, or a default message, is shown in
 * a toast.
 */
package cn.com.elrotor.android.outdoor;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.com.elrotor.android.outdoor.widget.RoundTransformation;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

public class PersonalInfoActivity extends BaseActivity {
	private TextView name, phone, email;
	private EditText mEditName, mEditPhone, mEditEmail;
	private Button mModify;
	private MyApplication mApp;
	private ImageView mAvatar;
	/**
	 * True while the edit fields are shown; each button press flips it.
	 */
	private boolean modify = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalinfoshow);
		mApp = (MyApplication) getApplication();
		
		initView();
	}
	
	private void initView(){
		name = (TextView) findViewById(R.id.uname);
		phone = (TextView) findViewById(R.id.uid);
		email = (TextView) findViewById(R.id.uemail);
		mEditName = (EditText) findViewById(R.id.editname);
		mEditPhone = (EditText) findViewById(R.id.editid);
		mEditEmail = (EditText) findViewById(R.id.editemail);
		mAvatar = (ImageView)findViewById(R.id.avatar);
		mModify = (Button) findViewById(R.id.modify);
		mModify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is flipped before the refresh so the visibility matches the new mode.
				modify=!modify;
				onEditOrShow();
			}
		});
		
		// Applies the initial read-only mode before any data is loaded.
		onEditOrShow();
		
		// The request is asynchronous, so initData below first shows the cached values; the
		// response callback calls initData again with fresh ones.
		getUserInfo();
		
		initData();
	}
	
	private void initData(){
		// An empty or null value is written as "" so the text view and edit field never keep older
		// text.
		if(!TextUtils.isEmpty(mApp.mUser.uname)){
			name.setText(mApp.mUser.uname);
			mEditName.setText(mApp.mUser.uname);
		}
		else{
			name.setText("");
			mEditName.setText("");
		}
		if(!TextUtils.isEmpty(mApp.mUser.mobile)){
			phone.setText(mApp.mUser.mobile);
			mEditPhone.setText(mApp.mUser.mobile);
		}
		else{
			phone.setText("");
			mEditPhone.setText("");
		}
		if(!TextUtils.isEmpty(mApp.mUser.email)){
			email.setText(mApp.mUser.email);
			mEditEmail.setText(mApp.mUser.email);
		}
		else{
			email.setText("");
			mEditEmail.setText("");
		}
		
		// Without an avatar address the launcher icon is used; both paths go through
		// RoundTransformation.
		if(!TextUtils.isEmpty(mApp.mUser.avatar_middle)){
			Picasso.with(this).load(mApp.mUser.avatar_middle).transform(new RoundTransformation())
			.into(mAvatar);
		}
		else{
			Picasso.with(this).load(R.drawable.ic_launcher).transform(new RoundTransformation())
			.into(mAvatar);
		}
	}
	
	private void onEditOrShow(){
		if(modify){
			name.setVisibility(View.GONE);
			phone.setVisibility(View.GONE);
			email.setVisibility(View.GONE);
			mEditName.setVisibility(View.VISIBLE);
			mEditPhone.setVisibility(View.VISIBLE);
			mEditEmail.setVisibility(View.VISIBLE);
		}
		else{
			name.setVisibility(View.VISIBLE);
			phone.setVisibility(View.VISIBLE);
			email.setVisibility(View.VISIBLE);
			// The edit fields stay INVISIBLE and keep their layout space, while the text views use
			// GONE in edit mode and drop theirs.
			mEditName.setVisibility(View.INVISIBLE);
			mEditPhone.setVisibility(View.INVISIBLE);
			mEditEmail.setVisibility(View.INVISIBLE);
		}
	}
	
	private void getUserInfo() {
		HashMap<String, String> map = new HashMap<String, String>();
		/**
		 * 请求a网站地址
		 */
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=User&act=show");
		// Both tokens come from the shared user, so a login must have filled them before this
		// screen opens.
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);

		HttpAsyncTask mHttpThread = new HttpAsyncTask(this);
		mHttpThread.setShowProgress(true);
		mHttpThread.setResponseCallback(new MyHttpResponse() {			
			@Override
			public void HttpResponseCallback(String response) {
				// The callback receives the raw response text and hands it to the parser.
				parseJsonData(response);
			}
		});
		mHttpThread.execute(map);
	}
	
	private void parseJsonData(String response){
		if (Content.DEBUG) {
			Log.e(getClass().getSimpleName(), "httprequest response="
					+ response);
		}

		// These defaults survive a parse failure, so an unreadable response gives status -1 and a
		// toast with the default message.
		String info = "未知错误！";
		int status = -1;
		try {
			JSONObject data = null, res = new JSONObject(response);
			status = res.getInt("status");
			info = res.getString("info");
			switch (status) {
			case 1:
				// Each getString throws on a missing key. Fields already assigned stay updated,
				// and status is already 1, so initData still runs with a partly refreshed user.
				data = res.getJSONObject("data");
				MyApplication myapp = (MyApplication) getApplication();
				myapp.mUser.uId = data.getString("uid");
				myapp.mUser.mobile = data.getString("mobile");
				myapp.mUser.uname = data.getString("uname");
				myapp.mUser.email = data.getString("email");
				myapp.mUser.sex = data.getString("sex");
				myapp.mUser.truename = data.getString("truename");
				myapp.mUser.idcard = data.getString("idcard");
				myapp.mUser.is_pc = data.getString("is_pc");
				myapp.mUser.avatar_middle = data.getString("avatar_middle");
				myapp.mUser.avatar_small = data.getString("avatar_small");
				myapp.mUser.avatar_url = data.getString("avatar_url");
				myapp.mUser.space_link = data.getString("space_link");
				
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The outcome is decided after the try block, so feedback is shown even when parsing
		// threw.
		if(status==1){
			initData();
		}
		else{
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
