/*
 * A plain data holder: public fields that other code fills and reads directly, with no logic.
 */
package cn.com.elrotor.android.outdoor.unit;

/**
 * Sign-up state of one activity for the logged-in user (the login answer's activityStatus).
 */
public class ActivityStatus {

	public int gid;

	public String name;

	public boolean isSigned;

}
