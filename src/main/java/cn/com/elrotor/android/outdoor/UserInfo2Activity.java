/*
 * Shows the profile of the user whose id arrives in the "uid" intent extra. initView binds the
 * views, sends the request and calls initData at once, so the screen first shows blank text and
 * the launcher icon. When the response arrives, parseJsonData copies the "data" fields into the
 * local mUser and calls initData again. For any status other than 1, it shows the server's info
 * text, or a default message, as a toast.
 */
package cn.com.elrotor.android.outdoor;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.User;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;
import cn.com.elrotor.android.outdoor.widget.RoundTransformation;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

public class UserInfo2Activity extends BaseActivity {
	private String uId;
	private TextView name, phone, email;
	private ImageView mAvatar;
	/**
	 * Holds only the shown user's fields. The application's mUser supplies just the oauth tokens
	 * used in the request.
	 */
	private User mUser = new User();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo2);
		uId=getIntent().getStringExtra("uid");
		initView();
	}

	private void initView() {
		name = (TextView) findViewById(R.id.uname);
		phone = (TextView) findViewById(R.id.uid);
		email = (TextView) findViewById(R.id.uemail);
		mAvatar = (ImageView) findViewById(R.id.avatar);
		getUserInfo();
		// Runs before any response has arrived, so mUser is still empty and every view gets its
		// fallback.
		initData();
	}
	
	private void initData(){
		// 1, 账号名
		if (!TextUtils.isEmpty(mUser.uname)) {
			name.setText(mUser.uname);
		} else {
			name.setText("");
		}
		// 2, 手机
		if (!TextUtils.isEmpty(mUser.mobile)) {
			phone.setText(mUser.mobile);
		} else {
			phone.setText("");
		}
		// 3, 邮箱
		if (!TextUtils.isEmpty(mUser.email)) {
			email.setText(mUser.email);
		} else {
			email.setText("");
		}
		// 4, 头像
		if (!TextUtils.isEmpty(mUser.avatar_middle)) {
			// Both branches load through RoundTransformation, so the fallback icon is rounded the
			// same way as a real avatar.
			Picasso.with(this).load(mUser.avatar_middle)
			.transform(new RoundTransformation()).into(mAvatar);
		} else {
			Picasso.with(this).load(R.drawable.ic_launcher)
			.transform(new RoundTransformation()).into(mAvatar);
		}
		
	}
	

	/**
	 * 获取用户个人数据
	 */
	private void getUserInfo() {
		MyApplication myapp = (MyApplication) getApplication();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/?app=api&mod=User&act=show");
		map.put("user_id", uId);
		map.put("oauth_token", myapp.mUser.oauth_token);
		map.put("oauth_token_secret", myapp.mUser.oauth_token_secret);

		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String res) {
				parseJsonData(res);
			}
		});
		task.execute(map);
	}

	private void parseJsonData(String res) {
		if (Content.DEBUG) {
			Log.e(this.getClass().getSimpleName(), "httprequest response=" + res);
		}
		// These defaults are what the toast uses when parsing fails before status is read, for
		// example on a null or non-JSON response.
		int status = -1;
		String info = "未知错误！";
		try {
			JSONObject jobj = new JSONObject(res);
			// getInt accepts both 1 and "1", because org.json converts numeric strings.
			status = jobj.getInt("status");
			info = jobj.getString("info");
			if (status == 1) {
				JSONObject data = jobj.getJSONObject("data");
				// If a later field is missing, the exception leaves the earlier fields set. Since
				// status is already 1, initData still runs and shows that partial data.
				mUser.uId = data.getString("uid");
				mUser.mobile = data.getString("mobile");
				mUser.uname = data.getString("uname");
				mUser.email = data.getString("email");
				mUser.sex = data.getString("sex");
				mUser.truename = data.getString("truename");

				mUser.idcard = data.getString("idcard");
				mUser.is_pc = data.getString("is_pc");
				mUser.avatar_middle = data.getString("avatar_middle");
				mUser.avatar_small = data.getString("avatar_small");
				mUser.avatar_url = data.getString("avatar_url");
				mUser.space_link = data.getString("space_link");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (status == 1) {
			initData();
		} else {
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}


}
