/*
 * Hosts a FragmentTab1 for the current event and puts a custom title bar in the action bar with a
 * back button and a share button. The title and the share text, link and cover all come from event
 * fields on the application object. The activity is also the share listener. Each of the three
 * callbacks builds a message with what set to -1, 0 or 1 and posts it to shareHandler, which shows
 * it as a toast.
 */
package cn.com.elrotor.android.outdoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.SnsShare;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.HashMap;

public class HuoDongTemplateActivity extends SherlockFragmentActivity implements PlatformActionListener {
	private FragmentTab1 huodongFragment;
	private View customNav;
	private TextView mTitleTV;
	private Button left;
	private Button right;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.huodongtemplate);
		
        // Check whether the activity is being restored from a previous state
        // and thus we do not need to inflate the fragment.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState == null) {
                // Create a new Fragment to be placed in the activity layout.
                huodongFragment = new FragmentTab1();
                // Pass the incoming intent's extras as arguments to the fragment.
                huodongFragment.setArguments(getIntent().getExtras());
                // Add the fragment to the containing FrameLayout.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, huodongFragment).commit();
            }
        }
        
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        customNav = LayoutInflater.from(this).inflate(R.layout.custom_titler, null);
        left = (Button) customNav.findViewById(R.id.left);
        right = (Button) customNav.findViewById(R.id.right);
        mTitleTV = (TextView) customNav.findViewById(R.id.titlername);
        mTitleTV.setText(MyApplication.getInstance().bigEventTitle);
        customNav.setBackgroundColor(getResources().getColor(R.color.backcolor_title1));

        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HuoDongTemplateActivity.this.finish();
			}
		});
        right.setBackgroundResource(R.drawable.sharewbtn);
        right.setVisibility(View.VISIBLE);
        right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity is passed twice: as context and as the PlatformActionListener that
				// receives the outcome. "&from=android" is appended to bigEventUrl, so it joins
				// the URL as one more query parameter.
				SnsShare.share(HuoDongTemplateActivity.this, HuoDongTemplateActivity.this, "分享自#一起走吧#:"+MyApplication.getInstance().bigEventTitle, "一起走吧，与精彩活动不期而遇"+MyApplication.getInstance().bigEventUrl+"&from=android", MyApplication.getInstance().bigEventUrl+"&from=android", MyApplication.getInstance().bigEventCover);
			}
		});
        actionBar.setCustomView(customNav);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		lp.gravity=Gravity.CENTER;
		// The view was already set above; this second call attaches full-size, centred layout
		// params.
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
	}
	
	@Override
	public void onCancel(Platform arg0, int arg1) {
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onCancel Platform.name=" + arg0.getName());
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onCancel arg1=" + arg1);
		// The text is posted to shareHandler, which shows it on the thread that created the
		// handler, the one that built this activity.
		Message msg = new Message();
		msg.obj = "取消"+Content.getPlatformChineseName(arg0.getName())+"分享！";
		msg.what = 0;
		shareHandler.sendMessage(msg);
	}

	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onComplete Platform.name=" + arg0.getName());
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onComplete arg1=" + arg1);
		Message msg = new Message();
		msg.obj = Content.getPlatformChineseName(arg0.getName())+"分享成功！";
		msg.what = 1;
		shareHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onError Platform.name=" + arg0.getName());
		if (Content.DEBUG) Log.e("debug", "OneKeyShareCallback  onError arg1=" + arg1);
		Message msg = new Message();
		// The failure text ends with the Throwable's own message.
		msg.obj = Content.getPlatformChineseName(arg0.getName())+"分享失败："+arg2.getMessage();
		msg.what = -1;
		shareHandler.sendMessage(msg);
		arg2.printStackTrace();
	}

	/**
	 * Each of the three codes shows msg.obj as the toast text; any other code falls through with
	 * an empty string.
	 */
	private Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String text = "";
			switch (msg.what) {
			case -1:
				text = (String) msg.obj;
				break;
			case 0:
				text = (String) msg.obj;
				break;
			case 1:
				text = (String) msg.obj;
				break;
			}
			Toast.makeText(HuoDongTemplateActivity.this, text,Toast.LENGTH_SHORT).show();
		}

	};
}
