package com.brasanix.android.bugtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.daltarex.newspapertracking.NPTSApplication;
import com.daltarex.newspapertracking.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A crash in the running app: the exception reaches the handler that NPTSApplication's
 * BugTracker.init installed, which tells the user by a toast and hands a report of the five
 * fields that @ReportsCrashes lists to the mail app. Before the app's handler there is none in
 * this JVM, so passing the exception on ends nothing here.
 */
@RunWith(RobolectricTestRunner.class)
public class BugTrackerTest {

	@Test
	public void crashShowsToastAndMailsReport() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof NPTSApplication);

		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
				new IllegalStateException("crash for the report"));

		assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());

		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:crash-reports@mail.example", mail.getDataString());
		assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		List<String> fields = new ArrayList<String>();
		for (String line : report.split("\n")) {
			if (line.matches("[A-Z_]+=.*")) {
				fields.add(line);
			}
		}
		assertEquals(Arrays.asList("APP_VERSION_CODE=1", "APP_VERSION_NAME=1.0",
				"ANDROID_VERSION=" + Build.VERSION.RELEASE, "PHONE_MODEL=" + Build.MODEL, "STACK_TRACE="), fields);
		assertTrue(report.contains("java.lang.IllegalStateException: crash for the report"));
	}
}
