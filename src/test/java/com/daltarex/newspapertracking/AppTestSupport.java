/*
 * Drives the app as a user would for the tests: one WebServiceStandIn per run, reset per test,
 * settings written through SettingsManager, and each next activity built from the intent the
 * previous one started. Most helpers end with idle() or waitFor(), which pump the main looper and
 * wait for background calls, so a test can read the screen as soon as a helper returns. configure
 * must run before office, breakService and any flow that calls the service.
 */
package com.daltarex.newspapertracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.helper.SettingsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webservice.WebServiceStandIn;

/**
 * What the app's tests share: the web service stand-in, the settings as the settings screen stores
 * them, the way from Login to Home, and the printer stand-in paired as a device would have it.
 */
public final class AppTestSupport
{
	/**
	 * Used both as the printer address that configure stores and as the bonded device. printedFile
	 * turns it into the file name 00-11-22-33-44-55.txt.
	 */
	public static final String PRINTER = "00:11:22:33:44:55";

	/**
	 * Static and shared by every test in the run; only webService() starts it.
	 */
	private static WebServiceStandIn service;

	static
	{
		// One printer folder for the run (named after the process, so that every class loader
		// agrees on it): runs at the same time do not read each other's printouts.
		System.setProperty("printer.out", new File(System.getProperty("java.io.tmpdir"), "printer-out-" + ProcessHandle.current().pid()).getPath());
	}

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
		// Reset on each request, so tests sharing the running service each begin from the seed
		// data.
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

