package cn.com.elrotor.android.outdoor.widget.viewflow;

import android.view.View;

/**
 * An indicator that follows the position of a ViewFlow.
 */
public interface FlowIndicator {

	void setViewFlow(ViewFlow view);

	/** Called whenever the ViewFlow's current position or its adapter's data changes. */
	void onSwitched(View view, int position);
}
