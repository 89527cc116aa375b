/*
 * Draws a track over the values 0..maxValue with two thumbs for the start and end of a slice, lets
 * a touch drag the nearer thumb, and reports each change of either value to the listener. Values
 * become x positions through toX, which leaves thumbRadius of margin at each end, and the touch
 * code inverts that mapping. After videoPlayingProgress, touches are ignored until
 * setSliceBlocked(false). The red position mark stays until removeVideoStatusThumb.
 */
package com.zallelix.slowmotionvideomaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar over 0..max with two thumbs that mark a slice, and a mark for the playing position.
 */
public class VideoSliceSeekBar extends View {

	public interface SeekBarChangeListener {
		void SeekBarValueChanged(int leftThumb, int rightThumb);
	}

	public static final int SELECT_NONE = 0, SELECT_LEFT = 1, SELECT_RIGHT = 2;

	private SeekBarChangeListener scl;
	private int maxValue = 100;
	/**
	 * rightProgress starts at 100 to match the default maxValue, so the slice covers the whole bar
	 * until it is set.
	 */
	private int leftProgress, rightProgress = 100, videoProgress;
	private int selectedThumb = SELECT_NONE;
	private boolean blocked, isVideoStatusDisplay;
	private final float thumbRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VideoSliceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Ten density-independent pixels, so the thumbs keep the same physical size at any screen
		// density.
		thumbRadius = 10 * getResources().getDisplayMetrics().density;
	}

	public void setSeekBarChangeListener(SeekBarChangeListener scl) {
		this.scl = scl;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		invalidate();
	}

	public int getLeftProgress() {
		return leftProgress;
	}

	public void setLeftProgress(int leftProgress) {
		// Unlike a drag, this takes the value as given, without clamping, and still tells the
		// listener.
		this.leftProgress = leftProgress;
		notifyChanged();
	}

	public int getRightProgress() {
		return rightProgress;
	}

	public void setRightProgress(int rightProgress) {
		this.rightProgress = rightProgress;
		notifyChanged();
	}

	public int getSelectedThumb() {
		return selectedThumb;
	}

	/** Shows the playing position; the slice can't be changed until it is unblocked. */
	public void videoPlayingProgress(int progress) {
		isVideoStatusDisplay = true;
		blocked = true;
		videoProgress = progress;
		invalidate();
	}

	public void setSliceBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void removeVideoStatusThumb() {
		isVideoStatusDisplay = false;
		invalidate();
	}

	private void notifyChanged() {
		invalidate();
		if (scl != null) {
			scl.SeekBarValueChanged(leftProgress, rightProgress);
		}
	}

	private float toX(int value) {
		// For example, with a width of 220 px, a radius of 10 px and maxValue 10000, the value
		// 5000 maps to 10 + 200 * 5000 / 10000 = 110, the middle of the track.
		return thumbRadius + (getWidth() - 2 * thumbRadius) * value / maxValue;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (blocked) {
			// The touch is still consumed while blocked, so no view below the bar receives it.
			return true;
		}
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; from a shared spot, a touch on its left takes the left one.
			selectedThumb = x < (toX(leftProgress) + toX(rightProgress)) / 2 ? SELECT_LEFT : SELECT_RIGHT;
			break;
		case MotionEvent.ACTION_MOVE:
			// This is the inverse of toX, rounded to the nearest value. The clamps below keep 0 <=
			// left <= right <= maxValue, so a left thumb dragged past the right one stops on it.
			int value = Math.round((x - thumbRadius) * maxValue / (getWidth() - 2 * thumbRadius));
			if (selectedThumb == SELECT_LEFT) {
				setLeftProgress(Math.max(0, Math.min(value, rightProgress)));
			} else if (selectedThumb == SELECT_RIGHT) {
				setRightProgress(Math.max(leftProgress, Math.min(value, maxValue)));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing the thumb here means a later MOVE without a new DOWN changes nothing.
			selectedThumb = SELECT_NONE;
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		float left = toX(leftProgress), right = toX(rightProgress);
		paint.setStrokeWidth(thumbRadius / 2);
		paint.setColor(Color.LTGRAY);
		// The whole track is drawn grey first and the slice is drawn blue over it, so this order
		// decides which colour shows.
		canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
		paint.setColor(Color.rgb(30, 110, 220));
		canvas.drawLine(left, y, right, y, paint);
		canvas.drawCircle(left, y, thumbRadius, paint);
		canvas.drawCircle(right, y, thumbRadius, paint);
		if (isVideoStatusDisplay) {
			paint.setColor(Color.RED);
			float mark = toX(videoProgress);
			canvas.drawLine(mark, 0, mark, getHeight(), paint);
		}
	}
}
