/*
 * Drives the editor, SlowMotionVideo, as a user would. openEditor reaches it through MainActivity
 * and the list over the test MediaStore, then does the host's part by preparing a MediaPlayer with
 * the clip's duration and handing it to the VideoView's prepared listener. Tests drag the slice
 * with real touch events and check the time labels, the icons and the speed list. The render test
 * makes a 3 s clip with the machine's ffmpeg, creates from it twice through the menu and measures
 * each result with ffprobe.
 */
package com.zallelix.slowmotionvideomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.zallelix.slowmotionvideomaker.folder.Converted_Video;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The editor, Create and the result screen, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SlowMotionVideoTest.ScannerThatCallsBack.class)
public class SlowMotionVideoTest {

	/** The host's part: Robolectric's media scanner never calls back; this one does at once. */
	@Implements(MediaScannerConnection.class)
	public static class ScannerThatCallsBack {
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
			// Each path is reported as scanned at once, on the caller's thread, with a file URI;
			// the MIME types are ignored.
			for (String path : paths) {
				callback.onScanCompleted(path, Uri.fromFile(new File(path)));
			}
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SlowMotionVideo editor;
	private VideoSliceSeekBar seekBar;

	/** MainActivity, the list, a tap on the video; then the host prepares the video. */
	private void openEditor(String path, int durationMs) {
		// One row of path, display name and duration in milliseconds, in the order that
		// MediaStoreProvider reads.
		VideoSelectActivity list = VideoSelectActivityTest.openList(new Object[] { path, new File(path).getName(), durationMs });
		ListView listView = list.findViewById(R.id.listview);
		// The tap on the first row makes the list start the editor with that row's path and name
		// as extras.
		listView.performItemClick(listView.getChildAt(0), 0, 1);
		editor = Robolectric.buildActivity(SlowMotionVideo.class, shadowOf(list).getNextStartedActivity()).setup().get();
		seekBar = editor.findViewById(R.id.seek_bar);
		// MediaInfo gives the shadowed player this duration and a preparation delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(path);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Calls the editor's prepared callback by hand, as the player would once preparation
		// finished.
		shadowOf(videoView(editor)).getOnPreparedListener().onPrepared(mp);
	}

	private static VideoView videoView(Activity activity) {
		return activity.findViewById(R.id.videoView);
	}

	private String text(int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	private int createdFrom(Drawable drawable) {
		// Compares icons by the resource id the drawable was loaded from.
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** Drags by touch from one value of the bar to another. */
	private void drag(int from, int to) {
		// The touch values assume a bar whose maxValue is 10000, as openEditor(…, 10000) sets. For
		// example, 8000 on a 220 px bar with a radius of 10 px lands at 10 + 200 * 0.8 = 170.
		float radius = 10 * editor.getResources().getDisplayMetrics().density, span = seekBar.getWidth() - 2 * radius;
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, radius + span * from / 10000, 5, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, radius + span * to / 10000, 5, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, radius + span * to / 10000, 5, 0));
	}

