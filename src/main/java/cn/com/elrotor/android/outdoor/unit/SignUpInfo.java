/*
 * A mutable holder for the sign-up form values. Setters store what they are given without checks,
 * and getters return null until a value is set or after clear().
 */
package cn.com.elrotor.android.outdoor.unit;

import cn.com.elrotor.android.outdoor.ResPointInfo;

/**
 * The sign-up form being filled in (MyApplication.mSignUpInfo): name, ID number, phone number
 * and the chosen pickup point.
 */
public class SignUpInfo {

	private String mName;
	private String mIDNumber;
	private String mPhoneNumber;
	private ResPointInfo mResPoint;

	/**
	 * Empties the form before a new sign-up.
	 */
	public void clear() {
		// All four fields go back to null, the same state as a new object, so values left from an
		// earlier sign-up cannot carry over.
		mName = null;
		mIDNumber = null;
		mPhoneNumber = null;
		mResPoint = null;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String name) {
		mName = name;
	}

	public String getmIDNumber() {
		return mIDNumber;
	}

	public void setmIDNumber(String idNumber) {
		mIDNumber = idNumber;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public ResPointInfo getmResPoint() {
		return mResPoint;
	}

	public void setmResPoint(ResPointInfo resPoint) {
		mResPoint = resPoint;
	}
}