		// The arguments, in order, are URL, filter off, zone, route, printer, default printing off
		// and language, the same order printByDefault uses.
		settings.save(webService().getUrl(), false, zoneId, routeId, PRINTER, false, "English");
		return settings;
	}

	/** Points the app at a path that the stand-in does not serve: every web service call fails from then on. */
	public static void breakService()
	{
		SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());

		// This works only when the stored URL contains NTAPI. Otherwise the URL is stored
		// unchanged and calls keep working.
		settings.putWebserviceUrl(settings.getWebserviceUrl().replace("NTAPI", "NONE"));
	}

	/**
	 * Clicks the button of the dialog shown last and lets the app act on the click; then takes the
	 * network away before the answers of the calls it started are handled, and lets the app run.
	 */
	public static void answerThenLoseNetwork(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		dialog.getButton(button).performClick();
		// The dialog closes right after it has handed the click on.
		while (dialog.isShowing())
		{
			// Runs one main-looper task at a time instead of idle(), so the answers of the calls
			// started by the click are still queued when the network is taken away.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		idle();
	}

	/** Changes the stand-in's data (as configure set it up) as the office would: runs the statement with its values. */
	public static void office(String sql, Object... values) throws Exception
	{
		// Reads WebServiceStandIn's private db field by reflection. webService() must have started
		// service first, or Field.get on a null instance throws NullPointerException.
		Field field = WebServiceStandIn.class.getDeclaredField("db");
		field.setAccessible(true);
		Connection db = (Connection) field.get(service);

		try (PreparedStatement statement = db.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				// Values bind to the ? marks in order, starting at one. office("UPDATE t SET a = ?
				// WHERE b = ?", 5, "x") sets a to 5 where b is x.
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
		db.commit();
	}

	/** Logs in on the login screen, as a user does, and returns the screen that it opens. */
	public static Activity login(String userId, String password)
	{
		// Builds a new LoginActivity each time. When the login starts nothing, next returns null.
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
		// getNextStartedActivity removes the intent it returns, so a second call sees the activity
		// started after it.
		Intent intent = shadowOf(from).getNextStartedActivity();

		if (intent == null)
		{
			return null;
		}
		try
		{
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			// Idling after setup lets the new screen's startup calls and their answers finish
			// before it is returned.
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
		// The cap is 120 seconds. When it runs out the method returns, and any later check on the
		// screen decides the outcome.
		long end = System.currentTimeMillis() + 120000;

		// The first idle lets the app start tasks, the wait lets tasks still on the thread pool
		// finish, and the second idle handles the answers they post. The loop repeats because
		// handling an answer can start another task.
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
		// Throws ClassCastException when the view is not a TextView, and NullPointerException when
		// the screen has no view with that id.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Pairs the printer stand-in with the device and turns Bluetooth on; forgets what it printed before. */
	public static void pairPrinter()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		shadowOf(adapter).setEnabled(true);
		// The bonded set holds exactly the device for PRINTER, so the app finds that address among
		// the paired devices.
		shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(adapter.getRemoteDevice(PRINTER)));
		// Deleting the old printout makes printed() wait for new output instead of returning what
		// an earlier test wrote. Deleting a missing file does nothing.
		printedFile().delete();
	}

	/**
	 * What the printer stand-in has printed: waits (as waitFor does) until the app has got as far as
	 * printing, then up to 10 seconds for the printing thread to finish writing.
	 */
	public static String printed() throws Exception
	{
		File file = printedFile();
		String before = "";

		// Blocks, failing by assertion after 120 seconds, until the file holds at least one byte.
		waitFor(() -> file.length() > 0);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			String now = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
			// Returns once two non-empty reads 200 ms apart match, taken as the printing thread
			// having stopped writing. After 10 seconds the last read is returned as it is.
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
		return new File(System.getProperty("printer.out"), PRINTER.replace(':', '-') + ".txt");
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

	/** Runs the main looper and the web service calls until the condition holds; fails after 120 seconds. */
	public static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 120000;

		idle();
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
			idle();
		}
	}

	/** Switches Home to offline mode with its button, confirming the download; returns the Home it opens then. */
	public static Activity goOffline(Activity home)
	{
		// The click opens the confirmation dialog that confirmAndWait answers.
		click(home, R.id.switch_mode);
		return confirmAndWait(home);
	}

	/** Answers Yes to the dialog shown over Home and returns the Home that Home opens once its work is done. */
	public static Activity confirmAndWait(Activity home)
	{
		answer(AlertDialog.BUTTON_POSITIVE);
		// Home finishes once its work after Yes is done, and only then is the started activity
		// checked.
		waitFor(home::isFinishing);
		// peekNextStartedActivity leaves the intent queued, so next(home) can still take it and
		// build the new Home.
		assertEquals(HomeActivity.class.getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
		return next(home);
	}

	/** Clicks the button of the dialog shown last and lets the app run. */
	public static void answer(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Types the text into the field, replacing what it held, and lets the app run. */
	public static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
		idle();
	}

	/** Answers the save dialog: whether to print (ticking its box), and the summary instead of the detail. */
	public static void save(boolean print, boolean summary)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		if (print)
		{
			// performClick toggles the box, so print true unticks it again when printByDefault
			// made it start ticked.
			dialog.findViewById(R.id.checkbox).performClick();
		}
		if (summary)
		{
			dialog.findViewById(R.id.radio_summary).performClick();
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Turns on the settings screen's default printing: save dialogs open with their print box ticked. */
	public static void printByDefault()
	{
		SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());

		// Keeps the stored URL, filter, zone, route and printer, turns default printing on and
		// sets the language back to English.
		settings.save(settings.getWebserviceUrl(), settings.isFilterEnabled(), settings.getZoneId(), settings.getRouteId(),
				settings.getPrinterMacAddress(), true, "English");
	}

	/** Unticks the print box of the save dialog shown and dismisses the dialog, as a tap beside it does. */
	public static void untickAndDismiss()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		dialog.findViewById(R.id.checkbox).performClick();
		dialog.cancel();
		idle();
	}

	/** Taps the date field, sets the date on the picker that opens and confirms it. */
	public static void pickDate(View field, LocalDate date)
	{
		long now = SystemClock.uptimeMillis();

		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0 and LocalDate's from 1, so March, getMonthValue 3, is
		// passed as 2.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Long-presses the list's row, laying the list out to show it, and returns the titles of the context menu shown. */
	public static List<String> menu(ListView list, int position)
	{
		List<String> titles = new ArrayList<String>();

		// Measuring and laying out at 480 by 4000 gives the list child views for its rows. Without
		// it, getChildAt returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// Child views are indexed from the first visible row, so the row's position is shifted by
		// getFirstVisiblePosition.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++)
		{
			titles.add(String.valueOf(items.getItemAtPosition(i)));
		}
		return titles;
	}

	/** Long-presses the list's row and chooses the item of its context menu with that title. */
	public static void contextMenu(ListView list, int position, String title)
	{
		// indexOf gives -1 when no item has that title, which then fails naming the title instead
		// of clicking a wrong item.
		int item = menu(list, position).indexOf(title);

		if (item < 0)
		{
			throw new AssertionError("No menu item " + title);
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(item);
		idle();
	}

	/** Taps the field's search icon, chooses the row on the search screen it opens and hands the choice back. */
	public static void pick(Activity screen, int field, int row)
	{
		// Returning -1 until the list has more than row entries keeps waitFor polling; row 2 needs
		// at least 3 rows.
		pick(screen, field, list -> list.getCount() > row ? row : -1);
	}

	/** Taps the field's search icon, chooses the row holding the value on the search screen it opens and hands it back. */
	public static void pick(Activity screen, int field, String value)
	{
		pick(screen, field, list ->
		{
			for (int i = 0; i < list.getCount(); i++)
			{
				// Each row is a Map and any of its values may match, so the first row holding the
				// value anywhere is chosen.
				if (((Map<?, ?>) list.getItemAtPosition(i)).containsValue(value))
				{
					return i;
				}
			}
			return -1;
		});
		assertEquals(value, text(screen, field));
	}

	/** The search screens (5001..5011) list their rows in searchCustomerList or, the others, in listview. */
	private static void pick(Activity screen, int field, ToIntFunction<ListView> choice)
	{
		View view = screen.findViewById(field);
		long now = SystemClock.uptimeMillis();

		// Sends an ACTION_UP one pixel inside the right edge, which CustomEditText's hit test
		// counts as a tap on its right icon.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() - 1, 1, 0));
		// Peeked before next() takes it, so the same request intent can be passed to receiveResult
		// below.
		Intent request = shadowOf(screen).peekNextStartedActivity();
		Activity picker = next(screen);
		View customers = picker.findViewById(R.id.searchCustomerList);
		ListView list = (ListView) (customers != null ? customers : picker.findViewById(R.id.listview));
		// Waits for the adapter and for the choice to find its row, since the list may fill only
		// after the picker opens.
		waitFor(() -> list.getAdapter() != null && choice.applyAsInt(list) >= 0);
		int row = choice.applyAsInt(list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
		// Hands the picker's result code and data to the screen as the answer to that same
		// request, then idles so the screen acts on it.
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	/** Opens the invoice summary with Home's button and searches the customer's invoices; returns it once they show. */
	public static Activity invoiceSummary(Activity home, String customer)
	{
		click(home, R.id.invoiceSummary);
		Activity summary = next(home);

		type(summary, R.id.customerCode, customer);
		click(summary, R.id.search);
		waitFor(() -> ((ListView) summary.findViewById(android.R.id.list)).getChildCount() > 0);
		return summary;
	}
}
