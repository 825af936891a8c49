/*
 * Runs the user settings screen. Four rows open web pages in WebDetailActivity and a fifth opens
 * HelpActivity. A switch turns the push service on or off, and its state is kept in the
 * "client_preferences" file under "SETTINGS_NOTIFICATION_ENABLED". The cache button resets the
 * help-read flag for the installed version code and then runs a short task that shows a spinner.
 * initView must run after setContentView, because it looks up every view by id.
 */
package cn.com.elrotor.android.outdoor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;
import cn.com.elrotor.android.pn.client.ServiceManager;

import de.ankri.views.Switch;

public class SettingsActivity extends BaseActivity {

	private LinearLayout apprecommend;
	private LinearLayout feedback;
	private LinearLayout business;
	private LinearLayout about;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {

		setTheme(R.style.AppThemeLight);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		setTitlerName_("用户设置");
		initView();
	}

	/**
	 * The four web rows share one pattern: WebDetailActivity gets a "title" extra from a string
	 * resource and a "url" extra. The rows differ only in that title and in the act parameter of
	 * the address.
	 */
	private void initView() {
		apprecommend = (LinearLayout) findViewById(R.id.apprecommend);
		feedback = (LinearLayout) findViewById(R.id.feedback);
		about = (LinearLayout) findViewById(R.id.about);
		business = (LinearLayout) findViewById(R.id.business);
		LinearLayout userhelp = (LinearLayout) findViewById(R.id.usehelp);
		userhelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, HelpActivity.class);
				i.setAction("setting");
				startActivity(i);
			}
		});
		apprecommend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this,
						WebDetailActivity.class);
				i.putExtra("title",
						getString(R.string.apprecommend));
				i.putExtra("url",
						"http://app.outdoor.example/?app=api&mod=Other&act=recommend");
				startActivity(i);
			}
		});
		business.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this,
						WebDetailActivity.class);
				i.putExtra("title",
						getString(R.string.business));
				i.putExtra("url",
						"http://app.outdoor.example/?app=api&mod=Other&act=cooperate");
				startActivity(i);
			}
		});
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this,
						WebDetailActivity.class);
				i.putExtra("title",
						getString(R.string.feedback));
				i.putExtra("url",
						"http://app.outdoor.example/?app=api&mod=Other&act=feedback");
				startActivity(i);
			}
		});
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this,
						WebDetailActivity.class);
				i.putExtra("title", getString(R.string.about));
				i.putExtra("url", "http://app.outdoor.example/?app=api&mod=Other&act=about");
				startActivity(i);
			}
		});
		
		// The read uses the same file and key that the switch listener writes, so the switch shows
		// the last saved choice. What a missing key returns is up to CustomSharedPreferences.
		boolean checked= CustomSharedPreferences.getSharedPreferencesBooleanValue(this,"client_preferences","SETTINGS_NOTIFICATION_ENABLED");
		
		if(Content.DEBUG){
			Log.e("debug", "push opened is ="+checked);
		}
		Switch switchA = (Switch) findViewById(R.id.switch_a);
		// The state is set before the listener is attached. Restoring it therefore neither saves
		// it again nor starts or stops the push service.
		switchA.setChecked(checked);

		// 开关的点击事件
		switchA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(Content.DEBUG){
					Log.e("debug", "onCheckedChanged is ="+isChecked);
				}
				// Each toggle is saved at once, then the push service is started or stopped to match.
				CustomSharedPreferences.saveSharedPreferences(SettingsActivity.this, "client_preferences", "SETTINGS_NOTIFICATION_ENABLED", isChecked);
				startPushSeverice(isChecked);
			}
		});
		
		Button clearcache= (Button) findViewById(R.id.btnclearcache);
		clearcache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearCache();	
			}
		});
	}

	/**
	 * Only the help-read flag of the current version is reset; no files are removed here. For
	 * example, versionCode 12 writes false under "KEY_READ_HELP12" in "PREFERENCES_READ_HELP".
	 */
	private void clearCache(){
		// 重置当前版本的帮助已读标记
		int versioncode = -1;
		PackageManager pm = SettingsActivity.this.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(SettingsActivity.this.getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, versioncode stays -1 and the flag is written under
			// "KEY_READ_HELP-1".
			e.printStackTrace();
		}
		CustomSharedPreferences.saveSharedPreferences(SettingsActivity.this, "PREFERENCES_READ_HELP", "KEY_READ_HELP"+versioncode,false);
		clearAsyncTask cleartask =new clearAsyncTask(SettingsActivity.this);
		cleartask.execute("");
	}
	
	/**
	 * onPreExecute shows the spinner on the UI thread. doInBackground only waits, and
	 * onPostExecute dismisses the spinner. As a result the dialog stays up for at least about 200
	 * ms.
	 */
	private class clearAsyncTask extends
			AsyncTask<String, Void, String> {

		private ProgressDialog mpDialog;
		private Context mContext;
		String path="";
		public clearAsyncTask(Context context) {
			mContext = context;
		}

		private void showProgressDialog() {
			mpDialog = new ProgressDialog(mContext);
			mpDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.setMessage("请稍候......");
			mpDialog.setIndeterminate(false);
			// The user can cancel the dialog with back. That is why hideProgressDialog checks
			// isShowing before dismissing.
			mpDialog.setCancelable(true);
			mpDialog.show();
		}

		private void hideProgressDialog() {
			if (mpDialog != null) {
				if (mpDialog.isShowing()) {
					mpDialog.dismiss();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected String doInBackground(
				String... params) {

			// Runs off the UI thread, so the pause does not block the screen. The null result is
			// ignored.
			SystemClock.sleep(200);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (((Activity) mContext).isFinishing()) {
			}
		}
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A new ServiceManager is built on every toggle. The icon is set before starting or stopping,
	 * so the choice applies to either branch.
	 */
	private void startPushSeverice(boolean start) {
		ServiceManager serviceManager =new ServiceManager(this);
		serviceManager.setNotificationIcon(R.drawable.ic_launcher);
		if(start){
			serviceManager.startService();
		}else{
			serviceManager.stopService();
		}
		
	}


}
