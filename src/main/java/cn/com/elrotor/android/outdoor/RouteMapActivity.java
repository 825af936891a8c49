/*
 * Asks the server for the map image of the current big event's route, by event id and route type,
 * and loads the returned URL into the photo view with Picasso while a loading overlay covers the
 * screen. Control runs onCreate, then getMapData, then the task's callback, then parseJsonData,
 * which reads status, info and data.map. The overlay is hidden once the image loads or fails to
 * load. When the reply is not status "1" or has no map, it is hidden at once and the server's info
 * is shown as a toast.
 */
package cn.com.elrotor.android.outdoor;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows one route map of the current big event, chosen by the "type" extra (1 or 2) that
 * RouterLineActivity passes. The map image is asked of the server like RouterLineActivity's map,
 * with the type added.
 */
public class RouteMapActivity extends BaseActivity {

	private String mapUrl;
	private int type;
	private RelativeLayout loadingview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routemap);
		// A missing extra counts as route one; any value but 2 gets the subtitle "路线一", yet is
		// still sent to the server as given.
		type = getIntent().getIntExtra("type", 1);
		setTitlerName_("线路图", type == 2 ? "路线二" : "路线一");
		loadingview = (RelativeLayout) findViewById(R.id.loadingview);
		getMapData();
	}

	private void getMapData() {
		loadingview.setVisibility(View.VISIBLE);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/?app=api&mod=Baigongli&act=map");
		// The id is whatever the application holds when the call is made.
		map.put("id", MyApplication.getInstance().bigEventId);
		map.put("type", type + "");
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData website=" + map.get("website"));
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData type=" + map.get("type"));
		HttpAsyncTask task = new HttpAsyncTask(this);
		// The screen's own overlay is the loading indicator, so the task's progress is turned off.
		task.setShowProgress(false);
		task.setResponseCallback(new MyHttpResponse() {
			@Override
			public void HttpResponseCallback(String response) {
				parseJsonData(response);
			}
		});
		task.execute(map);
	}

	private void parseJsonData(String response) {
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "parseJsonData response=" + response);
		// These defaults stand for an unreadable reply: any parse failure leaves status "0" and
		// falls to the toast branch.
		String statecode = "0";
		String message = "未知错误！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				statecode = jsonresponse.getString("status");
				message = jsonresponse.getString("info");
				if (statecode.equals("1")) {
					JSONObject data = jsonresponse.getJSONObject("data");
					mapUrl = data.getString("map");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A failed call ("" response) ends like a rejected reply: overlay hidden and a toast.
		if (statecode.equals("1") && !TextUtils.isEmpty(mapUrl)) {
			ImageView image = (ImageView) findViewById(R.id.iv_photo);
			Picasso.with(this).load(mapUrl).into(image, new Callback() {
				@Override
				public void onSuccess() {
					// The image can arrive after the screen has closed; the check then leaves the
					// overlay alone.
					if (!isFinishing()) {
						loadingview.setVisibility(View.GONE);
					}
				}

				@Override
				public void onError() {
					if (!isFinishing()) {
						loadingview.setVisibility(View.GONE);
					}
				}
			});
		} else {
			loadingview.setVisibility(View.GONE);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
}
