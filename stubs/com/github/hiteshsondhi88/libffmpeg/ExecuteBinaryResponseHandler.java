package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for libffmpeg's handler: told, on the main thread, how a command runs. */
public class ExecuteBinaryResponseHandler {

	public void onStart() {
	}

	/** One line of ffmpeg's output. */
	public void onProgress(String message) {
	}

	/** The whole output of a command that exited with 0. */
	public void onSuccess(String message) {
	}

	/** The whole output of a command that failed. */
	public void onFailure(String message) {
	}

	public void onFinish() {
	}
}
