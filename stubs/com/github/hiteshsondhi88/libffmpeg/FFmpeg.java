/*
 * Stand-in for libffmpeg, which no registry here serves: it runs the machine's ffmpeg program
 * (or the one that the system property "ffmpeg.program" names) on a background thread and tells
 * the handler on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

	private static FFmpeg instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean running;

	/**
	 * The context is ignored in this stub, while libffmpeg keeps it to find where its binary is
	 * stored.
	 */
	public static synchronized FFmpeg getInstance(Context context) {
		if (instance == null) {
			instance = new FFmpeg();
		}
		return instance;
	}

	private static String program() {
		return System.getProperty("ffmpeg.program", "ffmpeg");
	}

	/** Tells the handler whether the ffmpeg program starts and answers "-version". */
	public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
		// Here the check runs synchronously on the caller's thread and never throws, while
		// libffmpeg loads its binary in a background task and throws FFmpegNotSupportedException
		// on an unsupported processor.
		boolean runs;
		try {
			Process process = new ProcessBuilder(program(), "-version").redirectErrorStream(true).start();
			process.getInputStream().transferTo(OutputStream.nullOutputStream());
			runs = process.waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			runs = false;
		}
		if (runs) {
			handler.onSuccess();
		} else {
			handler.onFailure();
		}
	}

	public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
		if (running) {
			throw new FFmpegCommandAlreadyRunningException("An ffmpeg command is already running");
		}
		running = true;
		final List<String> command = new ArrayList<String>();
		command.add(program());
		command.addAll(Arrays.asList(cmd));
		handler.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final StringBuilder output = new StringBuilder();
				boolean success;
				try {
					Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
					process.getOutputStream().close();
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						output.append(line).append('\n');
						final String progress = line;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								handler.onProgress(progress);
							}
						});
					}
					success = process.waitFor() == 0;
				} catch (IOException | InterruptedException e) {
					output.append(e).append('\n');
					success = false;
				}
				final boolean succeeded = success;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						running = false;
						if (succeeded) {
							handler.onSuccess(output.toString());
						} else {
							handler.onFailure(output.toString());
						}
						handler.onFinish();
					}
				});
			}
		}).start();
	}
}
