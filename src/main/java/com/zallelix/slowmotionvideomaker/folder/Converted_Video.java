/*
 * Uses a bare VideoView as the whole content view, with a MediaController for its play and seek
 * controls. Playback starts as soon as the activity is created.
 */
package com.zallelix.slowmotionvideomaker.folder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the rendered video whose path comes in the extra "filepath".
 */
public class Converted_Video extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoPath(getIntent().getStringExtra("filepath"));
		videoView.start();
	}
}
