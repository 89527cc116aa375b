/*
 * Finds the app's launcher activity through the package manager instead of naming it, starts it
 * under Robolectric, prints the visible text of its screen and checks that clicking select_video
 * starts VideoSelectActivity. print walks the view tree depth first and skips hidden branches.
 */
package com.zallelix.slowmotionvideomaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The start: the launcher's activity, as the device's launcher resolves and starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherOpensMainActivityWhoseButtonOpensTheVideoList() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// Exactly one activity must answer the launcher intent, or the test fails before it has to
		// guess which one to start.
		assertEquals(1, found.size());
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup() drives the activity through create, start, resume and visible, so its views
		// exist before they are printed and clicked.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Screen of " + launcher.getSimpleName() + ":");
		print(activity.getWindow().getDecorView(), "  ");

		activity.findViewById(R.id.select_video).performClick();
		// Robolectric only records the started intent without launching it, so the check reads the
		// target class from that intent.
		assertEquals(VideoSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped with all its children, so only text a user could
		// see is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
