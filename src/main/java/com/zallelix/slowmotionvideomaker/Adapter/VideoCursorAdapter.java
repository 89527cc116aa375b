/*
 * Binds each cursor row of MediaStore videos to a list row inflated from the given layout, showing
 * the video's display name and its duration as hours, minutes and seconds. The cursor must carry
 * the DISPLAY_NAME and DURATION columns, because getColumnIndexOrThrow throws if either is
 * missing.
 */
package com.zallelix.slowmotionvideomaker.Adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.zallelix.slowmotionvideomaker.R;
import com.zallelix.slowmotionvideomaker.SlowMotionVideo;

/**
 * Fills a row of the video list with the video's name and its duration.
 */
public class VideoCursorAdapter extends ResourceCursorAdapter {

	public VideoCursorAdapter(Context context, Activity activity, int layout, Cursor cursor) {
		// Flags of 0 register no content observer, so the rows change only when the adapter is
		// given a new cursor.
		super(context, layout, cursor, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView txtName = view.findViewById(R.id.txtName);
		TextView txtDuration = view.findViewById(R.id.txtDuration);
		txtName.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
		// DURATION is read as an int of milliseconds and padded by getTimeForTrackFormat, so 65000
		// shows as "00:01:05", as the list test checks.
		txtDuration.setText(SlowMotionVideo.getTimeForTrackFormat(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)), true));
	}
}
