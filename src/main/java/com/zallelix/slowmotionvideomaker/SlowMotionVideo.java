/*
 * Lets the user mark a range of a chosen video between two seek-bar thumbs, preview that range,
 * and export the video slowed by a factor of 2 to 10 through an FFmpeg command. onCreate reads the
 * video path and name from the launching intent, wires the views and loads the FFmpeg binary. Once
 * the VideoView is prepared, seek-bar moves update startVTime, endVTime and the shared
 * VideoPlayerState. The create menu item reads the spinner's factor into outputformat and calls
 * Onclick, which builds the command and passes it to execFFmpegBinary. The StateObserver handler
 * polls playback progress, and a successful export is media-scanned before the result screen
 * opens.
 */
package com.zallelix.slowmotionvideomaker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zallelix.slowmotionvideomaker.Adapter.VideoFormatAdapter;
import com.zallelix.slowmotionvideomaker.folder.Converted_Video;
import com.zallelix.slowmotionvideomaker.model.VideoPlayerState;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.util.ArrayList;

public class SlowMotionVideo extends AppCompatActivity {

	private static final String TAG = "SACHIN";

	private TextView txt_actionTitle;

	ImageView ivScreen;

	private VideoView videoView;

	private TextView textViewLeft;
	private TextView textViewRight;
	View videoControlBtn;
	ActionBar actionBar;
	/**
	 * path first holds the source video from the intent; Onclick overwrites it with the output
	 * file, which the success callback then passes to the media scanner.
	 */
	String path = null, videoName, endTime, startTime = "00";
	Bundle bundle;
	private TextView txt_Name;
	private CheckBox checkBox;

	private FFmpeg ffmpeg;
	/**
	 * Holds the chosen speed label such as "3x"; Onclick maps it to the numeric factor and to the
	 * matching atempo chain, comparing without regard to case.
	 */
	public static String outputformat;
	Spinner spinner_value;
	/**
	 * True while the button shows pause; the button, the create item and the observer each reset
	 * it so it stays in step with the VideoView.
	 */
	Boolean plypush = false;
	int selectedItem = 0;
	VideoFormatAdapter adapter;

	private VideoPlayerState videoPlayerState = new VideoPlayerState();
	private StateObserver videoStateObserver = new StateObserver();
	ArrayList<String> format_items_list;
	VideoSliceSeekBar videoSliceSeekBar;

	private PowerManager pm;
	private PowerManager.WakeLock wl;

	/**
	 * startVTime and endVTime are thumb positions in milliseconds, written by the seek-bar
	 * listener once the video is prepared.
	 */
	int Selection, startVTime, endVTime;

