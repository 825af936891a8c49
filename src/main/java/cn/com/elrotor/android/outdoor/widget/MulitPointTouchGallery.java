package cn.com.elrotor.android.outdoor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * A Gallery of MulitPointTouchImageViews. It takes every touch itself: a two-finger gesture goes
 * to the selected picture (pinch zoom); a one-finger drag first pans a zoomed picture and only
 * moves the gallery once that picture's edge is reached; a fling moves one picture at a time.
 */
public class MulitPointTouchGallery extends Gallery {

	private boolean pinching;

	public MulitPointTouchGallery(Context context) {
		super(context);
	}

	public MulitPointTouchGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MulitPointTouchGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		MulitPointTouchImageView image = getSelectedImage();
		int action = ev.getActionMasked();
		if (image != null && (pinching || ev.getPointerCount() > 1)) {
			if (!pinching) {
				// The gallery lets go of the gesture (and settles) while the picture zooms.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				pinching = true;
			}
			MotionEvent local = MotionEvent.obtain(ev);
			local.offsetLocation(-image.getLeft(), -image.getTop());
			image.onTouchEvent(local);
			local.recycle();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				pinching = false;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		MulitPointTouchImageView image = getSelectedImage();
		if (image != null && image.isZoomed() && isCentred(image)) {
			if (image.panBy(-distanceX, -distanceY)) {
				return true;
			}
			image.panBy(0, -distanceY);
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		MulitPointTouchImageView image = getSelectedImage();
		if (image != null && image.isZoomed() && isCentred(image) && image.canPan(velocityX)) {
			return false;
		}
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}

	/** AdapterView refuses removeAllViews; PhotoShow3Activity calls it before loading another feed. */
	@Override
	public void removeAllViews() {
		removeAllViewsInLayout();
		requestLayout();
	}

	private MulitPointTouchImageView getSelectedImage() {
		View v = getSelectedView();
		return v instanceof MulitPointTouchImageView ? (MulitPointTouchImageView) v : null;
	}

	/** Whether the gallery sits on this picture rather than between two. */
	private boolean isCentred(View v) {
		return Math.abs(v.getLeft() + v.getWidth() / 2 - getWidth() / 2) <= 1;
	}
}
