/*
 * Starts the app from its launcher intent under Robolectric and checks which screen it ends on.
 * start() finds the launcher activity through the package manager, runs it through setup, advances
 * the main looper past the splash delay and builds whatever activity was started. screenText then
 * walks that screen's view tree to print its visible texts. Both helpers are static so other tests
 * can reuse them.
 */
package com.daltarex.newspapertracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the launcher activity that the manifest names, started as the platform starts
 * it, followed through the splash's delay to the screen it opens. The README's start command runs
 * this test, which prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void startWithNothingConfiguredLandsOnSettings() throws Exception
	{
		Activity screen = start();

		System.out.println(screenText(screen));
		assertEquals(SettingsActivity.class, screen.getClass());
		// A missing extra would read as the default 0 and fail this check.
		assertEquals(1000, screen.getIntent().getIntExtra("CallingActivity", 0));
	}

	/** Starts the launcher activity, lets the splash's 3 seconds pass and returns the screen it opened. */
	static Activity start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		// Advancing the paused main looper by 3 seconds runs the delayed work posted up to then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(app).getNextStartedActivity();
		// When no activity was started, the launcher itself is returned.
		if (next != null)
		{
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	/** The activity's name and the texts of its visible views, one a line. */
	static String screenText(Activity activity)
	{
		StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());

		appendTexts(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void appendTexts(View view, StringBuilder text)
	{
		// isShown is false when the view or any ancestor is hidden, so a hidden branch is skipped
		// whole.
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			text.append('\n').append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				appendTexts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
