package cn.com.elrotor.android.outdoor;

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

import pay.PayService;

/**
 * Confirmation and payment step of the big event's sign-up. It shows the data held in
 * myApp.mSignUpInfo with the chosen pickup point, posts the sign-up of MyApplication.bigEventId and
 * then pays. With the "action" extra "pay" it pays for an existing sign-up instead. Either way it
 * returns RESULT_OK once the payment step is over, so the sign-up chain closes.
 */
public class SignUpActivity extends BaseActivity {

	public static final String TAG = "SignUpActivity";
	private TextView mNameTV;
	private TextView mIDNumber;
	private TextView mPhoneNumber;
	private TextView mResPoint;
	MyApplication myApp;
	private String hdid;
	public String action;
	public Button alipay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		action = getIntent().getStringExtra("action");
		myApp = (MyApplication) getApplication();
		hdid = MyApplication.getInstance().bigEventId;
		if (isPayAction()) {
			setTitlerName_("支付报名费");
		} else {
			setTitlerName_("信息确认");
		}
		initView();
	}

	private boolean isPayAction() {
		return !TextUtils.isEmpty(action) && action.equals("pay");
	}

	private void initView() {
		mNameTV = (TextView) findViewById(R.id.nameinfo);
		mIDNumber = (TextView) findViewById(R.id.idnumberinfo);
		mPhoneNumber = (TextView) findViewById(R.id.phonenumberinfo);
		mResPoint = (TextView) findViewById(R.id.respoint);
		TextView hint = (TextView) findViewById(R.id.hint);

		alipay = (Button) findViewById(R.id.alipay);
		if (isPayAction()) {
			alipay.setText("支付");
			hint.setText("你已报名，请支付报名费用！");
		} else {
			alipay.setText("确定并支付");
			hint.setText("请确认以下报名信息是否正确，填写正确的手机号领队才能联系到你噢！");
		}
		alipay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SignUpActivity.this, "PAYCOUNT");
				if (isPayAction()) {
					getPayOrder();
				} else {
					postSignUpInfo();
				}
			}
		});

		// In pay mode the sign-up info may be empty (opened from my activities); the layout's
		// own text then stays.
		if (!TextUtils.isEmpty(myApp.mSignUpInfo.getmName()))
			mNameTV.setText(myApp.mSignUpInfo.getmName());
		if (!TextUtils.isEmpty(myApp.mSignUpInfo.getmIDNumber()))
			mIDNumber.setText(myApp.mSignUpInfo.getmIDNumber());
		if (!TextUtils.isEmpty(myApp.mSignUpInfo.getPhoneNumber()))
			mPhoneNumber.setText(myApp.mSignUpInfo.getPhoneNumber());
		ResPointInfo point = myApp.mSignUpInfo.getmResPoint();
		if (point != null) {
			String text = "";
			if (!TextUtils.isEmpty(point.name))
				text = point.name;
			if (!TextUtils.isEmpty(point.add))
				text = text.length() > 0 ? text + " " + point.add : point.add;
			mResPoint.setText(text);
		} else {
			// No point chosen (pay mode): the label and the value are hidden.
			findViewById(R.id.respointinfo).setVisibility(View.GONE);
			mResPoint.setVisibility(View.GONE);
		}
	}

	private void postSignUpInfo() {
		ResPointInfo point = myApp.mSignUpInfo.getmResPoint();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/index.php?app=api&mod=Event&act=doAction3");
		map.put("id", hdid);
		map.put("truename", myApp.mSignUpInfo.getmName());
		map.put("idcard", myApp.mSignUpInfo.getmIDNumber());
		map.put("mobile", myApp.mSignUpInfo.getPhoneNumber());
		if (point != null) {
			map.put("address_id", point.id);
		}
		map.put("oauth_token", myApp.mUser.oauth_token);
		map.put("oauth_token_secret", myApp.mUser.oauth_token_secret);

		if (Content.DEBUG) {Log.e("debug", "postSignUpInfo website =" + map.get("website"));}
		if (Content.DEBUG) {Log.e("debug", "postSignUpInfo id =" + map.get("id"));}
		if (Content.DEBUG) {Log.e("debug", "postSignUpInfo address_id =" + map.get("address_id"));}
		if (Content.DEBUG) {Log.e("debug", "postSignUpInfo truename =" + map.get("truename"));}
		if (Content.DEBUG) {Log.e("debug", "postSignUpInfo idcard =" + map.get("idcard"));}
		if (Content.DEBUG) {Log.e("debug", "postSignUpInfo mobile =" + map.get("mobile"));}

		HttpAsyncTask task = new HttpAsyncTask(SignUpActivity.this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response, true);
			}
		});
		task.execute(map);
	}

	/**
	 * Pay mode: asks the server for the order of the existing sign-up.
	 */
	private void getPayOrder() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/index.php?app=api&mod=Event&act=payorder");
		map.put("id", hdid);
		map.put("oauth_token", myApp.mUser.oauth_token);
		map.put("oauth_token_secret", myApp.mUser.oauth_token_secret);

		if (Content.DEBUG) {Log.e("debug", "getPayOrder website =" + map.get("website"));}
		if (Content.DEBUG) {Log.e("debug", "getPayOrder id =" + map.get("id"));}

		HttpAsyncTask task = new HttpAsyncTask(SignUpActivity.this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response, false);
			}
		});
		task.execute(map);
	}

	/**
	 * Reads statecode/message and the order in data.order. On success a new sign-up is stored
	 * locally, then the order goes to payment; with no order (nothing due) the server's message
	 * ends the step.
	 */
	private void parseJsonData(String response, boolean newSignUp) {
		if (Content.DEBUG) Log.e("debug", "parseJsonData response=" + response);

		String statecode = "0";
		String message = "未知错误！";
		CommodityInfo info = null;

		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("statecode");
				message = jsonresponse.getString("message");
				if (statecode.equals("1")) {
					JSONObject order = jsonresponse.getJSONObject("data").getJSONObject("order");
					info = new CommodityInfo();
					info.payServerUrl = order.getString("payServerUrl");
					info.OutTradeNo = order.getString("out_trade_no");
					info.Subject = order.getString("subject");
					info.Body = order.getString("body");
					info.Total_Fee = order.getString("total_fee");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (statecode.equals("1")) {
			if (newSignUp) {
				saveSignUp();
			}
			if (info == null) {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
			} else {
				pay(info);
			}
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	private void saveSignUp() {
		// Marks the user as signed up for the big event, with the key that FragmentTab1 and
		// WebDetailActivity read: mobile + "_" + event id.
		String sigup_key = myApp.mUser.mobile + "_" + hdid;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(sigup_key, "1");
		CustomSharedPreferences.saveSharedPreferences(SignUpActivity.this,
				"Preferences_signup", map);
		// Bumps the my-activities counter by one for each new sign-up.
		int number = CustomSharedPreferences.getSharedPreferencesIntValue(this, "PREFERENCES_NEWMSG", "KEY_UPDATETIME_MYHUODONG");
		number++;
		CustomSharedPreferences.saveSharedPreferences(this,
				"PREFERENCES_NEWMSG",
				"KEY_UPDATETIME_MYHUODONG", number);
	}

	/**
	 * Hands the order to the payment service. Paid or not, the screen then returns RESULT_OK;
	 * an unpaid fee can be paid later from my activities.
	 */
	private void pay(CommodityInfo info) {
		String result = PayService.pay(info.payServerUrl, info.OutTradeNo,
				info.Subject, info.Body, info.Total_Fee);
		if (Content.DEBUG) Log.e("debug", "pay result=" + result);
		if (PayService.RESULT_PAID.equals(result)) {
			Toast.makeText(this, "报名成功，支付完成！", Toast.LENGTH_SHORT).show();
		} else {
			if (isPayAction()) {
				Toast.makeText(this, "报名费尚未支付，可在我的活动中支付", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "报名成功，报名费尚未支付，可在我的活动中支付", Toast.LENGTH_LONG).show();
			}
		}
		setResult(RESULT_OK);
		finish();
	}
}
