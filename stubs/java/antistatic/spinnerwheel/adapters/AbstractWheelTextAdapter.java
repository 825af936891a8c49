/*
 * Stand-in written for this project for android-spinnerwheel's
 * antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter (not served by any registry).
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Wheel adapter whose items are an inflated layout with a TextView showing getItemText(index). */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	/** No resource: the item layout itself is the TextView. */
	public static final int NO_RESOURCE = 0;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		itemResourceId = itemResource;
		itemTextResourceId = itemTextResource;
		inflater = LayoutInflater.from(context);
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount())
			return null;
		if (convertView == null)
			convertView = inflater.inflate(itemResourceId, parent, false);
		View textView = itemTextResourceId == NO_RESOURCE ? convertView : convertView.findViewById(itemTextResourceId);
		if (textView instanceof TextView) {
			// Unlike the library's adapter, which also styles the TextView (text colour, size,
			// gravity) after setting its text, this stub only sets the text.
			CharSequence text = getItemText(index);
			((TextView) textView).setText(text == null ? "" : text);
		}
		return convertView;
	}
}
