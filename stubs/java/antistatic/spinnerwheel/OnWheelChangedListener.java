/*
 * Stand-in written for this project for android-spinnerwheel's
 * antistatic.spinnerwheel.OnWheelChangedListener (not served by any registry).
 */
package antistatic.spinnerwheel;

/** Told each time the wheel's current item changes. */
public interface OnWheelChangedListener {

	void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
