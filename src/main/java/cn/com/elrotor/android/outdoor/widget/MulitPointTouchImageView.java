package cn.com.elrotor.android.outdoor.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView sized width x height whose picture is fitted in the centre and can be zoomed with
 * two fingers (pinch, between the fitted size and MAX_SCALE times it) and panned with one finger
 * while zoomed, through its image Matrix. Inside a MulitPointTouchGallery the gallery hands it the
 * touches (the gallery needs them to move between pictures); on its own it handles them itself.
 */
public class MulitPointTouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final int viewWidth, viewHeight;
	private final Matrix matrix = new Matrix();
	/** Zoom relative to the fitted picture; 1 is not zoomed. */
	private float scale = 1f;
	private float startDistance;
	private float lastX, lastY;
	private boolean pinching;

	public MulitPointTouchImageView(Context context, int width, int height) {
		super(context);
		viewWidth = width;
		viewHeight = height;
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	/** Fits the picture into the view, centred, and forgets any zoom. */
	private void fit() {
		matrix.reset();
		scale = 1f;
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float s = Math.min((float) viewWidth / d.getIntrinsicWidth(), (float) viewHeight / d.getIntrinsicHeight());
			matrix.postScale(s, s);
			matrix.postTranslate((viewWidth - d.getIntrinsicWidth() * s) / 2, (viewHeight - d.getIntrinsicHeight() * s) / 2);
		}
		setImageMatrix(matrix);
	}

	public boolean isZoomed() {
		return scale > 1.01f;
	}

	/**
	 * Moves the zoomed picture by (dx, dy), as far as it goes without showing space beside it
	 * along a side where it is bigger than the view. Returns whether it moved sideways.
	 */
	public boolean panBy(float dx, float dy) {
		RectF r = getPictureRect();
		if (r == null) {
			return false;
		}
		dx = r.width() <= viewWidth ? 0 : Math.max(viewWidth - r.right, Math.min(-r.left, dx));
		dy = r.height() <= viewHeight ? 0 : Math.max(viewHeight - r.bottom, Math.min(-r.top, dy));
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
		return dx != 0;
	}

	/** Whether the picture can still move sideways by dx (its edge is not yet at the view's edge). */
	public boolean canPan(float dx) {
		RectF r = getPictureRect();
		if (r == null || r.width() <= viewWidth) {
			return false;
		}
		return dx > 0 ? r.left < -0.5f : r.right > viewWidth + 0.5f;
	}

	/** Handles pinch zoom and one-finger panning. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (ev.getPointerCount() >= 2) {
				startDistance = distance(ev);
				pinching = startDistance > 10f;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pinching && ev.getPointerCount() >= 2) {
				float d = distance(ev);
				float factor = d / startDistance;
				float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
				factor = next / scale;
				scale = next;
				startDistance = d;
				matrix.postScale(factor, factor, (ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
				setImageMatrix(matrix);
				if (scale <= 1f) {
					fit();
				} else {
					panBy(0, 0);
				}
			} else if (!pinching) {
				panBy(ev.getX() - lastX, ev.getY() - lastY);
			}
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pinching = false;
			int up = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
			int keep = up == 0 ? 1 : 0;
			if (keep < ev.getPointerCount()) {
				lastX = ev.getX(keep);
				lastY = ev.getY(keep);
			}
			break;
		}
		return true;
	}

	private RectF getPictureRect() {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		return r;
	}

	private static float distance(MotionEvent ev) {
		float x = ev.getX(0) - ev.getX(1);
		float y = ev.getY(0) - ev.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
