/*
 * Registers MediaStoreProvider under the authority "media", so the list's query returns rows built
 * from a static array, then opens the list from MainActivity as the app does. The tests check each
 * row's name and padded duration, the loading dialog and editor extras after a tap, and the back
 * button. openList is shared with SlowMotionVideoTest, which feeds it one video.
 */
package com.zallelix.slowmotionvideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The video list, from the app's start, over a MediaStore that the test provides. */
@RunWith(RobolectricTestRunner.class)
public class VideoSelectActivityTest {

	/** The host's part: Robolectric has no MediaStore, so this answers for the authority "media". */
	public static class MediaStoreProvider extends ContentProvider {
		/** Path, name and duration of each video, newest first. */
		static Object[][] videos;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The selection, its arguments and the sort order are ignored, so rows come in array
			// order. Values added under a column the caller didn't project are dropped by
			// MatrixCursor's row builder.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < videos.length; i++) {
				// _id counts from 1, and "_data", "_display_name" and "duration" are MediaStore's
				// columns for the path, the name and the duration.
				cursor.newRow().add("_id", i + 1).add("_data", videos[i][0]).add("_display_name", videos[i][1]).add("duration", videos[i][2]);
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private VideoSelectActivity list;

	/** Opens the list as the app does: MainActivity, then its button. */
	static VideoSelectActivity openList(Object[]... videos) {
		// The array is static, so it must be set before the list queries. Each call replaces the
		// rows for every later query.
		MediaStoreProvider.videos = videos;
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.select_video).performClick();
		// Replays the intent that the button recorded, so the list starts as the app would start
		// it.
		return Robolectric.buildActivity(VideoSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Before
	public void openTheList() {
		list = openList(new Object[] { "/sdcard/DCIM/new.mp4", "new.mp4", 65000 }, new Object[] { "/sdcard/DCIM/old.mp4", "old.mp4", 3725000 });
	}

	@Test
	public void rowsShowNameAndDurationAndATapOpensTheEditor() {
		ListView listView = list.findViewById(R.id.listview);
		// Both rows are laid out, so child indexes match row positions.
		assertEquals(2, listView.getChildCount());
		assertEquals("new.mp4", ((TextView) listView.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
		// 65000 ms is 1 min 5 s.
		assertEquals("00:01:05", ((TextView) listView.getChildAt(0).findViewById(R.id.txtDuration)).getText().toString());
		assertEquals("01:02:05", ((TextView) listView.getChildAt(1).findViewById(R.id.txtDuration)).getText().toString());

		listView.performItemClick(listView.getChildAt(1), 1, 1);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Loading...", shadowOf(loading).getMessage().toString());
		Intent editor = shadowOf(list).getNextStartedActivity();
		assertEquals(SlowMotionVideo.class.getName(), editor.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/old.mp4", editor.getStringExtra("videofilepath"));
		assertEquals("old.mp4", editor.getStringExtra("videofilename"));
	}

	@Test
	public void backButtonOpensMainActivity() {
		list.findViewById(R.id.BackButton).performClick();
		assertTrue(list.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
