/*
 * Tests that a crash handled by ACRA's reporter shows the app's toast and starts a mail intent
 * that carries the report. The test checks that the default uncaught handler is ACRA's, then
 * reports an exception. It polls the main looper until the mail activity is started, and then
 * parses the report text into its KEY=value fields to check which fields are sent and in what
 * order.
 */
package com.daltarex.newspapertracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A crash in the running app: NPTSApplication's ACRA.init installed ACRA's handler with the
 * app's @ReportsCrashes, which tells the user by a toast and hands a report of the five listed
 * fields to the mail app. An uncaught crash in TOAST mode ends the process after reporting, which
 * would end the test JVM, so the test reports through the same handler's handleException, which
 * takes the same path but leaves the process running. ACRA keeps the first application it is
 * given for the life of its classes, so the test asks for a sandbox of its own (one that also
 * instruments org.acra), where ACRA's classes are loaded afresh for this test's application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.acra")
public class CrashReportTest {

	@Test
	public void crashShowsToastAndMailsReport() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The test application must be the app's own class, because its ACRA.init is what installs
		// the handler being tested.
		assertTrue(app instanceof NPTSApplication);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);

		ACRA.getErrorReporter().handleException(new IllegalStateException("crash for the report"));

		Intent mail = null;
		// The report reaches the mail app asynchronously. The loop idles the main looper and
		// checks every 50 ms for a started activity, giving up after ten seconds; on timeout mail
		// stays null and the next assertion fails with its message.
		for (long end = System.currentTimeMillis() + 10000; mail == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			mail = shadowOf(app).getNextStartedActivity();
			Thread.sleep(50);
		}
		assertNotNull("no report handed to the mail app", mail);
		assertEquals(app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "crash-reports@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The intent is started from the application rather than an activity, so it needs the
		// new-task flag.
		assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		String report = mail.getStringExtra(Intent.EXTRA_TEXT);
		List<String> fields = new ArrayList<String>();
		// Only lines that begin with an upper-case key and '=' are kept. The stack trace's
		// continuation lines are dropped, so the whole trace counts as one field.
		for (String line : report.split("\n")) {
			if (line.matches("[A-Z_]+=.*")) {
				fields.add(line);
			}
		}
		// The first four fields must come in this order, with values taken from the build and the
		// Build constants of the running environment.
		assertEquals(Arrays.asList("APP_VERSION_CODE=1", "APP_VERSION_NAME=1.0",
				"ANDROID_VERSION=" + Build.VERSION.RELEASE, "PHONE_MODEL=" + Build.MODEL), fields.subList(0, 4));
		assertTrue(fields.get(4).startsWith("STACK_TRACE=java.lang.IllegalStateException: crash for the report"));
		// Exactly five fields are expected, so adding a field to the report configuration fails
		// this test.
		assertEquals(5, fields.size());
	}
}