	@Test
	public void editorMarksTheSlicePlaysItAndPicksSoundAndSpeed() {
		openEditor("/sdcard/DCIM/clip.mp4", 10000);
		assertEquals("clip.mp4", text(R.id.toolbar_title));
		assertEquals("00:00:00", text(R.id.left_pointer));
		assertEquals("00:00:10", text(R.id.right_pointer));

		// The DOWN at the right end takes the right thumb, which moves to 8 s.
		drag(10000, 8000);
		assertEquals("00:00:08", text(R.id.right_pointer));
		// The DOWN at 0 takes the left thumb. The MOVE towards 10000 can take it only as far as
		// the right thumb at 8000.
		drag(0, 10000);
		assertEquals("the left thumb stops at the right one", "00:00:08", text(R.id.left_pointer));
		// With both thumbs at 8000, a DOWN at 7900 lies left of their midpoint, so it takes the
		// left thumb, which moves back to 4000.
		drag(7900, 4000);
		assertEquals("00:00:04", text(R.id.left_pointer));
		ShadowVideoView video = shadowOf(videoView(editor));
		assertEquals("the left thumb seeks the preview", 4000, videoView(editor).getCurrentPosition());

		editor.findViewById(R.id.btnPlayVideo).performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals(R.mipmap.pause, createdFrom(editor.findViewById(R.id.btnPlayVideo).getBackground()));
		videoView(editor).seekTo(8000);
		// Letting 100 ms of main-looper time pass runs whatever the editor has scheduled, which
		// then sees the position at the slice's end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("stops at the right thumb", ShadowVideoView.PAUSE, video.getCurrentVideoState());
		assertEquals(R.mipmap.play, createdFrom(editor.findViewById(R.id.btnPlayVideo).getBackground()));

		CheckBox sound = editor.findViewById(R.id.checkBox1);
		sound.performClick();
		assertEquals(R.mipmap.check_box, createdFrom(sound.getButtonDrawable()));
		sound.performClick();
		assertEquals(R.mipmap.blank_check_box, createdFrom(sound.getButtonDrawable()));

		Spinner speed = editor.findViewById(R.id.sp_convert);
		// Nine labels from "2x" at index 0 to "10x" at index 8.
		assertEquals(9, speed.getAdapter().getCount());
		assertEquals("2x", speed.getAdapter().getItem(0));
		assertEquals("10x", speed.getAdapter().getItem(8));

		// The home button goes up to the list with CLEAR_TOP instead of finishing the editor.
		shadowOf(editor).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(editor).getNextStartedActivity();
		assertEquals(VideoSelectActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void timeIsFormattedAsHoursMinutesSeconds() {
		// 3725000 ms is 1 h 2 min 5 s. true pads every field to two digits, and false pads only
		// the seconds.
		assertEquals("01:02:05", SlowMotionVideo.getTimeForTrackFormat(3725000, true));
		assertEquals("1:2:05", SlowMotionVideo.getTimeForTrackFormat(3725000, false));
	}

	private static String run(String... command) throws Exception {
		// Merging stderr and reading all output before waitFor keeps the child from blocking on a
		// full pipe. A nonzero exit fails the test with the output as its message.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/** Each stream's type and length, a line each, then the file's length in seconds. */
	private static String probe(File video) throws Exception {
		// csv=p=0 prints bare values: a "type,duration" line for each stream, then the format's
		// duration on the last line.
		return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration:format=duration", "-of", "csv=p=0", video.getPath());
	}

	/** Marks 1 s to the end of a 3 s clip at 3x, creates, and returns the result screen's file once it plays. */
	private File create(File input, boolean withSound) throws Exception {
		// 3000 ms matches the 3 s clip that the render test makes.
		openEditor(input.getPath(), 3000);
		// The thumbs are set directly, not dragged, so the slice 1000..3000 is 2 s long.
		seekBar.setLeftProgress(1000);
		seekBar.setRightProgress(3000);
		((Spinner) editor.findViewById(R.id.sp_convert)).setSelection(1);
		if (withSound) {
			editor.findViewById(R.id.checkBox1).performClick();
		}
		shadowOf(editor).clickMenuItem(R.id.create);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals("Please Wait", shadowOf(wait).getTitle());
		// Polls up to 1200 times at 50 ms, about a minute. Sleeping lets ffmpeg's background
		// thread work, and idling runs the callbacks that FFmpeg posts to the main looper; the
		// loop stops as soon as the wait dialog closes.
		for (int i = 0; i < 1200 && wait.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(editor.isFinishing());
		Intent result = shadowOf(editor).getNextStartedActivity();
		assertEquals(Converted_Video.class.getName(), result.getComponent().getClassName());
		Converted_Video player = Robolectric.buildActivity(Converted_Video.class, result).setup().get();
		// Converted_Video's VideoView is its whole content view, so it is the first child of
		// android.R.id.content.
		ShadowVideoView playing = shadowOf((VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(result.getStringExtra("filepath"), playing.getVideoPath());
		assertEquals(ShadowVideoView.START, playing.getCurrentVideoState());
		return new File(result.getStringExtra("filepath"));
	}

	@Test
	public void createRendersTheSliceSlowedWithoutThenWithSound() throws Exception {
		File input = new File(tmp.getRoot(), "clip.mp4");
		// lavfi generates a 3 s 160x120 test pattern at 15 fps and a 3 s sine tone, and -shortest
		// ends the file with the shorter stream.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=3", "-f", "lavfi", "-i", "sine=duration=3", "-shortest", input.getPath());
		File folder = new File(Environment.getExternalStorageDirectory(), "SlowMotionVideo");

		File silent = create(input, false);
		assertEquals(new File(folder, "clip.mp4"), silent);
		String probed = probe(silent);
		assertFalse(probed, probed.contains("audio"));
		// The regex keeps only the last line, the format's duration: a 2 s slice at 3x gives 6 s,
		// within 0.2 s.
		assertEquals(6.0, Double.parseDouble(probed.trim().replaceAll("(?s).*\n", "")), 0.2);

		File withSound = create(input, true);
		assertEquals("a free name is taken", new File(folder, "clip1.mp4"), withSound);
		probed = probe(withSound);
		assertTrue(probed, probed.contains("audio"));
		assertEquals(6.0, Double.parseDouble(probed.trim().replaceAll("(?s).*\n", "")), 0.2);
		// The regex takes the duration after "audio,", so the audio stream alone must also last
		// about 6 s.
		assertEquals("the sound is slowed as much as the picture", 6.0, Double.parseDouble(probed.replaceAll("(?s).*audio,([0-9.]+).*", "$1")), 0.2);
	}

	@Test
	public void withoutFfmpegNotSupportedShowsAndOkClosesTheEditor() {
		// A path that can't run makes loadBinary report failure while the editor opens. The
		// property is cleared in finally so that later tests use the real program.
		System.setProperty("ffmpeg.program", "/nonexistent/ffmpeg");
		try {
			openEditor("/sdcard/DCIM/clip.mp4", 10000);
		} finally {
			System.clearProperty("ffmpeg.program");
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Not Supported", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
	}
}
