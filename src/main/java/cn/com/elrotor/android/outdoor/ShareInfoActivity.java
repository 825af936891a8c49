/*
 * Lets the user write a text and pick pictures through ACTION_GET_CONTENT, each shown as a
 * thumbnail; the right title button sends. Sending is a chain of calls: onSend, then
 * uploadNextPic, uploadPic and parseUploadData, then uploadNextPic again, until ShareInfo reports
 * every picture posted; then postShare and parsePostData run. Each picture goes as Base64 text
 * with a file name. The flag posting keeps sends from overlapping and is cleared on each failure
 * and when the post reply comes. The pictures keep their attach_id after a failed send, so a retry
 * uploads only those still lacking one.
 */
package cn.com.elrotor.android.outdoor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.DensityUtil;
import cn.com.elrotor.android.outdoor.unit.ShareInfo;
import cn.com.elrotor.android.outdoor.unit.SharePicInfo;
import cn.com.elrotor.android.outdoor.widget.HttpAsyncTask;
import cn.com.elrotor.android.outdoor.widget.MyHttpResponse;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Writes a share: a text and pictures picked from the gallery. On send each picture is uploaded
 * first and keeps the attach_id it gets; once all have one, the share is posted with them and the
 * screen closes.
 */
public class ShareInfoActivity extends BaseActivity {

	/**
	 * Request code that onActivityResult matches to pick out the gallery result.
	 */
	private static final int REQUEST_PICK_PIC = 100;

