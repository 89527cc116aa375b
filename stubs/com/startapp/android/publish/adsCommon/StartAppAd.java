/*
 * Stand-in for the StartApp ad service, which is not rebuilt here: it shows no ad and only logs
 * each call, so the screens that call it run.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

	public static void showAd(Context context) {
		Log.d("StartAppAd", "showAd: " + context.getClass().getSimpleName());
	}

	public static void onBackPressed(Context context) {
		Log.d("StartAppAd", "onBackPressed: " + context.getClass().getSimpleName());
	}
}
