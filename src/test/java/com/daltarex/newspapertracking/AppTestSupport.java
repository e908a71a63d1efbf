package com.daltarex.newspapertracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltarex.newspapertracking.helper.SettingsManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webservice.WebServiceStandIn;

/**
 * What the app's tests share: the web service stand-in, the settings as the settings screen stores
 * them, the way from Login to Home, and the printer stand-in paired as a device would have it.
 */
public final class AppTestSupport
{
	public static final String PRINTER = "00:11:22:33:44:55";

	private static WebServiceStandIn service;

	private AppTestSupport()
	{
	}

	/** The stand-in, started once for the run and set back to its seed data. */
	public static WebServiceStandIn webService() throws Exception
	{
		if (service == null)
		{
			service = WebServiceStandIn.start(0);
		}
		service.reset();
		return service;
	}

	/**
	 * Stores the settings as the settings screen's Save does: the stand-in's URL, zone, route and
	 * printer. Web service calls then run as soon as the app starts them (their answers still come
	 * through the main looper), so that a call started by another's answer is not missed by idle().
	 */
	public static SettingsManager configure(String zoneId, String routeId) throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());

		settings.save(webService().getUrl(), false, zoneId, routeId, PRINTER, false, "English");
		return settings;
	}

	/** Logs in on the login screen, as a user does, and returns the screen that it opens. */
	public static Activity login(String userId, String password)
	{
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		((EditText) login.findViewById(R.id.userId)).setText(userId);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		idle();
		return next(login);
	}

	/** Builds and shows the activity that the given one started last, or returns null when it started none. */
	public static Activity next(Activity from)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();

		if (intent == null)
		{
			return null;
		}
		try
		{
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			idle();
			return activity;
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Clicks the view and lets the main looper and every web service call finish. */
	public static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	/** Runs the main looper until no AsyncTask is left running or waiting. */
	public static void idle()
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 120000;

		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end)
			{
				sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
	}

	/** The text of a TextView (or EditText) on the screen. */
	public static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Pairs the printer stand-in with the device and turns Bluetooth on; forgets what it printed before. */
	public static void pairPrinter()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(adapter.getRemoteDevice(PRINTER)));
		printedFile().delete();
	}

	/** What the printer stand-in has printed, waiting up to 10 seconds for the printing thread. */
	public static String printed() throws Exception
	{
		File file = printedFile();
		long end = System.currentTimeMillis() + 10000;
		String before = "";

		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			String now = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
			if (!now.isEmpty() && now.equals(before))
			{
				return now;
			}
			before = now;
			sleep(200);
		}
		return before;
	}

	private static File printedFile()
	{
		String dir = System.getProperty("printer.out", new File(System.getProperty("java.io.tmpdir"), "zebra-printer-out").getPath());

		return new File(dir, PRINTER.replace(':', '-') + ".txt");
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	static boolean shown(View view)
	{
		return view != null && view.isShown();
	}
}
