package cn.com.elrotor.android.outdoor;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.unit.CustomSharedPreferences;

/**
 * Help pages to swipe through (opened from Settings with the action "setting"). The last page's
 * button closes it. Opening it marks the help of the installed version as read, the flag
 * SettingsActivity's clear-cache resets.
 */
public class HelpActivity extends BaseActivity {

	private static final int[] HELP_PICS = { R.drawable.help1, R.drawable.help2, R.drawable.help3 };
	private static final String[] HELP_TEXTS = { "浏览活动", "报名参加", "分享照片" };

	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setTitlerName_("使用帮助");
		saveReadHelp();
		mPager = (ViewPager) findViewById(R.id.helppager);
		mPager.setAdapter(new HelpAdapter());
	}

	/**
	 * Marks help as read for the installed version: with versionCode 12 the key is
	 * "KEY_READ_HELP12", the key SettingsActivity clears.
	 */
	private void saveReadHelp() {
		int versioncode = -1;
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (Content.DEBUG)
			Log.e("debug", "HelpActivity read KEY_READ_HELP" + versioncode);
		CustomSharedPreferences.saveSharedPreferences(this, "PREFERENCES_READ_HELP", "KEY_READ_HELP" + versioncode, true);
	}

	private class HelpAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return HELP_PICS.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(HelpActivity.this).inflate(R.layout.help_item, container, false);
			ImageView image = (ImageView) page.findViewById(R.id.helpimage);
			TextView text = (TextView) page.findViewById(R.id.helptext);
			Button close = (Button) page.findViewById(R.id.helpclose);
			image.setImageResource(HELP_PICS[position]);
			text.setText(HELP_TEXTS[position]);
			// Only the last page offers the button that closes the help.
			if (position == HELP_PICS.length - 1) {
				close.setVisibility(View.VISIBLE);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			} else {
				close.setVisibility(View.GONE);
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
