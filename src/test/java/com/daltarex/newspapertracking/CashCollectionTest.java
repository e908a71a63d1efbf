/*
 * Robolectric tests that drive the cash collection screen end to end and check its fields, toasts
 * and the exact printer text. Each test logs in, reaches the screen through open(), which goes
 * through the invoice summary's context menu and waits until the invoice list has rows. It then
 * selects invoices with tick() and presses the screen's buttons. setUp configures the zone and
 * route and pairs a printer before every test, so a Save can print and printed() can read the
 * output back. saveInvoice must run before open(), because the list is read only when the screen
 * opens. open and tick are package-level static so other test classes can reuse them.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.contextMenu;
import static com.daltarex.newspapertracking.AppTestSupport.goOffline;
import static com.daltarex.newspapertracking.AppTestSupport.idle;
import static com.daltarex.newspapertracking.AppTestSupport.invoiceSummary;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.pickDate;
import static com.daltarex.newspapertracking.AppTestSupport.save;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.daltarex.newspapertracking.model.Invoice;
import com.daltarex.newspapertracking.util.SoapAccessTask;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Cash collection, opened from the invoice summary's context menu: pay modes, the customer's
 * outstanding invoices, ticking, Add, Split, the Total tab, Save and the printed receipts.
 * C1001 owes INV000002 (32.00, 15 days old) in the seed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class CashCollectionTest
{
	/**
	 * Runs before each test. It stores zone Z01 and route R01 and pairs a printer; without the
	 * printer, the receipt checks on printed() would have nothing to read.
	 */
	@Before
	public void setUp() throws Exception
	{
		AppTestSupport.configure("Z01", "R01");
		AppTestSupport.pairPrinter();
	}

	@Test
	public void tickAndSavePrintsTheReceiptOnline() throws Exception
	{
		// login returns the Home screen; open goes from there to the invoice summary of C1001 and
		// then to cash collection.
		Activity cash = open(AppTestSupport.login("admin", "admin123"), "C1001");

		// The pay mode spinner must list exactly these three modes, in this order, at positions 0
		// to 2.
		Spinner modes = (Spinner) cash.findViewById(R.id.paymentMode);
		assertEquals(Arrays.asList("CASH", "CHEQUE", "NETS"), Arrays.asList(modes.getItemAtPosition(0), modes.getItemAtPosition(1),
				modes.getItemAtPosition(2)));
		// Row 0 is INV000002, because the list puts the oldest invoice first.
		tick(cash, 0);
		click(cash, R.id.right_button);
		// Save is called here with false as its second argument and with true in the summary test;
		// only the summary test expects the summary layout.
		save(true, false);
		assertTrue(ShadowToast.showedToast("Saved successfully"));
		String printed = AppTestSupport.printed();
		// The printer text is compared verbatim, with its CRLF separators, so any change to the
		// receipt layout breaks these checks. The receipt number must be followed directly by the
		// receipt date line.
		assertTrue(printed, printed.contains("T 5 0 180 240 RC000004\r\nT 5 0 10 280 Receipt Date"));
		// The paid amount is the whole 32.00 of INV000002.
		assertTrue(printed, printed.contains("Paid Amount\r\nT 5 0 310 720  : \r\nT 5 0 470 720 32.00"));
		// The service lowered the invoice's balance to nothing, so no balance line is printed.
		assertFalse(printed, printed.contains("Balance Amount"));
		// A successful save closes the screen.
		assertTrue(cash.isFinishing());
	}

	@Test
	public void listsOldestFirstAndTheDateSearchNarrowsThem() throws Exception
	{
		// The second invoice is saved before the screen opens, so the list read on opening
		// includes it.
		saveInvoice("C1001", 5);
		Activity cash = open(AppTestSupport.login("admin", "admin123"), "C1001");

		// The 15-day-old INV000002 comes before the 5-day-old invoice that saveInvoice just added.
		assertEquals(Arrays.asList("INV000002", "INV000009"), numbers(cash));
		// A from date ten days back excludes the invoice that is 15 days old and keeps the one
		// that is 5 days old.
		pickDate(cash.findViewById(R.id.fromDate), LocalDate.now().minusDays(10));
		click(cash, R.id.search);
		assertEquals(Arrays.asList("INV000009"), numbers(cash));
	}

	@Test
	public void addSplitAndTotalTabSpreadTheAmounts() throws Exception
	{
		saveInvoice("C1001", 5);
		Activity cash = open(AppTestSupport.login("admin", "admin123"), "C1001");
		ListView list = (ListView) cash.findViewById(R.id.listview);

		// Both invoices are ticked before Split, so the net amount of 40 is spread over the two of
		// them.
		tick(cash, 0);
		tick(cash, 1);
		((EditText) cash.findViewById(R.id.netAmount)).setText("40");
		click(cash, R.id.split);
		click(cash, R.id.right_tab);
		assertEquals("40.00", text(cash, R.id.totalAmount));
		assertEquals("4.00", text(cash, R.id.outstandingAmount));

		click(cash, R.id.left_tab);
		// Selecting row 1 makes the newer invoice the target of the amount and credit that Add
		// applies.
		list.performItemClick(list.getChildAt(1), 1, 1);
		((EditText) cash.findViewById(R.id.amount)).setText("15");
		((EditText) cash.findViewById(R.id.credit)).setText("2");
		click(cash, R.id.add);
		assertEquals("5.00", text(cash, R.id.returnAmount));
		click(cash, R.id.right_tab);
		// After the Add, the total equals INV000002's 32.00 plus the 10 of the new invoice.
		assertEquals("42.00", text(cash, R.id.totalAmount));
		assertEquals("0.00", text(cash, R.id.outstandingAmount));
	}

	@Test
	public void saveCanPrintTheReceiptsAsASummary() throws Exception
	{
		Activity cash = open(AppTestSupport.login("admin", "admin123"), "C1001");

		tick(cash, 0);
		click(cash, R.id.right_button);
		save(true, true);
		String printed = AppTestSupport.printed();
		assertTrue(printed, printed.contains("T 5 0 10 400 RC000004\r\nT 5 0 140 400 INV000002\r\n"));
		// Title, company and customer come once, followed by the receipt date.
		assertEquals(printed, 1, printed.split("RECEIPT", -1).length - 1);
		assertTrue(printed, printed.contains("180 120 C1001\r\nT 5 0 10 160 Cust Name"));
	}

	@Test
	public void collectsOfflineOnTheDownloadedData() throws Exception
	{
		Activity cash = open(goOffline(AppTestSupport.login("admin", "admin123")), "C1001");

		assertEquals("CASH", ((Spinner) cash.findViewById(R.id.paymentMode)).getSelectedItem());
		tick(cash, 0);
		click(cash, R.id.right_button);
		save(true, false);
		String printed = AppTestSupport.printed();
		assertTrue(printed, printed.contains("Invoice No\r\nT 5 0 150 320  : \r\nT 5 0 180 320 INV000002"));
		assertTrue(printed, printed.contains("Total Paid\r\nT 5 0 310 840  : \r\nT 5 0 470 840 32.00"));
	}

	@Test
	public void addAndSplitRefuseWhatTheCodeRefuses() throws Exception
	{
		Activity cash = open(AppTestSupport.login("admin", "admin123"), "C1001");

		((EditText) cash.findViewById(R.id.amount)).setText("10");
		// No invoice has been selected yet, so Add is refused even though an amount is filled in.
		click(cash, R.id.add);
		assertEquals("Please select an invoice", ShadowToast.getTextOfLatestToast());

		tick(cash, 0);
		ListView list = (ListView) cash.findViewById(R.id.listview);
		// Row 0 is both ticked and selected, so the credit below is checked against INV000002's
		// balance of 32.
		list.performItemClick(list.getChildAt(0), 0, 0);
		((EditText) cash.findViewById(R.id.credit)).setText("33");
		click(cash, R.id.add);
		// A credit of 33 is more than the balance of 32, so Add is refused.
		assertEquals("Credit amount cannot be more than the balance", ShadowToast.getTextOfLatestToast());

		((EditText) cash.findViewById(R.id.netAmount)).setText(".");
		click(cash, R.id.split);
		assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(cash, R.id.netAmount));
	}

	@Test
	public void printBoxShownTickedPrintsAfterAnUntickedDialogWasDismissed() throws Exception
	{
		// The print box starts ticked. The first dialog is unticked and dismissed; the second Save
		// must show the box ticked again, and confirming it prints.
		AppTestSupport.printByDefault();
		Activity cash = open(AppTestSupport.login("admin", "admin123"), "C1001");

		tick(cash, 0);
		click(cash, R.id.right_button);
		AppTestSupport.untickAndDismiss();
		click(cash, R.id.right_button);
		AppTestSupport.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppTestSupport.printed().contains(" RC000004\r\n"));
	}

	@Test
	public void backWhileThePayModesCannotLoadLeaves() throws Exception
	{
		Activity summary = invoiceSummary(AppTestSupport.login("admin", "admin123"), "C1001");

		// The service is broken before the context menu, so the cash screen's pay mode load fails
		// and shows Retry. Back must still close the screen in that state.
		AppTestSupport.breakService();
		contextMenu((ListView) summary.findViewById(android.R.id.list), 0, "Cash Collection");
		Activity cash = next(summary);
		assertTrue(cash.findViewById(R.id.retry).isShown());
		cash.onBackPressed();
		assertTrue(cash.isFinishing());
	}

	/** Opens cash collection for the customer's first invoice from Home's invoice summary. */
	static Activity open(Activity home, String customer)
	{
		// The summary's first row is used whatever the customer, so tests rely on the seed giving
		// that customer at least one invoice.
		Activity summary = invoiceSummary(home, customer);
		contextMenu((ListView) summary.findViewById(android.R.id.list), 0, "Cash Collection");
		Activity cash = next(summary);
		// The invoice list fills asynchronously; returning before it has children would make
		// tick() find no rows.
		waitFor(() -> ((ListView) cash.findViewById(R.id.listview)).getChildCount() > 0);
		return cash;
	}

	/** Saves an invoice of 10 Daily Herald through the service, dated some days back. */
	private static void saveInvoice(String customer, int daysAgo)
	{
		// The date is counted back from the device's current day, so the invoice's age relative to
		// the seeded one stays fixed.
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, -daysAgo);
		// The header begins with '^' and separates its fields with '^'. The date is day/month/year
		// without zero padding, and one is added to the month because Calendar months start at 0.
		new SoapAccessTask(RuntimeEnvironment.getApplication(), "fncSaveInvoice", Arrays.asList(
				BaseActivity.newPropertyInfo("sHeader", "^" + date.get(Calendar.DATE) + "/" + (date.get(Calendar.MONTH) + 1) + "/"
						+ date.get(Calendar.YEAR) + "^" + customer + "^10^R01^admin^test"),
				BaseActivity.newPropertyInfo("sDetail", "HER^10^1.00")), new SoapAccessTask.CallbackInterface()
				{
					public void onSuccess(JSONArray result)
					{
					}

					public void onFailure(SoapAccessTask.ErrorType error)
					{
						// A failed save throws, so the calling test fails at once instead of
						// asserting on a list that lacks the invoice.
						throw new AssertionError(error);
					}
				}).execute();
		// Runs the queued task to completion, so the invoice exists before the caller continues.
		idle();
	}

	/**
	 * Clicks the checkbox that is the first child of the row's view. The position is a child index
	 * among the laid-out rows, so it equals the adapter position only while the list is not
	 * scrolled.
	 */
	static void tick(Activity cash, int position)
	{
		((CheckBox) ((ViewGroup) ((ListView) cash.findViewById(R.id.listview)).getChildAt(position)).getChildAt(0)).performClick();
		idle();
	}

	private static List<String> numbers(Activity cash)
	{
		ListView list = (ListView) cash.findViewById(R.id.listview);
		// Collects invoice numbers through the adapter rather than the child views, so rows that
		// are off screen are included too.
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
		{
			numbers.add(((Invoice) list.getItemAtPosition(i)).getNumber());
		}
		return numbers;
	}
}
