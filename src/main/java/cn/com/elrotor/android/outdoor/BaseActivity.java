package cn.com.elrotor.android.outdoor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Parent of most screens: the action bar shows only the custom_titler view, whose left button
 * closes the screen, whose right button stays hidden until a screen shows it, and whose text is
 * the screen's title. The theme is left to the manifest or to a setTheme call made before
 * super.onCreate.
 */
public class BaseActivity extends SherlockFragmentActivity {

	private View customNav;
	private Button left;
	private Button right;
	private ImageView ico1;
	private TextView mTitleTV;
	private TextView mSubTitleTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		customNav = LayoutInflater.from(this).inflate(R.layout.custom_titler, null);
		left = (Button) customNav.findViewById(R.id.left);
		right = (Button) customNav.findViewById(R.id.right);
		ico1 = (ImageView) customNav.findViewById(R.id.ico1);
		mTitleTV = (TextView) customNav.findViewById(R.id.titlername);
		mSubTitleTV = (TextView) customNav.findViewById(R.id.subtitlename);
		customNav.setBackgroundColor(getResources().getColor(R.color.backcolor_title1));

		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseActivity.this.finish();
			}
		});
		right.setVisibility(View.GONE);
		ico1.setVisibility(View.GONE);
		mSubTitleTV.setVisibility(View.GONE);

		// As in HuoDongTemplateActivity: MATCH_PARENT params make the title bar fill the action
		// bar and centre it.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * 设置标题
	 */
	public void setTitlerName_(String title) {
		mTitleTV.setText(title);
		mSubTitleTV.setVisibility(View.GONE);
	}

	/**
	 * 设置标题和副标题
	 */
	public void setTitlerName_(String title, String subtitle) {
		mTitleTV.setText(title);
		if (TextUtils.isEmpty(subtitle)) {
			mSubTitleTV.setVisibility(View.GONE);
		} else {
			mSubTitleTV.setText(subtitle);
			mSubTitleTV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 标题栏左边按钮（返回）
	 */
	public Button getLeft() {
		return left;
	}

	/**
	 * 标题栏右边按钮，默认隐藏
	 */
	public Button getRight() {
		return right;
	}
}
