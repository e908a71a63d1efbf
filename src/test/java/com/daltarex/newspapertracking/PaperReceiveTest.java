/*
 * Drives the paper receive screen end to end under Robolectric. Each test logs in, opens the
 * screen from Home, searches a vendor's product groups for a day, and edits a row through its
 * quantity and breakdown fields. It then checks what Add, Clear, Save and Back do. The helpers
 * chain together: open returns the screen, search clicks Search and waits for the list's adapter,
 * clickRow selects a row and lets pending work run, and loaded re-searches a vendor and reads the
 * first row's seven numbers. What one open saves is what a later open in the same test loads.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.answer;
import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.idle;
import static com.daltarex.newspapertracking.AppTestSupport.login;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.pick;
import static com.daltarex.newspapertracking.AppTestSupport.pickDate;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.AppTestSupport.type;
import static com.daltarex.newspapertracking.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.daltarex.newspapertracking.model.ProductGroup;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Paper receive from Home, online: a vendor's product groups for the day are loaded, quantities
 * entered by breakdown and sent to the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaperReceiveTest
{
	@Before
	public void setUp() throws Exception
	{
		// Runs before every test, so each test opens the screen under the same zone and route
		// codes.
		AppTestSupport.configure("Z01", "R01");
	}

	@Test
	public void receiveLoadsVendorProductsAndSavesBreakdown() throws Exception
	{
		Activity receive = open();

		// yesterday's receipt of the vendor picked by the vendor search (5001)
		pickDate(receive.findViewById(R.id.dateSelector), LocalDate.now().minusDays(1));
		// Position 0 of the vendor search fills the code V01, which then has two product groups.
		pick(receive, R.id.vendorCode, 0);
		assertEquals("V01", text(receive, R.id.vendorCode));
		ListView list = search(receive);
		assertEquals(2, list.getCount());

		// a row fills the fields; the breakdown makes up the quantity; Add writes it onto the row
		clickRow(list, 0);
		// Selecting row 0 copies its product code, total quantity and vendor breakdown into the
		// edit fields.
		assertEquals("G01", text(receive, R.id.productCode));
		assertEquals("120", text(receive, R.id.quantity));
		assertEquals("100", text(receive, R.id.Vendor));
		// The quantity is the sum of the six breakdown fields: the saved load later shows
		// 90+15+2+1+1+5 = 114, so the loaded 120 held 100 for vendor and 1 for direct outlet.
		type(receive, R.id.Vendor, "90");
		type(receive, R.id.DirectOutlet, "5");
		assertEquals("114", text(receive, R.id.quantity));
		click(receive, R.id.add);
		// Add empties the fields and writes the new total onto the list row, which brings up the
		// Save button.
		assertEquals("", text(receive, R.id.productCode));
		assertEquals(114, ((ProductGroup) list.getItemAtPosition(0)).getQuantity());
		assertTrue(receive.findViewById(R.id.right_button).isShown());

		// the product search (5002) picks a product; Clear resets the fields
		pick(receive, R.id.productCode, 1);
		assertEquals("G02", text(receive, R.id.productCode));
		type(receive, R.id.Vendor, "4");
		// Clear empties both the product code and the typed breakdown without touching the list.
		click(receive, R.id.clear);
		assertEquals("", text(receive, R.id.productCode));
		assertEquals("", text(receive, R.id.Vendor));

		// Save asks first, then sends and closes
		click(receive, R.id.right_button);
		// The positive answer confirms the save prompt; the screen closes only after sending, so
		// the test waits on isFinishing before reading the toast.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(receive::isFinishing);
		assertEquals(receive.getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast());

		// the same vendor and day now load with what was saved
		receive = open();
		pickDate(receive.findViewById(R.id.dateSelector), LocalDate.now().minusDays(1));
		// The seven numbers are quantity then vendor, subscriber, first samples, management ads,
		// promo ads and direct outlet, as loaded builds them.
		assertEquals("114 90 15 2 1 1 5", loaded(receive, "V01"));
	}

	@Test
	public void vendorWithoutProductsIsAnInvalidVendorCode() throws Exception
	{
		Activity receive = open();

		// V99 has no product groups for the day, which the screen reports as an invalid vendor
		// code.
		type(receive, R.id.vendorCode, "V99");
		click(receive, R.id.search);
		// The search answers later, so the test waits for any toast before comparing its text.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(receive.getString(R.string.invalid_vendor_code), ShadowToast.getTextOfLatestToast());
		// On that error the list's header container stays GONE.
		assertEquals(View.GONE, receive.findViewById(R.id.listview_with_header).getVisibility());
	}

	@Test
	public void backWithUnsavedQuantitiesAsksAndNoLeavesWithoutSaving() throws Exception
	{
		Activity receive = open();

		type(receive, R.id.vendorCode, "V02");
		clickRow(search(receive), 0);
		type(receive, R.id.Vendor, "3");
		click(receive, R.id.add);
		// With an added but unsaved row, Back raises a prompt instead of closing; idle lets the
		// prompt show.
		receive.onBackPressed();
		idle();
		assertFalse(receive.isFinishing());
		// No closes the screen without sending, so reopening V02 loads all zeros.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(receive.isFinishing());
		assertEquals("0 0 0 0 0 0 0", loaded(open(), "V02"));
	}

	@Test
	public void typedQuantityComesBackOnTheRowAndClearingHidesSave() throws Exception
	{
		Activity receive = open();

		type(receive, R.id.vendorCode, "V02");
		ListView list = search(receive);
		clickRow(list, 0);
		click(receive, R.id.quantity);
		// A quantity typed straight into the field replaces the breakdown total, and selecting the
		// row again shows 7.
		type(receive, R.id.quantity, "7");
		click(receive, R.id.add);
		clickRow(list, 0);
		assertEquals("7", text(receive, R.id.quantity));
		click(receive, R.id.add);
		assertTrue(receive.findViewById(R.id.right_button).isShown());

		// Touching the search again offers to clear what was loaded; nothing is left to save then.
		long now = SystemClock.uptimeMillis();
		// A bare ACTION_UP touch on Search, rather than a click, makes the screen offer to clear
		// what was loaded.
		receive.findViewById(R.id.search).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		answer(AlertDialog.BUTTON_POSITIVE);
		// After the positive answer clears the rows, Save hides because nothing is left to send.
		assertFalse(receive.findViewById(R.id.right_button).isShown());
	}

	@Test
	public void saveAnsweredNoStaysAfterAnEarlierBackWasCancelled() throws Exception
	{
		Activity receive = open();

		type(receive, R.id.vendorCode, "V02");
		clickRow(search(receive), 0);
		type(receive, R.id.Vendor, "3");
		click(receive, R.id.add);
		receive.onBackPressed();
		// Cancelling the Back prompt answers neither button.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		click(receive, R.id.right_button);
		// No on the later Save prompt must keep the screen open, unlike No on the Back prompt,
		// which closes it.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(receive.isFinishing());
	}

	/** Logs in and opens paper receive from Home. */
	private static Activity open()
	{
		// Every call logs in again, so the second open in a test gets a fresh Home and screen.
		Activity home = login("driver1", "pass1");

		click(home, R.id.paperReceive);
		// next answers the activity that Home started.
		return next(home);
	}

	/** Searches the vendor's products and answers their list once loaded. */
	private static ListView search(Activity receive)
	{
		// The list is looked up before the click so the wait below can watch its adapter appear.
		ListView list = (ListView) receive.findViewById(R.id.listview);

		click(receive, R.id.search);
		// Products load after Search, so the list counts as loaded once an adapter has been set.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Answers the first product's quantity and breakdown as they load for the vendor. */
	private static String loaded(Activity receive, String vendor)
	{
		type(receive, R.id.vendorCode, vendor);
		// Only the first product row is read.
		ProductGroup row = (ProductGroup) search(receive).getItemAtPosition(0);
		return row.getQuantity() + " " + row.getVendor() + " " + row.getSubscriber() + " " + row.getFirstsmpcps() + " "
				+ row.getManagementads() + " " + row.getPromoads() + " " + row.getDirectoutlet();
	}

	private static void clickRow(ListView list, int position)
	{
		// The row view comes from the adapter rather than from laid-out children, so this works
		// before layout; idle then runs what the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}
}
