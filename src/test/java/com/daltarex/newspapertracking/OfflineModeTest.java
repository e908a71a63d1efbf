/*
 * Runs the offline round trip from Home against the web service. goOffline downloads the service's
 * tables into DBHelper's local database. Work is then written there the way the offline screens
 * write it, and either the upload button or the switch back online sends it. Results are read from
 * both sides: call queries the service directly over SOAP, and a fresh DBHelper shows what is left
 * on the device. The device id set in setUp is the same one the saved invoice header carries, and
 * network(false) removes connectivity to test the refusals.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.answer;
import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.configure;
import static com.daltarex.newspapertracking.AppTestSupport.confirmAndWait;
import static com.daltarex.newspapertracking.AppTestSupport.login;
import static com.daltarex.newspapertracking.AppTestSupport.shown;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStandIn;

/**
 * Offline mode from Home: the switch downloads the service's data into the local tables, the
 * upload button sends what was written offline, and the switch back online uploads and clears.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest
{
	/**
	 * The test application, filled in by setUp before each test.
	 */
	private Context app;

	/**
	 * Settings returned by configure, read afterwards for the offline flag and the service URL.
	 */
	private SettingsManager settings;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// The ANDROID_ID is set to "device-1", the same value written into the offline invoice
		// header below.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		settings = configure("Z01", "R01");
	}

	@Test
	public void switchToOfflineDownloadsAndLogsInLocally() throws Exception
	{
		Activity home = goOffline();

		assertTrue(settings.isDeviceOffline());
		// Offline, the mode switch offers to go back online, upload is shown and paper receive is
		// hidden.
		assertEquals(app.getString(R.string.switch_to_online), text(home, R.id.switch_mode));
		assertTrue(shown(home.findViewById(R.id.upload)));
		assertFalse(shown(home.findViewById(R.id.paperReceive)));
		assertTrue(shown(home.findViewById(R.id.invoice)));

		// With the network gone, login can only use the downloaded users: a wrong password fails
		// and driver1's own password works.
		network(false);
		assertNull(login("driver1", "wrong"));
		Activity driverHome = login("driver1", "pass1");
		assertEquals(HomeActivity.class, driverHome.getClass());
		assertFalse(shown(driverHome.findViewById(R.id.settings)));
		assertTrue(shown(driverHome.findViewById(R.id.customer)));
	}

	@Test
	public void offlineScreensReadTheDownloadedData() throws Exception
	{
		goOffline();
		DBHelper db = new DBHelper(app);

		// Each count matches the service's seeded rows for that table.
		assertEquals(3, new JSONArray(db.getDataFromTable("zone")).length());
		assertEquals(3, new JSONArray(db.getDataFromTable("route")).length());
		assertEquals(3, new JSONArray(db.getDataFromTable("vendor")).length());
		assertEquals(3, new JSONArray(db.getDataFromTable("drop_point")).length());
		assertEquals(2, new JSONArray(db.getDataFromTable("driver")).length());
		assertEquals(4, new JSONArray(db.getCustomers("Z01", "", "", "", "", "", "", "")).length());
		JSONObject herald = new JSONArray(db.getProductsForCustomer("S2001")).getJSONObject(0);
		assertEquals("HER", herald.getString("ProductCode"));
		assertEquals(0.85, herald.getDouble("MondayPrice"), 0.001);
		assertEquals(6, new JSONArray(db.getOutstandingInvoices("", "", "", "", "", "", "", "", "")).length());
		JSONObject line = new JSONArray(db.getInvoiceDetail("INV000003")).getJSONObject(0);
		assertEquals("HER", line.getString("ProductCode"));
		assertEquals(30, line.getInt("Qty"));
		assertEquals(2, new JSONArray(db.getPaperSettingByCustomerCode("C1001")).length());
		assertEquals("HER", new JSONArray(db.getPaperTempStop("C1001", "", "")).getJSONObject(0).getString("ProductCode"));
		assertEquals("CASH", new JSONArray(db.getPayMode()).getJSONObject(0).getString("Paymode"));
		// Before any offline work, the running numbers start at M01-000001 and MR01-1.
		assertEquals("M01-000001", db.getNextInvoiceNumber(true));
		assertEquals("MR01-1", db.getNextReceiptNumber(true));
		db.close();
	}

	@Test
	public void uploadSendsOfflineWorkAndDownloadsAgain() throws Exception
	{
		Activity home = goOffline();
		DBHelper db = new DBHelper(app);
		// Header fields are '^'-separated after a leading '^'. Lines are '!'-separated, each as
		// code^qty^price: 10×0.85 + 5×0.70 = 12.00, the subtotal given. The Result field holds the
		// new invoice number.
		String invoiceNo = new JSONArray(db.saveInvoice("^" + Util.getCurrentDate() + "^S2001^12.00^R01^admin^device-1",
				"HER^10^0.85!COU^5^0.70")).getJSONObject(0).getString("Result");
		writeReceipt(db);
		db.close();

		click(home, R.id.upload);
		// confirmAndWait answers the confirmation and returns the Home screen that follows.
		home = confirmAndWait(home);

		// Uploading keeps the device offline.
		assertTrue(settings.isDeviceOffline());
		assertEquals(app.getString(R.string.switch_to_online), text(home, R.id.switch_mode));
		JSONObject header = call("fncGetInvoiceHeaderByInvoiceNo", "sInvoiceNo", invoiceNo).getJSONObject(0);
		// The service holds the 12.00 subtotal less 10% commission, which is 10.80.
		assertEquals(10.80, header.getDouble("InvoiceNetTotal"), 0.001);
		assertEquals(2, call("fncGetInvoiceDetailByInvoiceNoForPrint", "sInvoiceNo", invoiceNo).length());
		assertEquals("MR01-1", call("fncGetReceipt", "CustCode", "C1001").getJSONObject(0).getString("ReceiptNo"));
		// The uploaded receipt paid INV000002 in full, so C1001 has no outstanding invoices left.
		assertEquals(0, call("fncGetOutstandingInvoiceList", "sCustCode", "C1001").length());
		db = new DBHelper(app);
		// After the fresh download nothing is marked modified, and the running numbers continue
		// past the uploaded invoice and receipt.
		assertFalse(db.isDBModified());
		assertEquals("M01-000002", db.getNextInvoiceNumber(true));
		assertEquals("MR01-2", db.getNextReceiptNumber(true));
		// The uploaded invoice comes back in S2001's downloaded outstanding list.
		assertEquals(invoiceNo, new JSONArray(db.getOutstandingInvoices("", "", "", "S2001", "", "", "", "", "")).getJSONObject(0)
				.getString("InvoiceNo"));
		db.close();
	}

	@Test
	public void switchToOnlineUploadsAndClears() throws Exception
	{
		Activity home = goOffline();
		DBHelper db = new DBHelper(app);
		writeReceipt(db);
		db.close();

		// Switching back online with pending work uploads it first and then clears the local data.
		click(home, R.id.switch_mode);
		home = confirmAndWait(home);

		assertOnline(home);
		assertEquals("MR01-1", call("fncGetReceipt", "CustCode", "C1001").getJSONObject(0).getString("ReceiptNo"));
		assertEquals(0, call("fncGetOutstandingInvoiceList", "sCustCode", "C1001").length());
	}

	@Test
	public void nothingChangedSwitchesOnlineWithoutSending() throws Exception
	{
		Activity home = goOffline();

		// Any call would fail without a network; with nothing to send the switch still goes through.
		network(false);
		// The switch still clears the downloaded data, which assertOnline checks.
		click(home, R.id.switch_mode);
		assertOnline(confirmAndWait(home));
	}

	@Test
	public void uploadWithoutNetworkKeepsTheOfflineWork() throws Exception
	{
		Activity home = goOffline();
		DBHelper db = new DBHelper(app);
		writeReceipt(db);

		// The network is removed only after the receipt is written, so the upload stops at the
		// no-network check.
		network(false);
		click(home, R.id.upload);
		answer(AlertDialog.BUTTON_POSITIVE);

		assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		assertTrue(settings.isDeviceOffline());
		// The receipt is still marked as pending on the device.
		assertTrue(db.isDBModified());
		db.close();
	}

	@Test
	public void failedDownloadStaysOnlineWithNoLocalData() throws Exception
	{
		Activity home = login("admin", "admin123");
		// Replacing NTAPI with NONE in the stored URL makes the download call fail.
		settings.save(settings.getWebserviceUrl().replace("NTAPI", "NONE"), false, "Z01", "R01", AppTestSupport.PRINTER, false, "English");

		click(home, R.id.switch_mode);
		answer(AlertDialog.BUTTON_POSITIVE);
		String error = app.getString(R.string.error_downloading_data);
		// The error toast arrives after the asynchronous download, so the test waits for it.
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(home.isFinishing());
		assertFalse(settings.isDeviceOffline());
		DBHelper db = new DBHelper(app);
		// The failed download leaves no partial data on the device.
		assertFalse(db.hasData());
		db.close();
	}

	/** Logs in as admin and switches Home to offline, confirming the download; returns the Home it opens. */
	private Activity goOffline()
	{
		Activity home = AppTestSupport.goOffline(login("admin", "admin123"));

		// The success toast confirms the download ended before any test reads the local tables.
		assertEquals(app.getString(R.string.data_downloaded_successfully), ShadowToast.getTextOfLatestToast());
		return home;
	}

	/** A receipt written offline as the collection screen writes it, paying INV000002 in full. */
	private static void writeReceipt(DBHelper db)
	{
		// The fields are '^'-separated: customer C1001, invoice INV000002, 32.00 and 32.00 with
		// 0.00 left, paid by CASH.
		db.saveReceipt("R01", "admin", "^" + Util.getCurrentDate() + "^C1001^INV000002^32.00^32.00^0.00^CASH");
	}

	private void assertOnline(Activity home)
	{
		assertFalse(settings.isDeviceOffline());
		assertEquals(app.getString(R.string.switch_to_offline), text(home, R.id.switch_mode));
		assertFalse(shown(home.findViewById(R.id.upload)));
		assertTrue(shown(home.findViewById(R.id.paperReceive)));
		DBHelper db = new DBHelper(app);
		assertFalse(db.hasData());
		db.close();
	}

	private void network(boolean up)
	{
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only switching off is done: a null active network makes the app's connectivity check
		// fail.
		if (!up)
		{
			shadowOf(manager).setActiveNetworkInfo(null);
		}
	}

	/** What the web service answers now, as an online screen would read it. */
	private JSONArray call(String function, String... namesAndValues) throws Exception
	{
		SoapObject request = new SoapObject(WebServiceStandIn.NAMESPACE, function);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope();

		// namesAndValues holds name and value pairs; an odd count would make i + 1 run past the
		// end.
		for (int i = 0; i < namesAndValues.length; i += 2)
		{
			request.addProperty(Util.newPropertyInfo(namesAndValues[i], namesAndValues[i + 1]));
		}
		envelope.setOutputSoapObject(request);
		// The SOAP action is the namespace followed by the function name.
		new HttpTransportSE(settings.getWebserviceUrl()).call(WebServiceStandIn.NAMESPACE + function, envelope);
		// The service answers with a JSON array in text form, which is parsed here.
		return new JSONArray(String.valueOf(envelope.getResponse()));
	}
}
