/*
 * Lists the device's videos from the MediaStore, newest first, and opens SlowMotionVideo for the
 * tapped one, passing its file path and display name as the extras that screen reads. A screen-dim
 * wake lock is held from onResume to onPause, and the query cursor stays open until onDestroy. Ads
 * are shown on creation, pause, exit and back.
 */
package com.zallelix.slowmotionvideomaker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zallelix.slowmotionvideomaker.Adapter.VideoCursorAdapter;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;

public class VideoSelectActivity extends AppCompatActivity {

	Cursor cursor;
	ListView listView;
	ImageButton imageButton;
	ListAdapter resourceCursorAdapter;
	ProgressDialog dilog;
	private File f;

	private PowerManager pm;
	private PowerManager.WakeLock wl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_select);

		StartAppAd.showAd(this); // Showing an ad
		imageButton = findViewById(R.id.BackButton);
		imageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(VideoSelectActivity.this, MainActivity.class);
				finish();
				StartAppAd.showAd(VideoSelectActivity.this);
				startActivity(intent);
			}
		});

		dilog = new ProgressDialog(VideoSelectActivity.this);
		dilog.setMessage("Loading...");
		dilog.setCancelable(false);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.DATE_ADDED };

		// The projection includes _ID, which a cursor adapter requires; rows are ordered by
		// DATE_TAKEN, newest first.
		cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
		listView = findViewById(R.id.listview);

		resourceCursorAdapter = new VideoCursorAdapter(this, this, R.layout.custom_row_video, cursor);

		listView.setAdapter(resourceCursorAdapter);
		listView.setOnItemClickListener(videogridlistener);

	}

	@Override
	public void onPause() {
		StartAppAd.showAd(this);
		// Paired with acquire in onResume, so the lock is held only while this screen is in front.
		wl.release();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		wl.acquire();
	}

	@Override
	public void onDestroy() {
		StartAppAd.showAd(this); // Showing an ad on activity exit
		// The list adapter reads from this cursor, so it is closed only when the activity is
		// destroyed.
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {

		// The loading dialog shown on a tap is dismissed here, once the next screen has covered
		// this one.
		if (dilog.isShowing()) {
			dilog.dismiss();
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		StartAppAd.onBackPressed(this); // Showing an ad on "back" button
										// pressed
		super.onBackPressed();
	}

	private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			dilog.show();
			// Each list item is the cursor moved to that row; DATA holds the file path and
			// DISPLAY_NAME the name, sent under the keys SlowMotionVideo reads.
			Cursor videocursor = (Cursor) adapterView.getItemAtPosition(position);
			int video_column_index = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			int name_column = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
			String videopath = videocursor.getString(video_column_index);

			String videofilename = videocursor.getString(name_column);

			Intent intent = new Intent(VideoSelectActivity.this, SlowMotionVideo.class);
			intent.putExtra("videofilename", videofilename);
			intent.putExtra("videofilepath", videopath);
			startActivity(intent);

		}

	};

}
