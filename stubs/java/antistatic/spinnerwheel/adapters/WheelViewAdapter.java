/*
 * Stand-in written for this project for android-spinnerwheel's
 * antistatic.spinnerwheel.adapters.WheelViewAdapter (not served by any registry).
 */
package antistatic.spinnerwheel.adapters;

import android.view.View;
import android.view.ViewGroup;

/** Supplies the wheel's items. */
public interface WheelViewAdapter {

	int getItemsCount();

	/** The view of item index (0..count-1), reusing cachedView when it is not null. */
	View getItem(int index, View cachedView, ViewGroup parent);
}
