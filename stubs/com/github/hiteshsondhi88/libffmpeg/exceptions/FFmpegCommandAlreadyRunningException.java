package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Stand-in for libffmpeg's exception: execute was called while a command runs. */
public class FFmpegCommandAlreadyRunningException extends Exception {

	public FFmpegCommandAlreadyRunningException(String message) {
		super(message);
	}
}
