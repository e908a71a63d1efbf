/*
 * Stand-in for the crash reporter (com.brasanix.android.bugtracker). init reads @ReportsCrashes
 * from the application's class and takes over uncaught exceptions: it tells the user by a toast
 * (mode TOAST), builds a report of exactly the fields in customReportContent, hands the report to
 * the device's mail app addressed to mailTo, and then passes the exception on to the handler that
 * was there before, which ends the app as it did without the reporter.
 */
package com.brasanix.android.bugtracker;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.brasanix.android.bugtracker.annotation.ReportsCrashes;
import com.brasanix.android.bugtracker.util.PackageManagerWrapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BugTracker implements Thread.UncaughtExceptionHandler {

	public static final String LOG_TAG = "BugTracker";

	/**
	 * How long the crashing thread waits before the previous handler ends the app, so the toast
	 * (Toast.LENGTH_LONG) can be read.
	 */
	private static final long TOAST_TIME_MILLIS = 3500;

	private final Application application;
	private final ReportsCrashes config;
	private final Thread.UncaughtExceptionHandler previousHandler;

	private BugTracker(Application application, ReportsCrashes config,
			Thread.UncaughtExceptionHandler previousHandler) {
		this.application = application;
		this.config = config;
		this.previousHandler = previousHandler;
	}

	/**
	 * The second argument is the caller's id for the app; the report holds only the fields that
	 * the annotation lists, so it is not sent. An application class without @ReportsCrashes is
	 * left as it is. A later init in the same process (a new Application, as in tests) replaces
	 * the earlier one instead of reporting each crash twice.
	 */
	public static void init(Application application, String appId) {
		ReportsCrashes config = application.getClass().getAnnotation(ReportsCrashes.class);
		if (config == null) {
			Log.w(LOG_TAG, application.getClass().getName() + " has no @ReportsCrashes");
			return;
		}
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof BugTracker) {
			previous = ((BugTracker) previous).previousHandler;
		}
		Thread.setDefaultUncaughtExceptionHandler(new BugTracker(application, config, previous));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			CountDownLatch toastShown = null;
			if (config.mode() == ReportingInteractionMode.TOAST) {
				toastShown = showToast(config.resToastText());
			}
			sendReport(buildReport(ex));
			if (toastShown != null) {
				toastShown.await(TOAST_TIME_MILLIS, TimeUnit.MILLISECONDS);
				Thread.sleep(TOAST_TIME_MILLIS);
			}
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Could not report the crash", t);
		} finally {
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, ex);
			} else {
				Log.e(LOG_TAG, "Uncaught exception in thread " + thread.getName(), ex);
			}
		}
	}

	/**
	 * The crashed thread's looper (the main one, mostly) no longer runs, so the toast gets a thread
	 * and looper of its own.
	 */
	private CountDownLatch showToast(final int resId) {
		final CountDownLatch shown = new CountDownLatch(1);
		Thread toastThread = new Thread("BugTracker toast") {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(application, resId, Toast.LENGTH_LONG).show();
				shown.countDown();
				Looper.loop();
			}
		};
		toastThread.setDaemon(true);
		toastThread.start();
		return shown;
	}

	/**
	 * One "FIELD=value" line per listed field, in the annotation's order.
	 */
	private String buildReport(Throwable ex) {
		PackageInfo packageInfo = new PackageManagerWrapper(application).getPackageInfo();
		StringBuilder report = new StringBuilder();
		for (ReportField field : config.customReportContent()) {
			report.append(field.name()).append('=');
			switch (field) {
			case APP_VERSION_CODE:
				report.append(packageInfo == null ? "" : String.valueOf(packageInfo.versionCode));
				break;
			case APP_VERSION_NAME:
				report.append(packageInfo == null ? "" : packageInfo.versionName);
				break;
			case ANDROID_VERSION:
				report.append(Build.VERSION.RELEASE);
				break;
			case PHONE_MODEL:
				report.append(Build.MODEL);
				break;
			case STACK_TRACE:
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				report.append('\n').append(trace);
				break;
			}
			report.append('\n');
		}
		return report.toString();
	}

	private void sendReport(String report) {
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + config.mailTo()));
		mail.putExtra(Intent.EXTRA_TEXT, report);
		mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			application.startActivity(mail);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "No mail app to send the crash report", e);
		}
	}
}
