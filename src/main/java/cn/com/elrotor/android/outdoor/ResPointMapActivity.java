package cn.com.elrotor.android.outdoor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.unit.Content;

/**
 * Shows one supply pickup point from ResourcesPointsActivity's extras (lat, lon, add, name,
 * contact): its name as the title, the address, the contact phone and its coordinates. The map
 * renderer is not part of the app, so a plain view marks the point.
 */
public class ResPointMapActivity extends BaseActivity {

	private double lat;
	private double lon;
	private String add;
	private String name;
	private String contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.respointmap);
		Intent i = getIntent();
		lat = i.getDoubleExtra("lat", 0);
		lon = i.getDoubleExtra("lon", 0);
		add = i.getStringExtra("add");
		name = i.getStringExtra("name");
		// The "contact" extra carries the phone number.
		contact = i.getStringExtra("contact");
		if (Content.DEBUG)
			Log.e("debug", "ResPointMapActivity lat=" + lat + " lon=" + lon);
		setTitlerName_(TextUtils.isEmpty(name) ? "物资领取点" : name);
		initView();
	}

	private void initView() {
		TextView addTV = (TextView) findViewById(R.id.add);
		TextView contactTV = (TextView) findViewById(R.id.contact);
		TextView latlonTV = (TextView) findViewById(R.id.latlon);
		if (!TextUtils.isEmpty(add)) {
			addTV.setText("地址：" + add);
		}
		if (!TextUtils.isEmpty(contact)) {
			contactTV.setText("联系电话：" + contact);
		}
		latlonTV.setText("经度：" + lon + "  纬度：" + lat);
	}
}