	/**
	 * Created anew in each Onclick before execFFmpegBinary runs, because the execute handler's
	 * onStart shows it and onFinish dismisses it.
	 */
	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slow_motion_video);

		bundle = getIntent().getExtras();

		Selection = 1;
		if (bundle != null) {
			path = bundle.getString("videofilepath");
			videoName = bundle.getString("videofilename");
			Log.e("", "=== videopath" + path);
			videoPlayerState.setFilename(path);

		}

		// Speed labels offered in the spinner; each has a branch in Onclick, and a label that
		// matched none would leave the factor at 2 and the audio filter empty.
		format_items_list = new ArrayList<String>();
		format_items_list.add("2x");
		format_items_list.add("3x");
		format_items_list.add("4x");
		format_items_list.add("5x");
		format_items_list.add("6x");
		format_items_list.add("7x");
		format_items_list.add("8x");
		format_items_list.add("9x");
		format_items_list.add("10x");

		ivScreen = findViewById(R.id.ivScreen);
		textViewLeft = findViewById(R.id.left_pointer);
		textViewRight = findViewById(R.id.right_pointer);
		videoControlBtn = findViewById(R.id.btnPlayVideo);
		videoSliceSeekBar = findViewById(R.id.seek_bar);
		videoView = findViewById(R.id.videoView);
		checkBox = findViewById(R.id.checkBox1);
		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

		checkBox.setChecked(false);
		// Swaps the box image to match the new checked state; Onclick later reads isChecked to
		// choose between the command that keeps slowed audio and the silent one.
		checkBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if (checkBox.isChecked()) {
					checkBox.setButtonDrawable(R.mipmap.check_box);
				} else {
					checkBox.setButtonDrawable(R.mipmap.blank_check_box);
				}
			}
		});

		// loadFFMpegBinary sets the ffmpeg field that execFFmpegBinary relies on.
		setUpActionBar();
		initVideoView();
		loadFFMpegBinary();

		spinner_value = findViewById(R.id.sp_convert);

		// Takes the text after the last dot, lowercased, e.g. "mp4" for "/x/clip.MP4"; with no
		// dot, lastIndexOf gives -1 and the whole path is compared. Only when that text equals a
		// list entry is the entry removed and outputformat preset to the first remaining one.
		int dotpos = videoPlayerState.getFilename().lastIndexOf(".");
		if (format_items_list.contains(videoPlayerState.getFilename().substring(dotpos + 1).toLowerCase())) {
			format_items_list.remove(videoPlayerState.getFilename().substring(dotpos + 1).toLowerCase());
			outputformat = format_items_list.get(0);

		}

		// selectedItem 0 matches the spinner's initial selection set below.
		adapter = new VideoFormatAdapter(this, format_items_list, selectedItem);

		spinner_value.setAdapter(adapter);
		spinner_value.setSelection(0);

	}

	private void setUpActionBar() {
		Toolbar toolbar = findViewById(R.id.main_toolbar_actionbar);
		txt_actionTitle = findViewById(R.id.toolbar_title);
		txt_actionTitle.setText(videoName);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.create_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// Up navigation returns to the picker; CLEAR_TOP closes activities above an existing
		// VideoSelectActivity in the task instead of stacking another copy.
		case android.R.id.home:
			Intent someIntent = new Intent(this, VideoSelectActivity.class);
			someIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(someIntent);
			break;
		case R.id.create:

			// Playback is paused and the button reset to play before exporting, keeping plypush in
			// step with the VideoView.
			videoView.pause();
			plypush = false;
			videoControlBtn.setBackgroundResource(R.mipmap.play);
			videoPlayerState.isValid();

			// The spinner position indexes format_items_list directly, so the adapter must show
			// the same entries in the same order.
			int pos_value = spinner_value.getSelectedItemPosition();
			outputformat = format_items_list.get(pos_value);

			if (outputformat == null) {
				Toast.makeText(this, "please select format", Toast.LENGTH_SHORT).show();
			} else {
				Onclick();

			}

		}
		return super.onOptionsItemSelected(item);
	}

	void Onclick() {
		pd = new ProgressDialog(SlowMotionVideo.this);
		// Integer division truncates the start to whole seconds, e.g. a left thumb at 4750 ms
		// seeks from second 4.
		String start_in_sec = String.valueOf(startVTime / 1000);
		String lenght_in_Second = "";

		float inc = 2;

		if (outputformat != null) {
			if (outputformat.equalsIgnoreCase("2X")) {
				inc = 2;
			} else if (outputformat.equalsIgnoreCase("3X")) {
				inc = 3;
			} else if (outputformat.equalsIgnoreCase("4X")) {
				inc = 4;
			} else if (outputformat.equalsIgnoreCase("5X")) {
				inc = 5;
			} else if (outputformat.equalsIgnoreCase("6X")) {
				inc = 6;
			} else if (outputformat.equalsIgnoreCase("7X")) {
				inc = 7;
			} else if (outputformat.equalsIgnoreCase("8X")) {
				inc = 8;
			} else if (outputformat.equalsIgnoreCase("9X")) {
				inc = 9;
			} else if (outputformat.equalsIgnoreCase("10X")) {
				inc = 10;
			}
		}
		// Output length is the stored duration times the factor, in seconds; e.g. a 12000 ms
		// duration at 3x gives 36.0, which is passed to -t.
		float sec = (videoPlayerState.getDuration() * inc) / 1000.0F;

		lenght_in_Second = String.valueOf(sec);

		String filename = videoPlayerState.getFilename();

		// Output goes to a SlowMotionVideo folder at the root of external storage; mkdir creates
		// only that last level.
		String folderPath = Environment.getExternalStorageDirectory() + File.separator + "SlowMotionVideo" + File.separator;
		if (!new File(folderPath).exists()) {
			new File(folderPath).mkdir();
		}

		// Strips directory and extension, e.g. "/dcim/clip.mov" becomes "clip"; the name must
		// contain a dot, since lastIndexOf would otherwise return -1 and substring would throw.
		String videoFileName = filename.substring(filename.lastIndexOf("/") + 1);
		String videoName = videoFileName.substring(0, videoFileName.lastIndexOf("."));
		// Picks the first free name, trying clip.mp4, then clip1.mp4, clip2.mp4 and so on, so
		// earlier exports are not overwritten despite -y.
		int count = 0;
		File mediaFile = new File(folderPath, videoName + ".mp4");
		while (mediaFile.exists()) {
			count++;
			mediaFile = new File(folderPath + videoName + count + ".mp4");
		}

		// The field is reused so the success callback can scan the file just written.
		path = mediaFile.getAbsolutePath();  

		// slow motion with sound

		if (checkBox.isChecked()) {
			String audio = "";

			// Each atempo=0.5 stage halves audio speed and chained stages multiply, e.g. two
			// stages give 0.25; a last stage makes up the rest, so the product is 1/factor.
			if (outputformat.equalsIgnoreCase("2X")) {
				audio = "atempo=0.5";
			} else if (outputformat.equalsIgnoreCase("3X")) {
				audio = "atempo=0.5,atempo=0.6666667";
			} else if (outputformat.equalsIgnoreCase("4X")) {
				audio = "atempo=0.5,atempo=0.5";
			} else if (outputformat.equalsIgnoreCase("5X")) {
				audio = "atempo=0.5,atempo=0.5,atempo=0.8";
			} else if (outputformat.equalsIgnoreCase("6X")) {
				audio = "atempo=0.5,atempo=0.5,atempo=0.6666667";
			} else if (outputformat.equalsIgnoreCase("7X")) {
				audio = "atempo=0.5,atempo=0.5,atempo=0.5714286";
			} else if (outputformat.equalsIgnoreCase("8X")) {
				audio = "atempo=0.5,atempo=0.5,atempo=0.5";
			} else if (outputformat.equalsIgnoreCase("9X")) {
				audio = "atempo=0.5,atempo=0.5,atempo=0.5,atempo=0.8888889";
			} else if (outputformat.equalsIgnoreCase("10X")) {
				audio = "atempo=0.5,atempo=0.5,atempo=0.5,atempo=0.8";
			}

			// setpts multiplies every frame timestamp by inc, giving e.g. "setpts=3.0*PTS" since
			// inc is a float; -r 15 sets 15 frames per second and -t caps the output at
			// lenght_in_Second.
			String cmd[] = { "-y", "-ss", start_in_sec, "-i", filename, "-filter:v", "setpts=" + inc + "*PTS", "-filter:a", audio, "-r", "15", "-b:v", "2500k", "-strict", "experimental", "-t",
					lenght_in_Second, path };

			try {

				execFFmpegBinary(cmd);

			} catch (Exception e) {

			}

		} else {

			// slow motion without sound

			String videocmd[] = { "-y", "-ss", // Will seek this much(duration)
												// in the input video
					start_in_sec, "-i", filename, "-filter:v", "setpts=" + inc + "*PTS", "-an", "-r", "15", "-ab", "128k", "-vcodec", "mpeg4", "-b:v", "2500k", "-sample_fmt", "s16", "-strict",
					"experimental", "-t", lenght_in_Second, path };

			// This variant passes -an, which drops the audio stream, so only the checkbox decides
			// whether sound is kept; the same setpts stretch applies to the video.
			try {

				execFFmpegBinary(videocmd);

			} catch (Exception e)

			{

			}

		}

	}

	private void initVideoView() {
		// Seek-bar and button wiring waits for onPrepared, because the duration that sets the
		// bar's range comes from the prepared MediaPlayer.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				videoSliceSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
					@Override
					public void SeekBarValueChanged(int leftThumb, int rightThumb) {
						// Only a drag of the left thumb moves the preview, so the frame shown is
						// the start of the chosen range.
						if (videoSliceSeekBar.getSelectedThumb() == VideoSliceSeekBar.SELECT_LEFT) {
							videoView.seekTo(videoSliceSeekBar.getLeftProgress());
						}
						textViewLeft.setText(getTimeForTrackFormat(leftThumb, true));
						textViewRight.setText(getTimeForTrackFormat(rightThumb, true));
						startTime = getTimeForTrackFormat(leftThumb, true);
						// Onclick reads startVTime in milliseconds; until this listener runs, both
						// stay at their default of 0.
						startVTime = leftThumb;
						endVTime = rightThumb;
						videoPlayerState.setStart(leftThumb);
						endTime = getTimeForTrackFormat(rightThumb, true);
						videoPlayerState.setStop(rightThumb);
					}
				});
				// The bar spans the whole clip in milliseconds, with the thumbs starting at both
				// ends.
				endTime = getTimeForTrackFormat(mp.getDuration(), true);
				videoSliceSeekBar.setMaxValue(mp.getDuration());
				videoSliceSeekBar.setLeftProgress(0);
				videoSliceSeekBar.setRightProgress(mp.getDuration());
				videoControlBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// The flag and icon flip here, while performVideoViewClick decides from
						// the VideoView itself whether to pause or play.
						if (plypush) {
							ivScreen.setVisibility(View.VISIBLE);
							videoControlBtn.setBackgroundResource(R.mipmap.play);
							plypush = false;
						} else {
							ivScreen.setVisibility(View.GONE);
							videoControlBtn.setBackgroundResource(R.mipmap.pause);
							plypush = true;
						}
						performVideoViewClick();
					}
				});
			}
		});
		// Setting the path starts preparation, which later calls onPrepared above.
		videoView.setVideoPath(videoPlayerState.getFilename());
		endTime = getTimeForTrackFormat(videoView.getDuration(), true);

	}

	/**
	 * Pausing unblocks the slice and hides the progress thumb; playing restarts from the left
	 * thumb and hands over to the observer, which stops at the right thumb.
	 */
	private void performVideoViewClick() {
		if (videoView.isPlaying()) {
			videoView.pause();
			videoSliceSeekBar.setSliceBlocked(false);
			videoSliceSeekBar.removeVideoStatusThumb();
		} else {
			videoView.seekTo(videoSliceSeekBar.getLeftProgress());
			videoView.start();
			videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
			videoStateObserver.startVideoProgressObserving();
		}
	}

	/**
	 * Runs on the thread that created the activity and polls the playback position every 50 ms.
	 * alreadyStarted keeps at most one message pending from startVideoProgressObserving, so
	 * repeated play taps do not start parallel polling loops.
	 */
	private class StateObserver extends Handler {
		private boolean alreadyStarted = false;

		private Runnable observerWork = new Runnable() {
			@Override
			public void run() {
				startVideoProgressObserving();
			}
		};

		private void startVideoProgressObserving() {
			if (!alreadyStarted) {
				alreadyStarted = true;
				sendEmptyMessage(0);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// Cleared first so that observerWork, posted below, can queue the next message.
			alreadyStarted = false;
			videoSliceSeekBar.videoPlayingProgress(videoView.getCurrentPosition());
			// Keeps polling while playing and before the right thumb; e.g. with the right thumb at
			// 8000 ms, the first poll at or past 8000 pauses the video and resets the button.
			if (videoView.isPlaying() && videoView.getCurrentPosition() < videoSliceSeekBar.getRightProgress()) {
				postDelayed(observerWork, 50);
			} else {
				if (videoView.isPlaying()) {
					videoView.pause();
					plypush = false;
					videoControlBtn.setBackgroundResource(R.mipmap.play);
				}
				videoSliceSeekBar.setSliceBlocked(false);
				videoSliceSeekBar.removeVideoStatusThumb();
			}
		}
	}

	/**
	 * minutes counts all minutes and is reduced modulo 60 for display; e.g. 3725000 ms gives 1
	 * hour, 62 minutes and 5 seconds, shown as "01:02:05". Without display2Decimals only hours and
	 * minutes lose their leading zero; seconds always have two digits.
	 */
	public static String getTimeForTrackFormat(int timeInMills, boolean display2Decimals) {
		int hours = timeInMills / (1000 * 60 * 60);
		int minutes = timeInMills / (1000 * 60);
		int seconds = (timeInMills - (minutes * 60 * 1000)) / 1000;
		String result = "";
		result += (display2Decimals && hours < 10 ? "0" : "") + hours + ":";
		result += (display2Decimals && (minutes % 60) < 10 ? "0" : "") + (minutes % 60) + ":";
		result += (seconds < 10 ? "0" : "") + seconds;
		return result;
	}

	/**
	 * Runs the command asynchronously; onStart shows pd, so Onclick must create it first. A call
	 * while another command is running raises FFmpegCommandAlreadyRunningException, which is
	 * reported with a toast.
	 */
	private void execFFmpegBinary(final String[] command) {
		try {
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
				@Override
				public void onFailure(String s) {

					Log.d(TAG, "FAILED with output : " + s);
					Toast.makeText(SlowMotionVideo.this, "Video could not be created", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(String s) {
					Log.d(TAG, "SUCCESS with output : " + s);
					// The new file is scanned into the media store before moving on; the result
					// screen receives the scanner's path parameter, which shadows the field.
					MediaScannerConnection.scanFile(getApplicationContext(), new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {

							Intent i = new Intent(SlowMotionVideo.this, Converted_Video.class);
							i.putExtra("filepath", path);
							finish();
							startActivity(i);

						}
					});

				}

				@Override
				public void onProgress(String s) {
				}

				@Override
				public void onStart() {

					pd.setTitle("Please Wait");
					pd.setMessage("Processing...");
					pd.setCanceledOnTouchOutside(false);
					pd.show();
					Log.d(TAG, "Started command : ffmpeg " + command);
				}

				@Override
				public void onFinish() {
					Log.d(TAG, "Finished command : ffmpeg " + command);
					pd.dismiss();
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			Toast.makeText(this, "Please wait, a video is still being created", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * FFmpeg.getInstance supplies the wrapper; loadBinary reports unsupported devices through
	 * onFailure, and both that callback and FFmpegNotSupportedException lead to a dialog that
	 * closes the activity.
	 */
	private void loadFFMpegBinary() {
		try {
			if (ffmpeg == null) {
				Log.d(TAG, "ffmpeg : era nulo");
				ffmpeg = FFmpeg.getInstance(this);
			}
			ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
				@Override
				public void onFailure() {
					showUnsupportedExceptionDialog();
				}

				@Override
				public void onSuccess() {
					Log.d(TAG, "ffmpeg : correct Loaded");
				}
			});
		} catch (FFmpegNotSupportedException e) {
			showUnsupportedExceptionDialog();
		} catch (Exception e) {
			Log.d(TAG, "Exception no controlada : " + e);
		}
	}

	private void showUnsupportedExceptionDialog() {
		// The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
		new AlertDialog.Builder(SlowMotionVideo.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Not Supported").setMessage("Device NotSupported").setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SlowMotionVideo.this.finish();
					}
				}).create().show();
	}

}
