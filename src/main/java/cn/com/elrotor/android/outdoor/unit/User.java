/*
 * Represents the signed-in user and keeps it in shared preferences. The Context constructor reads
 * each profile field from the "Preferences_userinfo" store and then loads the liked-post list;
 * save writes the fields back, and exit blanks them and clears both the user-info and sign-up
 * stores. Liked post ids live in the "Preferences_likesstr" store under a key taken from mobile,
 * or from Content.getLocalMacAddressUUID when mobile is empty. Activity sign-in states are kept
 * only in memory.
 */
package cn.com.elrotor.android.outdoor.unit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class User {

	public String uId;

	public String oauth_token;

	public String oauth_token_secret;

	public String mobile;

	public String uname;
	
	public String email;
	
	public String sex;
	
	public String truename;
		
	public String idcard;
	
	public String is_pc;
	
	public String avatar_middle;
	
	public String avatar_small;
	
	public String avatar_url;
	
	public String space_link;
	
	public String location;
	
	/**
	 * Created lazily by addActivityStatus, and save does not write it, so it lasts only as long as
	 * this object.
	 */
	public ArrayList<ActivityStatus> activityStatusList;

	
	
	public User() {

	}

	/**
	 * All field reads come before getLikesList, because the likes key depends on the mobile value
	 * just loaded.
	 */
	public User(Context context) {

		this.uId = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "uId");

		this.oauth_token = CustomSharedPreferences.getSharedPreferencesValue(
				context, "Preferences_userinfo", "oauth_token");

		this.oauth_token_secret = CustomSharedPreferences
				.getSharedPreferencesValue(context, "Preferences_userinfo",
						"oauth_token_secret");
		
		this.mobile = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "mobile");

		this.uname = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "uname");

		this.email = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "email");
		
		this.sex = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "sex");
		
		this.truename = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "truename");
		
		this.idcard = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "idcard");
		
		this.is_pc = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "is_pc");
				
		this.avatar_middle = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "avatar_middle");
		
		this.avatar_small = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "avatar_small");
		
		this.avatar_url = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "avatar_url");
		
		this.space_link = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "space_link");
		
		this.location = CustomSharedPreferences.getSharedPreferencesValue(context,
				"Preferences_userinfo", "location");
				

		
		getLikesList(context);
	}
	
	/**
	 * 是否登录
	 */
	public boolean isLogin(){
		// Both tokens must be non-empty. A user with only one token, or one whose fields exit has
		// set to "", counts as logged out.
		if (!TextUtils.isEmpty(this.oauth_token)&&!TextUtils.isEmpty(this.oauth_token_secret)) {//登录
			return true;
		}
		return false;
	}

	/**
	 * 保存当前用户信息
	 */
	public  void save(Context context) {
		// Each field is written under the same key the Context constructor reads it with;
		// activityStatusList and the likes list are not included.
		HashMap<String, String> userinfomap = new HashMap<String,String>();
		userinfomap.put("uId", this.uId);
		userinfomap.put("oauth_token", this.oauth_token);
		userinfomap.put("oauth_token_secret",this.oauth_token_secret);
		userinfomap.put("mobile",this.mobile);
		userinfomap.put("uname", this.uname);
		userinfomap.put("email", this.email);
		userinfomap.put("sex", this.sex);
		userinfomap.put("truename", this.truename);
		userinfomap.put("idcard", this.idcard);
		userinfomap.put("is_pc", this.is_pc);
		userinfomap.put("avatar_middle", this.avatar_middle);
		userinfomap.put("avatar_small", this.avatar_small);
		userinfomap.put("avatar_url", this.avatar_url);
		userinfomap.put("space_link", this.space_link);
		userinfomap.put("location", this.location);

		CustomSharedPreferences.saveSharedPreferences(context,
				"Preferences_userinfo", userinfomap);
	}

	/**
	 * 退出登录 清除
	 */
	public  void exit(Context context) {
		// Fields become "" rather than null, so isLogin and later isEmpty checks see a logged-out
		// user.
		this.uId = "";
		this.oauth_token = "";
		this.oauth_token_secret = "";
		this.mobile = "";
		this.uname = "";
		this.email = "";
		this.sex = "";
		this.truename = "";
		this.idcard = "";
		this.is_pc = "";
		this.avatar_middle = "";
		this.avatar_small = "";
		this.avatar_url = "";
		this.space_link = "";
		this.location = "";
        //清除用户信息和signup的参数
		CustomSharedPreferences.clearSharedPreferences(context,
				"Preferences_userinfo");
		// The liked-post store is not cleared here, so likes stay under their mobile or device
		// key.
		CustomSharedPreferences.clearSharedPreferences(context,
				"Preferences_signup");
	}
	
	/**
	 * 更新已有活动的状态，不存在则加入列表
	 * @param act
	 */
	public  void addActivityStatus(ActivityStatus act){
		if (activityStatusList==null) {
			activityStatusList = new ArrayList<ActivityStatus>();
		}
		boolean iscontainer = false;
		// Every entry with the same gid is updated in place, because the loop does not stop at the
		// first match. act itself is appended only when nothing matched; for example, adding gid 5
		// twice leaves one entry that holds the second call's values.
		for (ActivityStatus activitstatus : activityStatusList) {
			if (activitstatus.gid==act.gid) {
				iscontainer = true;
				activitstatus.gid =act.gid;
				activitstatus.name =act.name;
				activitstatus.isSigned =act.isSigned;
			}
		}
		if (!iscontainer) {
			activityStatusList.add(act);
		}
	}
	
	/**
	 * 根据gid获取活动是否签到
	 */
	
	public  boolean getActivityStatusIsSigned(int gid){
		// Returns false for a null or empty list and for an unknown gid; otherwise it returns
		// isSigned of the first matching entry.
		boolean isSigned = false;
		if (activityStatusList==null||activityStatusList.size()<=0) {
			return isSigned;
		}
		for (ActivityStatus activitstatus : activityStatusList) {
			if (activitstatus.gid==gid) {
				isSigned = activitstatus.isSigned;
				break ;
			}
		}
		return isSigned;
	}
	
	
	//记录喜欢的帖子
	private  ArrayList<String> likesList;

	/**
	 * 判断帖子id是否在喜欢的帖子id列表里面
	 * @param id
	 * @return
	 */
	public  boolean isLikesId(String id){
		// A list that was never loaded counts as not liked; contains matches with String.equals.
		return likesList==null ? false : likesList.contains(id) ;
	}

	/**
	 * The id is appended without a duplicate check, so liking twice stores it twice. The list is
	 * then saved as one joined string and reloaded from preferences.
	 */
	public  void savaLikesId(Context context, String id){
		if (likesList==null) {
			likesList = new ArrayList<String>();
		}
		likesList.add(id);
		saveLikesList(context);
		//刷新likeslist
		getLikesList(context);
	}


	/**
	 * Picks the key, then reads and splits the ';'-joined string; for example, "12;34" becomes
	 * ["12","34"]. A missing or empty value gives a fresh empty list.
	 */
	private  void getLikesList(Context context) {
		String key ="";
		if (!TextUtils.isEmpty(this.mobile)) {
			key = this.mobile;
		}else {
			key = Content.getLocalMacAddressUUID(context);
		}
		String likesstr = CustomSharedPreferences.getSharedPreferencesValue(context,"Preferences_likesstr", key);
		if (Content.DEBUG)
			Log.e("debug", "likes get string=" + likesstr);
		if (!TextUtils.isEmpty(likesstr)) {
			if (likesList==null) {
				likesList = new ArrayList<String>();
			}else {
				// Clearing before addAll keeps a reload from doubling the entries already in
				// memory.
				likesList.clear();
			}
			try {
				likesList.addAll(Arrays.asList(likesstr.split(";")));
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}else {
			likesList = new ArrayList<String>();
		}
	}

	/**
	 * An empty list saves nothing and leaves the stored string as it was. Otherwise it builds
	 * "a;b;c" with ';' only between items, the same separator getLikesList splits on.
	 */
	private  void saveLikesList(Context context) {
		if (likesList==null||likesList.size()<=0) {
			return;
		}
		String value ="";
		if (likesList.size()==1) {
			value = likesList.get(0);
		}else {
			for (String s : likesList) {
				if (value.length()<=0) {
					value =s;
				}else {
					value +=";"+s;
				}
			}
		}
		if (Content.DEBUG)
			Log.e("debug", "likes save string=" + value);
		HashMap<String, String> likesmap = new HashMap<String,String>();
		// Uses the same key choice as getLikesList; if mobile changes after loading, the likes are
		// written under a different key.
		if (!TextUtils.isEmpty(this.mobile)) {
			likesmap.put(this.mobile, value);
		}else {
			likesmap.put(Content.getLocalMacAddressUUID(context), value);	
		}
		CustomSharedPreferences.saveSharedPreferences(context,
				"Preferences_likesstr", likesmap);
	}

}
