/*
 * Stand-in written for this project for android-spinnerwheel's antistatic.spinnerwheel.WheelVerticalView
 * (not served by any registry): the vertical wheel to put in layouts; AbstractWheel does the work.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelVerticalView extends AbstractWheel {

	public WheelVerticalView(Context context) {
		super(context);
	}

	public WheelVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelVerticalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
