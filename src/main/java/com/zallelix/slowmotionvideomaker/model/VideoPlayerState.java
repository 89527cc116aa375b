package com.zallelix.slowmotionvideomaker.model;

/**
 * The chosen video and the slice marked on it, in milliseconds.
 */
public class VideoPlayerState {

	private String filename;
	private int start;
	private int stop;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setStop(int stop) {
		this.stop = stop;
	}

	/** The marked length in milliseconds. */
	public int getDuration() {
		return stop - start;
	}

	public boolean isValid() {
		return stop > start;
	}
}
