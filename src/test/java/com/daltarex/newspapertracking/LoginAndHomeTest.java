/*
 * Checks the login screen and Home through the AppTestSupport helpers. login returns the opened
 * Home, or null when the login is refused, and the latest toast tells which refusal happened.
 * Permissions are judged by which Home buttons are shown, by the stored settings and by
 * SessionManager. Logins run both online and against the users that goOffline downloads.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.configure;
import static com.daltarex.newspapertracking.AppTestSupport.goOffline;
import static com.daltarex.newspapertracking.AppTestSupport.login;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.daltarex.newspapertracking.helper.SessionManager;
import com.daltarex.newspapertracking.helper.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Login online and offline, its refusals, the session, and Home's buttons and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndHomeTest
{
	/**
	 * The test application, used for string lookups and to open SessionManager and SettingsManager
	 * on the same stored data the app uses.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void onlineLoginStoresTheGroupsPermissionsAndTheUserId() throws Exception
	{
		SettingsManager settings = configure("Z01", "R01");
		Activity home = login("driver1", "pass1");

		assertEquals(HomeActivity.class, home.getClass());
		// driver1's group allows invoices but not settings, and the user id is stored even though
		// no session is kept.
		assertTrue(settings.isInvoiceAllowed());
		assertFalse(settings.isSettingsAllowed());
		assertEquals("driver1", settings.getUserId());
		// The session reports logged out here; it stays logged in only on the Remember me path
		// shown below.
		assertFalse(new SessionManager(app).isLoggedIn());
	}

	@Test
	public void offlineLoginChecksTheDownloadedUsers() throws Exception
	{
		configure("Z01", "R01");
		// Going offline downloads the users; left_button then logs out, so the following logins
		// are checked against the device's copy.
		click(goOffline(login("admin", "admin123")), R.id.left_button);

		assertNull(login("driver1", "pass2"));
		assertEquals(app.getString(R.string.invalid_username_or_password), ShadowToast.getTextOfLatestToast());
		// Upper-case DRIVER1 is accepted, so the offline check matches the user id regardless of
		// case.
		Activity home = login("DRIVER1", "pass1");
		assertTrue(shown(home.findViewById(R.id.invoice)));
		// Offline Home hides settings and paper receive but shows upload.
		assertFalse(shown(home.findViewById(R.id.settings)));
		assertFalse(shown(home.findViewById(R.id.paperReceive)));
		assertTrue(shown(home.findViewById(R.id.upload)));
	}

	@Test
	public void wrongPasswordAndEmptyFieldEachGiveTheirToast() throws Exception
	{
		configure("Z01", "R01");

		assertNull(login("driver1", "pass2"));
		assertEquals(app.getString(R.string.invalid_username_or_password), ShadowToast.getTextOfLatestToast());
		// An empty password gets its own toast rather than the wrong-password one.
		assertNull(login("driver1", ""));
		assertEquals(app.getString(R.string.user_id_or_password_missing), ShadowToast.getTextOfLatestToast());
		// Neither refusal stores a user id.
		assertNull(new SettingsManager(app).getUserId());
	}

	@Test
	public void rememberMeKeepsTheSessionUntilLogout() throws Exception
	{
		configure("Z01", "R01");
		// The login screen is built directly rather than through login, so the Remember me box can
		// be ticked before the click.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userId)).setText("collector");
		((EditText) login.findViewById(R.id.password)).setText("pass2");
		((CheckBox) login.findViewById(R.id.rememberMe)).setChecked(true);
		click(login, R.id.login);
		Activity home = next(login);
		SessionManager session = new SessionManager(app);

		// With Remember me ticked, the session keeps the group "COLLECT" until logout.
		assertTrue(session.isLoggedIn());
		assertEquals("COLLECT", session.getUserGroup());
		// left_button logs out: Home finishes and the session's user id is cleared.
		click(home, R.id.left_button);
		assertTrue(home.isFinishing());
		assertFalse(session.isLoggedIn());
		assertNull(session.getUserId());
	}

	@Test
	public void homeButtonsEachOpenTheirScreen() throws Exception
	{
		configure("Z01", "R01");
		Activity home = login("admin", "admin123");
		int[] buttons = { R.id.paperReceive, R.id.invoice, R.id.invoiceSummary, R.id.receiptSummary, R.id.customer,
				R.id.distributionList, R.id.blockDistributionList, R.id.paperStop, R.id.paperStopSummary, R.id.settings };
		Class<?>[] screens = { PaperReceiveActivity.class, InvoiceActivity.class, InvoiceSummaryActivity.class,
				ReceiptSummaryActivity.class, CustomerListActivity.class, DistributionListActivity.class,
				BlockDistributionListActivity.class, ConsolidatedPaperStopActivity.class, PaperStopSliderActivity.class,
				SettingsActivity.class };

		// Online, the upload button is hidden even for admin.
		assertFalse(shown(home.findViewById(R.id.upload)));
		for (int i = 0; i < buttons.length; i++)
		{
			assertTrue(shown(home.findViewById(buttons[i])));
			click(home, buttons[i]);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// screen that its own click started.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void homeShowsJustWhatTheGroupMayUse() throws Exception
	{
		configure("Z01", "R01");
		Activity home = login("collector", "pass2");
		int[] allowed = { R.id.invoiceSummary, R.id.receiptSummary };
		int[] denied = { R.id.paperReceive, R.id.invoice, R.id.customer, R.id.distributionList, R.id.blockDistributionList,
				R.id.paperStop, R.id.paperStopSummary, R.id.settings, R.id.upload };

		// collector sees only the two summaries; every other button, upload included, is hidden.
		for (int id : allowed)
		{
			assertTrue(shown(home.findViewById(id)));
		}
		for (int id : denied)
		{
			assertFalse(shown(home.findViewById(id)));
		}
	}

	@Test
	public void onlineHomeWithoutNetworkBlocksEveryButton() throws Exception
	{
		configure("Z01", "R01");
		Activity home = login("admin", "admin123");
		// Removing the active network after login makes Home refuse every action.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		click(home, R.id.left_button);
		// Logout is refused with the no-network toast, and Home stays open.
		assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		click(home, R.id.invoice);
		// The invoice button starts no activity.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
