/*
 * Plain holder for the basic profile of a target user: id, name, small avatar and contact fields.
 */
package cn.com.elrotor.android.outdoor.unit;

public class ToUserInfo {

    public String uid;
    
    public String uname;

    public String avatar_small;
        
    public String mobile;
    
    public String email;
	
}
