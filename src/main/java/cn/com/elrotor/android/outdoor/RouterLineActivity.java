/*
 * Shows the route map image for the current event. onCreate shows the loading overlay and requests
 * the map URL. The reply handler then loads that URL into the image view through Picasso,
 * shrinking the bitmap with compressImage first. The overlay is hidden when the load succeeds or
 * fails, or right away with a toast when the server reports an error. Two location tiles open
 * RouteMapActivity with type 1 or type 2.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class RouterLineActivity extends BaseActivity {

	private String mapUrl;
	private RelativeLayout loadingview;
	private LinearLayout location;
	private LinearLayout location2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.routerline);
		setTitlerName_("线路图");
		initView();
		getMapData();
	}

	private void initView() {
		loadingview = (RelativeLayout) findViewById(R.id.loadingview);
		location = (LinearLayout) findViewById(R.id.location);
		location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RouterLineActivity.this,
						RouteMapActivity.class);
				i.putExtra("type", 1);
				startActivity(i);
			}
		});
		location2 = (LinearLayout) findViewById(R.id.location2);
		location2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RouterLineActivity.this,
						RouteMapActivity.class);
				i.putExtra("type", 2);
				startActivity(i);
			}
		});
	}

	private void getMapData() {
		loadingview.setVisibility(View.VISIBLE);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE
				+ "/?app=api&mod=Baigongli&act=map");
		map.put("id", MyApplication.getInstance().bigEventId);
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData website=" + map.get("website"));
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData page=" + map.get("page"));
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData oauth_token=" + map.get("oauth_token"));
		if (Content.DEBUG)
			Log.e(getClass().getSimpleName(), "getData oauth_token_secret=" + map.get("oauth_token_secret"));
		HttpAsyncTask task = new HttpAsyncTask(this);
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
		String statecode = "0";
		String message = "未知错误！";
		// An empty response skips both branches, leaving the overlay visible and showing no toast.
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
			if (statecode.equals("1")&&!TextUtils.isEmpty(mapUrl)) {
				ImageView image = (ImageView) findViewById(R.id.iv_photo);
				// Picasso builds its cache key from key(), so the fixed "showphoto" key marks
				// every result of this transform the same way.
				Picasso.with(this).load(mapUrl)
						.transform(new Transformation() {
							@Override
							public Bitmap transform(Bitmap arg0) {
								return compressImage(arg0);
							}

							@Override
							public String key() {
								return "showphoto";
							}
						}).into(image, new Callback() {
							@Override
							public void onSuccess() {
								// The load finishes asynchronously and may arrive after the
								// activity began finishing, so the view is only touched while it
								// is still active.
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

	/**
	 * Re-encodes as JPEG, stepping quality down by 10, until the output is at most 150 KB by
	 * integer division or quality 0 has been tried. The first pass in the loop repeats quality
	 * 100. For example, 400 KB at 100, then 200 KB at 90, then 140 KB at 80 stops the loop.
	 */
	private Bitmap compressImage(Bitmap image) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		while (baos.toByteArray().length / 1024 > 150 && options >= 0) { // 循环判断如果压缩后图片是否大于150kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

		// Picasso expects a transformation that returns a new bitmap to recycle its input, so the
		// source is recycled once it has been decoded into the new one.
		image.recycle();
		return bitmap;
	}
}
