package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Stand-in for libffmpeg's exception: no ffmpeg can run on this device. */
public class FFmpegNotSupportedException extends Exception {

	public FFmpegNotSupportedException(String message) {
		super(message);
	}
}
