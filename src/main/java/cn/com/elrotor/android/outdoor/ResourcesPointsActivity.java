/*
 * Lists supply pickup points and lets the user pick one, by tapping a row or its radio button,
 * both of which set the shared mSelectId that the adapter uses to draw the checked state. The list
 * object is the application's mResPointInfoData, so points already loaded there appear at once.
 * parseJsonData appends any fetched points to that same list. Next stores a copy of the chosen
 * point in the application's sign-up info. In modify mode it then closes; otherwise it opens
 * SignUpActivity for result 500 and passes RESULT_OK back when that screen succeeds.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourcesPointsActivity extends BaseActivity {

	private ListView mResPointList;
	private Button mNextBT;
	private boolean modify = false;

	private ArrayList<ResPointInfo> mResPointInfoData;
	private PointsAdapter mPointsAdapter;
	/**
	 * Index into mResPointInfoData of the chosen point. It starts at 0, so the first row shows as
	 * selected before any tap.
	 */
	private int mSelectId;
	private ResPointInfo mSelectData;
	private MyApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resourcespoints);
		setTitlerName_("选择物资领取点", "湖南百公里");
		modify = getIntent().getBooleanExtra("modify", false);
		mApp = (MyApplication) getApplication();
		initData();
		initView();
	}

	/**
	 * The event id from MyApplication is sent as "id", and the reply is handled by parseJsonData
	 * on the callback.
	 */
	private void getResPointListData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/?app=api&mod=Event&act=doAction2");
		map.put("id", MyApplication.getInstance().bigEventId);
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response);
			}
		});
		task.execute(map);
	}

	/**
	 * Success requires the string statecode "1". statecode is set before the list is read, so an
	 * exception partway through still leaves it "1". In that case the adapter is refreshed with
	 * whatever points were appended before the failure. On any other code the toast shows message,
	 * which stays empty if the response was empty or unparsable.
	 */
	private void parseJsonData(String response) {
		String statecode = "0";
		String message = "";
		if (Content.DEBUG)
			Log.e("parseJsonData", "parseJsonData response=" + response);

		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("statecode");
				message = jsonresponse.getString("message");
				if (Content.DEBUG)
					Log.e("parseJsonData", "parseJsonData statecode="
							+ statecode);
				if (Content.DEBUG)
					Log.e("parseJsonData", "parseJsonData message=" + message);
				JSONObject data = jsonresponse.getJSONObject("data");
				if (statecode.equals("1")) {
					JSONArray address_list = data.getJSONArray("address_list");

					for (int i = 0; i < address_list.length(); i++) {
						JSONObject tmp = (JSONObject) address_list.get(i);
						ResPointInfo respoint = new ResPointInfo();
						respoint.id = tmp.getString("id");
						respoint.name = tmp.getString("name");
						respoint.add = tmp.getString("address");
						
						respoint.contact = tmp.getString("contact");
						respoint.phone = tmp.getString("phone");
						
						// Coordinates arrive as strings and are parsed with Double.valueOf. A
						// non-numeric value throws and ends the loop through the catch. Fields
						// such as event_id, type, title and area are not set here and stay null.
						respoint.lon = Double.valueOf(tmp.getString("lng"));
						respoint.lat = Double.valueOf(tmp.getString("lat"));
						
						mResPointInfoData.add(respoint);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (statecode.equals("1")) {
			mPointsAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	private void initData() {
		// This is the same list instance the application holds, not a copy, so additions here
		// change the application's data too.
		mResPointInfoData=mApp.mResPointInfoData;
		mSelectId = 0;
		mPointsAdapter = new PointsAdapter(this, mResPointInfoData);
	}

	private void initView() {
		mNextBT = (Button) findViewById(R.id.next);
		mNextBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSelectId >= 0) {
					// A new ResPointInfo is built from the selected entry, so the sign-up info
					// gets its own object rather than the list element. That constructor leaves
					// contact and phone unset.
					mApp.mSignUpInfo
							.setmResPoint(new ResPointInfo(mResPointInfoData
									.get(mSelectId)));
					if (modify) {
						finish();
					} else {
						Intent i = new Intent(ResourcesPointsActivity.this,
								SignUpActivity.class);
						// Request code 500 is matched in onActivityResult.
						startActivityForResult(i, 500);
					}

				}
			}
		});
		mResPointList = (ListView) findViewById(R.id.pointslist);
		mResPointList.setAdapter(mPointsAdapter);
		mResPointList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {

						if (Content.DEBUG)
							Log.e("debug", "onItemClick arg2=" + arg2);
						mSelectId = arg2;
						mSelectData = mResPointInfoData.get(arg2);
						mPointsAdapter.notifyDataSetChanged();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful sign-up started by Next closes this screen with RESULT_OK, so the
		// chain of results reaches the screen that opened this one.
		if (requestCode == 500 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private class PointsAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<ResPointInfo> mData;

		public PointsAdapter(Context context, ArrayList<ResPointInfo> data) {
			this.mContext = context;
			this.mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, since the points carry no numeric id here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			final ResPointInfo item = mData.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.respointitem, null);
				holder.rb = (RadioButton) convertView.findViewById(R.id.radiobt);
				holder.add = (TextView) convertView.findViewById(R.id.add);
				holder.map = (ImageView) convertView.findViewById(R.id.mapbt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows may still show another position's checked state, so the radio is set
			// explicitly on every bind.
			if (mSelectId == position) {
				holder.rb.setChecked(true);
			} else {
				holder.rb.setChecked(false);
			}

			// An empty address clears the text the recycled view showed before.
			if (item != null) {
				if (!TextUtils.isEmpty(item.add)) {
					holder.add.setText(item.add);
				} else {
					holder.add.setText("");
				}
			}
			// Listeners are replaced on each bind so they capture the current position and item
			// rather than those of the row's previous use.
			holder.rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSelectId = position;
					if (Content.DEBUG)
						Log.e("debug", "rb onClick mSelectId=" + mSelectId);
					mSelectData = mResPointInfoData.get(mSelectId);
					mPointsAdapter.notifyDataSetChanged();
				}
			});
			holder.map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Content.DEBUG)
						Log.e("debug", "onClick " + item.add);
					Intent i = new Intent(mContext, ResPointMapActivity.class);
					i.putExtra("lat", item.lat);
					i.putExtra("lon", item.lon);
					i.putExtra("add", item.add);
					i.putExtra("name", item.name);
					// The "contact" extra carries the phone field, not the contact name.
					i.putExtra("contact", item.phone);
					mContext.startActivity(i);
				}
			});
			return convertView;
		}

		public class ViewHolder {
			public RadioButton rb;
			public TextView add;
			public ImageView map;
		}
	}
}