	private MyApplication mApp;
	private EditText mContent;
	private LinearLayout mPicList;
	private Button mAddPic;
	/**
	 * The text and the picked pictures; onActivityResult and onSend fill it, and the upload chain
	 * reads it.
	 */
	private ShareInfo shareInfo = new ShareInfo();
	/** True from a send tap until the post ends or a call fails, so a second tap sends nothing. */
	private boolean posting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shareinfo);
		setTitlerName_("分享");
		mApp = (MyApplication) getApplication();
		initView();
	}

	private void initView() {
		mContent = (EditText) findViewById(R.id.content);
		mPicList = (LinearLayout) findViewById(R.id.piclist);
		mAddPic = (Button) findViewById(R.id.addpic);
		mAddPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, REQUEST_PICK_PIC);
			}
		});

		// The width and height are converted from dp, but setMargins takes raw pixels, so the 10
		// stays 10 px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 40), DensityUtil.dip2px(this, 40));
		lp.setMargins(0, 0, 10, 0);
		getRight().setLayoutParams(lp);
		getRight().setBackgroundResource(R.drawable.icon_ok);
		getRight().setText("发布");
		getRight().setVisibility(View.VISIBLE);
		getRight().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSend();
			}
		});
	}

	private void onSend() {
		if (posting) {
			return;
		}
		// Trimmed, so a text of only spaces counts as empty.
		shareInfo.content = mContent.getText().toString().trim();
		// An empty text is allowed only with at least one picture.
		if (TextUtils.isEmpty(shareInfo.content) && shareInfo.mSharePicList.size() <= 0) {
			Toast.makeText(this, "请输入分享内容或选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// Set before the first request, so any tap during the uploads returns at once.
		posting = true;
		uploadNextPic();
	}

	/**
	 * Uploads the first picture that has no attach_id yet; when every picture has one, the share
	 * itself is posted.
	 */
	private void uploadNextPic() {
		if (shareInfo.allPicIsPostSucess()) {
			postShare();
			return;
		}
		for (SharePicInfo picInfo : shareInfo.mSharePicList) {
			// Pictures of type 1 are passed over. A picture is uploaded only while it has no
			// attach_id, so each one succeeds only once.
			if (picInfo.type != 1 && TextUtils.isEmpty(picInfo.attach_id)) {
				uploadPic(picInfo);
				return;
			}
		}
	}

	private void uploadPic(final SharePicInfo picInfo) {
		// A read failure stops the whole send and clears posting so the user can tap again;
		// earlier uploads keep their ids.
		String pic = readPic(picInfo.path);
		if (pic == null) {
			posting = false;
			Toast.makeText(this, "图片读取失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		String name = Uri.parse(picInfo.path).getLastPathSegment();
		if (TextUtils.isEmpty(name)) {
			name = "pic";
		}
		if (name.indexOf('.') < 0) {
			name += ".jpg";
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/index.php?app=api&mod=WeiboStatuses&act=upload");
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		map.put("pic", pic);
		map.put("name", name);
		if (Content.DEBUG) Log.e("debug", "uploadPic website=" + map.get("website"));
		if (Content.DEBUG) Log.e("debug", "uploadPic name=" + name);
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				parseUploadData(response, picInfo);
			}
		});
		task.execute(map);
	}

	/**
	 * The picture's bytes, Base64 encoded on one line, or null when it cannot be read.
	 */
	private String readPic(String path) {
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(Uri.parse(path));
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole file is read into memory in 8 KB chunks before encoding.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				baos.write(buf, 0, n);
			}
			return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closed whether or not reading threw; an error on close is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void parseUploadData(String response, SharePicInfo picInfo) {
		if (Content.DEBUG) Log.e("debug", "parseUploadData response=" + response);
		// These defaults make an empty or unparsable reply end as a failure with the generic
		// message.
		String status = "0";
		String info = "图片上传失败！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				status = jsonresponse.getString("status");
				info = jsonresponse.getString("info");
				if (status.equals("1")) {
					JSONObject data = jsonresponse.getJSONObject("data");
					picInfo.attach_id = data.getString("attach_id");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Success needs status "1" and a non-empty attach_id; then the chain moves on. Three
		// pictures, for example, make three uploads and then one post.
		if (status.equals("1") && !TextUtils.isEmpty(picInfo.attach_id)) {
			uploadNextPic();
		} else {
			// Clearing posting lets the user send again after the failure toast.
			posting = false;
			Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		}
	}

	private void postShare() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("website", Content.SERVER_URL_PRE + "/index.php?app=api&mod=WeiboStatuses&act=update");
		map.put("oauth_token", mApp.mUser.oauth_token);
		map.put("oauth_token_secret", mApp.mUser.oauth_token_secret);
		map.put("content", shareInfo.content);
		String attach_id = shareInfo.getAllPicAttachId();
		// With no ids the key is left out, so a text-only share posts without attach_id.
		if (attach_id != null) {
			map.put("attach_id", attach_id);
		}
		if (Content.DEBUG) Log.e("debug", "postShare website=" + map.get("website"));
		if (Content.DEBUG) Log.e("debug", "postShare attach_id=" + map.get("attach_id"));
		HttpAsyncTask task = new HttpAsyncTask(this);
		task.setShowProgress(true);
		task.setResponseCallback(new MyHttpResponse() {

			@Override
			public void HttpResponseCallback(String response) {
				parsePostData(response);
			}
		});
		task.execute(map);
	}

	private void parsePostData(String response) {
		if (Content.DEBUG) Log.e("debug", "parsePostData response=" + response);
		String status = "0";
		String info = "发布失败！";
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jsonresponse = new JSONObject(response);
				status = jsonresponse.getString("status");
				info = jsonresponse.getString("info");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared whatever the result. Only status "1" closes the screen; on failure the text and
		// the uploaded ids stay for a retry.
		posting = false;
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		if (status.equals("1")) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a result without data adds nothing.
		if (requestCode == REQUEST_PICK_PIC && resultCode == RESULT_OK && data != null && data.getData() != null) {
			SharePicInfo picInfo = new SharePicInfo();
			// Type 0 makes uploadNextPic treat the picture as one still to upload.
			picInfo.type = 0;
			// The URI is kept as a string; readPic and uploadPic parse it back.
			picInfo.path = data.getData().toString();
			shareInfo.mSharePicList.add(picInfo);
			addThumbnail(data.getData());
		}
	}

	private void addThumbnail(Uri uri) {
		int size = DensityUtil.dip2px(this, 70);
		ImageView image = new ImageView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.setMargins(0, 0, DensityUtil.dip2px(this, 5), 0);
		image.setLayoutParams(lp);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mPicList.addView(image);
		// Picasso resizes and centre-crops the picture to the 70dp square, so a large picture is
		// not shown at full size.
		Picasso.with(this).load(uri).resize(size, size).centerCrop().into(image);
	}
}
