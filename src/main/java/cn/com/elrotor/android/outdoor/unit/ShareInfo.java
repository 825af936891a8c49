/*
 * Holds a post being shared together with its pictures, and checks their upload state. A picture
 * counts as pending when its type is not 1 and it has no attach_id yet; both checks skip type-1
 * entries.
 */
package cn.com.elrotor.android.outdoor.unit;

import android.text.TextUtils;

import java.util.ArrayList;

public class ShareInfo {
	
	public String attach_id;
	
	public String type;
	
	public String content;
	
	public ArrayList<SharePicInfo> mSharePicList = new ArrayList<SharePicInfo>();
	
	public String gid;
	
	public String location;
	
	public String latitude;
	
	public String longitude;
	
	
	/**
	 * Returns true for an empty list. For example, types [0,1] with ids ["a",""] give true,
	 * because the type-1 entry is ignored.
	 */
	public boolean allPicIsPostSucess(){
		boolean isAll = true;
		if (mSharePicList.size() > 0) {
			for (SharePicInfo picInfo : mSharePicList) {
				if (picInfo.type != 1 && TextUtils.isEmpty(picInfo.attach_id)) {
					isAll = false;
					break;
				}
			}
		}
		return isAll;
	}
	
	/**
	 * Joins the ids with '|' in list order, for example "a|b". Returns null, not an empty string,
	 * when no picture qualifies.
	 */
	public String getAllPicAttachId(){
		String pic_id = null;
		if (mSharePicList.size() > 0) {
			for (SharePicInfo picInfo : mSharePicList) {
				if (picInfo.type != 1 && !TextUtils.isEmpty(picInfo.attach_id)) {
					if (pic_id == null) {
						pic_id = picInfo.attach_id;
					}else {
						pic_id +="|"+picInfo.attach_id;
					}
				}
			}
		}
		return pic_id ;
	}

}
