package cn.com.elrotor.android.outdoor;

import android.app.Application;

import cn.com.elrotor.android.outdoor.unit.PhotoListItem;
import cn.com.elrotor.android.outdoor.unit.SignUpInfo;
import cn.com.elrotor.android.outdoor.unit.User;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The application: holds the state screens share – the current user, the sign-up form in
 * progress, the chosen big event, the pickup points and the photo feed list.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	/**
	 * 当前用户，onCreate时从preferences读出，任何先启动的界面都可使用
	 */
	public User mUser;

	/**
	 * 报名填写的信息
	 */
	public SignUpInfo mSignUpInfo = new SignUpInfo();

	/**
	 * 界面之间传递的数据
	 */
	public HashMap<String, String> dataMap = new HashMap<String, String>();

	/**
	 * 当前大型活动（百公里）的id、标题、地址、封面
	 */
	public String bigEventId;
	public String bigEventTitle;
	public String bigEventUrl;
	public String bigEventCover;

	/**
	 * 物资领取点
	 */
	public ArrayList<ResPointInfo> mResPointInfoData = new ArrayList<ResPointInfo>();

	private ArrayList<PhotoListItem> mPhotoListData = new ArrayList<PhotoListItem>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mUser = new User(this);
	}

	/**
	 * The one photo feed list shared by the photo screens; never null.
	 */
	public ArrayList<PhotoListItem> getPhotoListData() {
		return mPhotoListData;
	}
}
