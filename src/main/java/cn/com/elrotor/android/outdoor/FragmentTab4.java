package cn.com.elrotor.android.outdoor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.elrotor.android.outdoor.unit.Content;
import cn.com.elrotor.android.outdoor.widget.RoundTransformation;

import com.actionbarsherlock.app.SherlockFragment;
import com.squareup.picasso.Picasso;

/**
 * Personal tab of MainFragmentTabs. It shows what PersonalActivity shows, in the same layout:
 * the signed-in user's name, mobile number and rounded avatar, and rows opening the profile
 * details, my activities, my messages and my shares. The exit row logs out and goes back to the
 * first tab.
 */
public class FragmentTab4 extends SherlockFragment {
	private MyApplication mApp;
	private View mRootView;

	private LinearLayout mHuoDong;
	private LinearLayout mMessage;
	private LinearLayout mShare;
	private LinearLayout mPersonalInfo;
	private LinearLayout mExit;
	private TextView mName;
	private TextView mUid;
	private ImageView mMore;
	private ImageView mAvatar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = ((MyApplication) getActivity().getApplication());
		if (Content.DEBUG)
			Log.e("debug", "FragmentTab4 onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mRootView = inflater.inflate(R.layout.personal, container, false);

		initView();

		if (Content.DEBUG)
			Log.e("debug", "FragmentTab4 onCreateView");
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Filled on every resume, so a login, a logout or an edit in PersonalInfoActivity shows at
		// once.
		showUserInfo();
	}

	/**
	 * A single listener shared by the rows, which dispatches on the clicked view's id.
	 */
	private View.OnClickListener OnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = null;

			switch (v.getId()) {
			case R.id.more:
			case R.id.presoninfo:
				i = new Intent(getActivity(), PersonalInfoActivity.class);
				break;
			case R.id.huodong:
				i = new Intent(getActivity(), MyHuoDongActivity.class);
				break;
			case R.id.message:
				i = new Intent(getActivity(), MyMessagesActivity.class);
				break;
			case R.id.share:
				i = new Intent(getActivity(), MyShareActivity.class);
				break;
			case R.id.setting:
				i = new Intent(getActivity(), SettingsActivity.class);
				break;
			case R.id.exit:
				exit();
				break;
			}

			if (i != null) {
				startActivity(i);
			}
		}
	};

	private void initView() {
		mHuoDong = (LinearLayout) mRootView.findViewById(R.id.huodong);
		mMessage = (LinearLayout) mRootView.findViewById(R.id.message);
		mShare = (LinearLayout) mRootView.findViewById(R.id.share);
		mPersonalInfo = (LinearLayout) mRootView.findViewById(R.id.presoninfo);
		mExit = (LinearLayout) mRootView.findViewById(R.id.exit);

		mAvatar = (ImageView) mRootView.findViewById(R.id.avatar);
		mMore = (ImageView) mRootView.findViewById(R.id.more);

		mName = (TextView) mRootView.findViewById(R.id.uname);
		mUid = (TextView) mRootView.findViewById(R.id.uid);
		mHuoDong.setOnClickListener(OnClick);
		mMessage.setOnClickListener(OnClick);
		mShare.setOnClickListener(OnClick);
		mPersonalInfo.setOnClickListener(OnClick);
		mExit.setOnClickListener(OnClick);
		mMore.setOnClickListener(OnClick);
		mRootView.findViewById(R.id.setting).setOnClickListener(OnClick);
	}

	private void showUserInfo() {
		if (mRootView == null) {
			return;
		}
		if (Content.DEBUG)
			Log.e("debug", "FragmentTab4 avatar_middle=" + mApp.mUser.avatar_middle);

		if (!TextUtils.isEmpty(mApp.mUser.uname)) {
			mName.setText(mApp.mUser.uname);
		}
		if (!TextUtils.isEmpty(mApp.mUser.mobile)) {
			mUid.setText(mApp.mUser.mobile);
		}

		// Avatar is drawn rounded. With no avatar URL, the launcher icon is shown instead, with
		// the same rounding.
		if (!TextUtils.isEmpty(mApp.mUser.avatar_middle)) {
			Picasso.with(getActivity()).load(mApp.mUser.avatar_middle)
					.transform(new RoundTransformation()).into(mAvatar);
		} else {
			Picasso.with(getActivity()).load(R.drawable.ic_launcher)
					.transform(new RoundTransformation()).into(mAvatar);
		}
	}

	/**
	 * Logs out: the stored user and sign-up flags are cleared, then the first tab is shown.
	 */
	private void exit() {
		mApp.mUser.exit(getActivity());
		Activity a = getActivity();
		if (a instanceof MainFragmentTabs) {
			((MainFragmentTabs) a).showSY();
		}
	}
}
