package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for libffmpeg's handler: told whether the ffmpeg program runs. */
public class LoadBinaryResponseHandler {

	public void onSuccess() {
	}

	public void onFailure() {
	}
}
