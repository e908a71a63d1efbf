/*
 * Drives the splash, settings and printer finder screens under Robolectric and checks their
 * toasts, dialogs, stored SettingsManager values and the next activity each one starts. Each test
 * sets up its state through AppTestSupport (stored zone and route, offline mode, paired devices)
 * before it starts the app or logs in. The @Before hook makes web service calls run as soon as
 * they are made, so a single idle() brings each exchange to its end. Private helpers open Settings
 * from Home, find and answer the activation dialog, pair Bluetooth devices and tap the printer
 * icon, and each returns what it opened for the next assertion.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.PRINTER;
import static com.daltarex.newspapertracking.AppTestSupport.answer;
import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.configure;
import static com.daltarex.newspapertracking.AppTestSupport.goOffline;
import static com.daltarex.newspapertracking.AppTestSupport.idle;
import static com.daltarex.newspapertracking.AppTestSupport.login;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.shown;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.AppTestSupport.webService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltarex.newspapertracking.helper.SettingsManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The splash behind the device activation, the settings screen (first setup and from Home), its
 * language and its printer finder.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAndSettingsTest
{
	/**
	 * The exact toast text expected after a code is sent. The tests rely on activation always
	 * being refused, so the same text appears whatever code is entered.
	 */
	private static final String REFUSAL = "Device activation is not available on this service.";

	/**
	 * String resources are read through the application, so the expected texts follow the app's
	 * own resources instead of being copied into the test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs each web service call when it is made (its answer still comes through the main looper),
	 * so that idle() cannot miss a call chained to the one before.
	 */
	@Before
	public void runServiceCallsWhenMade()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void configuredSplashIsRefusedAtTheActivationDialog() throws Exception
	{
		// The returned SettingsManager is kept so that, after the dialogs, the test can check that
		// the device flag was never set.
		SettingsManager settings = configure("Z01", "R01");
		Activity splash = AppStartTest.start();
		// Drains the main looper so that whatever the splash posts while it starts has run before
		// the dialog is looked up.
		idle();

		AlertDialog dialog = activationDialog();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.please_enter_activation_code), ShadowToast.getTextOfLatestToast());
		// An empty answer does not leave the old dialog up: a new activation dialog replaces it,
		// so the user is asked again.
		assertNotSame(dialog, activationDialog());
		enterCode("ABCD-1234");
		assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
		// After the refusal the dialog must be showing again, the device must stay unactivated and
		// the splash must not finish.
		activationDialog();
		assertFalse(settings.isDeviceActivated());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void offlineSplashWithoutActivationAsksForTheCode() throws Exception
	{
		// Being offline does not let the splash skip activation; it still stops at the code.
		configure("Z01", "R01").setDeviceOffline(true);

		assertEquals(SplashScreenActivity.class, AppStartTest.start().getClass());
		activationDialog();
	}

	@Test
	public void firstSetupValidatesTheUrlAndEndsAtActivation() throws Exception
	{
		String url = webService().getUrl();
		// Nothing is configured here, so the app opens on the first setup screen, which has the
		// URL field.
		Activity screen = AppStartTest.start();

		((EditText) screen.findViewById(R.id.webserviceUrl)).setText(url);
		// Validation succeeds only if the typed URL is reachable, which is why the running
		// service's own URL is used.
		click(screen, R.id.validate);
		assertEquals(url, text(screen, R.id.textView));
		activationDialog();
		enterCode("ABCD-1234");
		assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
		activationDialog();
		// New SettingsManager instances show that a refused activation leaves nothing marked as
		// configured or activated.
		assertFalse(new SettingsManager(app).isConfigured());
		assertFalse(new SettingsManager(app).isDeviceActivated());
	}

	@Test
	public void settingsFromHomeShowTheStoredValuesAndSaveBackToHome() throws Exception
	{
		SettingsManager settings = configure("Z02", "R03");
		Activity screen = settingsFromHome();

		// Home opens Settings with the CallingActivity extra set to 1004, and the test fixes that
		// value.
		assertEquals(1004, screen.getIntent().getIntExtra("CallingActivity", 0));
		assertEquals(settings.getWebserviceUrl(), text(screen, R.id.textView));
		assertEquals("Z02", selectedId(screen, R.id.zoneSpinner));
		assertEquals("R03", selectedId(screen, R.id.routeSpinner));
		assertEquals(3, ((Spinner) screen.findViewById(R.id.zoneSpinner)).getCount());
		assertEquals(PRINTER, text(screen, R.id.printerMacID));
		assertEquals("English", ((Spinner) screen.findViewById(R.id.languageSpinner)).getSelectedItem());

		((Spinner) screen.findViewById(R.id.routeSpinner)).setSelection(0);
		// The test expects a single click to leave the filter enabled.
		click(screen, R.id.enableFilter);
		click(screen, R.id.right_button);
		assertEquals("R01", settings.getRouteId());
		assertEquals("Z02", settings.getZoneId());
		assertTrue(settings.isFilterEnabled());
		assertEquals(HomeActivity.class, next(screen).getClass());
	}

	@Test
	public void choosingChineseShowsTheAppInChinese() throws Exception
	{
		configure("Z01", "R01");
		Activity screen = settingsFromHome();
		Configuration chinese = new Configuration();
		chinese.setLocale(Locale.SIMPLIFIED_CHINESE);
		// The Chinese text is read from a context built for that locale, so the expectation never
		// hard-codes a translation.
		String expected = app.createConfigurationContext(chinese).getString(R.string.settings);

		// This guards the test: if no Chinese text existed, both strings would match and the final
		// assertion would prove nothing.
		assertNotEquals(app.getString(R.string.settings), expected);
		((Spinner) screen.findViewById(R.id.languageSpinner)).setSelection(1);
		click(screen, R.id.right_button);
		// The screen opened after saving is Home, and its Settings button must now show the
		// Chinese label.
		assertEquals(expected, ((TextView) next(screen).findViewById(R.id.settings)).getText().toString());
	}

	@Test
	public void offlineSettingsListZonesAndRoutesFromTheDownload() throws Exception
	{
		configure("Z03", "R02");
		Activity home = goOffline(login("admin", "admin123"));
		click(home, R.id.settings);
		Activity screen = next(home);

		// Offline, the spinners are filled from the downloaded data. The test expects three routes
		// and the stored selections.
		assertEquals(3, ((Spinner) screen.findViewById(R.id.routeSpinner)).getCount());
		assertEquals("Z03", selectedId(screen, R.id.zoneSpinner));
		assertEquals("R02", selectedId(screen, R.id.routeSpinner));
		assertTrue(shown(screen.findViewById(R.id.right_button)));
	}

	@Test
	public void printerFinderReturnsThePickedPairedDevice() throws Exception
	{
		SettingsManager settings = configure("Z01", "R01");
		// The pairing must be in place before the finder is built below, because the finder lists
		// bonded devices when it is set up.
		pair("AA:BB:CC:DD:EE:01");
		Activity screen = settingsFromHome();
		ShadowActivity.IntentForResult started = tapPrinterIcon(screen);
		// Robolectric records the intent instead of launching the activity, so the test builds the
		// finder from that intent itself.
		Activity finder = Robolectric.buildActivity(PrinterFinderActivity.class, started.intent).setup().get();
		ListView list = (ListView) finder.findViewById(R.id.deviceList);
		// Builds the first row so that its two lines of text can be read.
		View row = list.getAdapter().getView(0, null, list);

		// The settings screen must have started the finder for a result with request code 5000.
		assertEquals(5000, started.requestCode);
		assertEquals(1, list.getCount());
		// The first line is the device name set by pair(); the second is its address.
		assertEquals("Printer AA:BB:CC:DD:EE:01", ((TextView) row.findViewById(android.R.id.text1)).getText());
		assertEquals("AA:BB:CC:DD:EE:01", ((TextView) row.findViewById(android.R.id.text2)).getText());
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		assertTrue(finder.isFinishing());
		// Robolectric does not pass results between activities on its own. This hands the finder's
		// result code and intent to the settings screen.
		shadowOf(screen).receiveResult(started.intent, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());
		assertEquals("AA:BB:CC:DD:EE:01", text(screen, R.id.printerMacID));
		click(screen, R.id.right_button);
		// Saving then stores the picked address in the settings.
		assertEquals("AA:BB:CC:DD:EE:01", settings.getPrinterMacAddress());
	}

	@Test
	public void printerFinderWithNothingPairedSaysSo() throws Exception
	{
		configure("Z01", "R01");
		// Calling pair() with no addresses still turns Bluetooth on, so the empty list comes from
		// having no bonded devices, not from Bluetooth being off.
		pair();
		Activity screen = settingsFromHome();
		Activity finder = Robolectric.buildActivity(PrinterFinderActivity.class, tapPrinterIcon(screen).intent).setup().get();

		assertEquals(0, ((ListView) finder.findViewById(R.id.deviceList)).getCount());
		assertTrue(shown(finder.findViewById(android.R.id.empty)));
		assertEquals(app.getString(R.string.no_paired_devices), text(finder, android.R.id.empty));
	}

	@Test
	public void saveRefusesAnAddressThatIsNotABluetoothAddress() throws Exception
	{
		SettingsManager settings = configure("Z01", "R01");
		Activity screen = settingsFromHome();

		((EditText) screen.findViewById(R.id.printerMacID)).setText("00:11:22:33:44");
		click(screen, R.id.right_button);
		assertEquals(app.getString(R.string.enter_valid_mac_address), ShadowToast.getTextOfLatestToast());
		// The rejected address must not replace the stored one, the screen must stay open and no
		// activity may be started.
		assertEquals(PRINTER, settings.getPrinterMacAddress());
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** Logs in as the administrator and opens Settings with Home's button. */
	private static Activity settingsFromHome()
	{
		Activity home = login("admin", "admin123");

		click(home, R.id.settings);
		// Returns the activity that Home started from its Settings button.
		return next(home);
	}

	/** The activation dialog, which must be the one showing now. */
	private AlertDialog activationDialog()
	{
		// Only the most recent alert dialog is checked, so it must be showing and must carry the
		// activation title. An older or unrelated dialog then fails the test.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.device_activation), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private void enterCode(String code)
	{
		((EditText) shadowOf(activationDialog()).getView()).setText(code);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	private static String selectedId(Activity screen, int spinner)
	{
		// Spinner items are maps, and the selection is identified by the value under "id".
		return (String) ((Map<?, ?>) ((Spinner) screen.findViewById(spinner)).getSelectedItem()).get("id");
	}

	/** Turns Bluetooth on with these devices paired, each named "Printer" and its address. */
	private static void pair(String... addresses)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		HashSet<BluetoothDevice> devices = new HashSet<BluetoothDevice>();

		for (String address : addresses)
		{
			// Each address becomes a device under Robolectric's shadow, with the name "Printer "
			// followed by the address.
			BluetoothDevice device = adapter.getRemoteDevice(address);
			shadowOf(device).setName("Printer " + address);
			devices.add(device);
		}
		shadowOf(adapter).setEnabled(true);
		// Replaces the bonded set, so only the devices given in this call count as paired.
		shadowOf(adapter).setBondedDevices(devices);
	}

	/** Taps the icon at the right end of the printer address field; returns what it started. */
	private static ShadowActivity.IntentForResult tapPrinterIcon(Activity screen)
	{
		View field = screen.findViewById(R.id.printerMacID);
		long now = SystemClock.uptimeMillis();

		// The touch lands two pixels from the right and top edges, where the icon sits. A down
		// event and an up event are sent at the same time, as in a tap.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, field.getWidth() - 2, 2, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getWidth() - 2, 2, 0));
		// Lets anything the touch posted run before the started activity is read.
		idle();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PrinterFinderActivity.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}
}
