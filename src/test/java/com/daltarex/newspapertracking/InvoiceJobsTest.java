/*
 * Exercises the invoice screens reached from Home: writing an invoice, filtering and listing the
 * summary, and viewing, editing, deleting and printing invoices. Most flows run once online
 * against the web service and once after switching to offline mode, where the same helpers read
 * downloaded data instead. Every test starts from home(), which stores settings with
 * outstanding-invoice printing turned on and a paired printer, so printed() can be checked for
 * invoice numbers and totals. Searches and saves finish asynchronously, so screens are polled with
 * waitFor. search, listed, rowOf and tick all work on the summary's ListFragment in content_frame.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.answer;
import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.contextMenu;
import static com.daltarex.newspapertracking.AppTestSupport.goOffline;
import static com.daltarex.newspapertracking.AppTestSupport.idle;
import static com.daltarex.newspapertracking.AppTestSupport.menu;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.pick;
import static com.daltarex.newspapertracking.AppTestSupport.pickDate;
import static com.daltarex.newspapertracking.AppTestSupport.printed;
import static com.daltarex.newspapertracking.AppTestSupport.save;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.AppTestSupport.type;
import static com.daltarex.newspapertracking.AppTestSupport.waitFor;
import static com.daltarex.newspapertracking.CustomerJobsTest.fragment;
import static com.daltarex.newspapertracking.CustomerJobsTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.daltarex.newspapertracking.fragment.InvoiceFragment;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.model.Invoice;
import com.daltarex.newspapertracking.model.Product;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Invoices written, edited, listed, viewed, printed and deleted from the app's own screens,
 * online against the web service stand-in and offline on downloaded data.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceJobsTest
{
	@Test
	public void newInvoiceOnline() throws Exception
	{
		Activity invoice = openInvoice(home());

		pickDate(invoice.findViewById(R.id.dateSelector), LocalDate.of(2024, 1, 1));
		type(invoice, R.id.customerCode, "S2001");
		click(invoice, R.id.search);
		// Search loads the products asynchronously; waiting for the adapter keeps the row reads
		// below from seeing an empty list.
		waitFor(() -> ((ListView) invoice.findViewById(R.id.listview)).getAdapter() != null);
		// A Monday: the customer's price code PC1 and its Monday copies.
		ListView list = (ListView) invoice.findViewById(R.id.listview);
		Product her = (Product) list.getAdapter().getItem(0);
		assertEquals("HER 10 0.85", her.getCode() + " " + her.getQuantity() + " " + her.getPrice());
		// Clicking the row copies its listed quantity of 10 into the entry field, where 12 then
		// replaces it.
		list.performItemClick(null, 0, 0);
		assertEquals("10", text(invoice, R.id.quantity));
		type(invoice, R.id.quantity, "12");
		click(invoice, R.id.add);
		invoice.findViewById(R.id.productCode).requestFocus();
		type(invoice, R.id.productCode, "tvg");
		// Moving focus off the product code field is what fills in the name and price, so the
		// quantity field is focused before the check; the typed "tvg" comes back as TVG.
		invoice.findViewById(R.id.quantity).requestFocus();
		assertEquals("TVG TV Guide 2.0", text(invoice, R.id.productCode) + " " + text(invoice, R.id.productName) + " " + text(invoice, R.id.price));
		type(invoice, R.id.quantity, "2");
		click(invoice, R.id.add);
		type(invoice, R.id.productCode, "BIZ");
		// Clear empties the half-entered BIZ line without adding it, so BIZ never reaches the
		// totals.
		click(invoice, R.id.clear);
		assertEquals("", text(invoice, R.id.productCode));
		// The totals come to 19 copies and 17.70 only with a further 5 copies at 0.70 from the
		// fetched list: 12×0.85 + 2×2.00 + 5×0.70 = 17.70. The 10% commission is 1.77, leaving a
		// net of 15.93.
		click(invoice, R.id.right_tab);
		assertEquals("19 17.70 1.77 15.93", text(invoice, R.id.totalQuantity) + " " + text(invoice, R.id.subTotal) + " "
				+ text(invoice, R.id.commission) + " " + text(invoice, R.id.netTotal));

		click(invoice, R.id.right_button);
		save(true, false);
		// INV000009 is the number this save is given. INV000006 appears because home() turned on
		// the outstanding list for printouts.
		String printed = printed();
		// The saved invoice, read back from the service, with the customer's outstanding list.
		assertTrue(printed, printed.contains(" INV000009\r\n") && printed.contains(" TVG\r\n") && printed.contains(" 15.93\r\n")
				&& printed.contains(" INV000006\r\n"));
	}

	@Test
	public void invoiceSummaryOnline() throws Exception
	{
		summary(home());
	}

	@Test
	public void editInvoiceOnline() throws Exception
	{
		edit(home());
	}

	@Test
	public void deleteInvoiceOnline() throws Exception
	{
		Activity summary = openSummary(home());
		// The invoice must be listed by a search before its context menu can be opened.
		ListView list = search(summary);

		contextMenu(list, rowOf(list, "INV000007"), "Delete Invoice");
		answer(DialogInterface.BUTTON_POSITIVE);
		// rowOf returns -1 when no row matches, so the wait ends once the refreshed list no longer
		// holds the invoice. The fresh search after it shows the invoice is gone from the source,
		// not just from the shown list.
		waitFor(() -> rowOf(list, "INV000007") == -1);
		assertEquals(-1, rowOf(search(summary), "INV000007"));
	}

	@Test
	public void newInvoiceOffline() throws Exception
	{
		Activity invoice = openInvoice(goOffline(home()));

		pickDate(invoice.findViewById(R.id.dateSelector), LocalDate.of(2024, 1, 1));
		// Offline, the customer code is picked from the downloaded list rather than typed; its
		// entry 0 is S2001.
		pick(invoice, R.id.customerCode, 0);
		assertEquals("S2001", text(invoice, R.id.customerCode));
		click(invoice, R.id.search);
		// No wait is used here: offline, the products are already listed once the search click
		// returns.
		ListView list = (ListView) invoice.findViewById(R.id.listview);
		Product her = (Product) list.getAdapter().getItem(0);
		assertEquals("HER 10 0.85", her.getCode() + " " + her.getQuantity() + " " + her.getPrice());
		click(invoice, R.id.right_button);
		save(true, false);
		// Numbered from the device's running number; the outstanding list is read from the device.
		String printed = printed();
		assertTrue(printed, printed.contains(" M01-000001\r\n") && printed.contains(" INV000006\r\n"));
	}

	@Test
	public void invoiceSummaryOffline() throws Exception
	{
		summary(goOffline(home()));
	}

	@Test
	public void editInvoiceOffline() throws Exception
	{
		edit(goOffline(home()));
	}

	/** Filters by zone, group and each picker, lists, views and prints the one invoice left. */
	private static void summary(Activity home) throws Exception
	{
		Activity summary = openSummary(home);

		((Spinner) summary.findViewById(R.id.zone)).setSelection(1);
		// Zone index 1 and the shop filter narrow the pickers, whose first entries then fill in
		// the block, unit, address and customer fields.
		click(summary, R.id.shop);
		pick(summary, R.id.block, 0);
		pick(summary, R.id.unit, 0);
		pick(summary, R.id.address, 0);
		pick(summary, R.id.customerCode, 0);
		assertEquals("101 #01-01 101 Harbour Avenue S2001", text(summary, R.id.block) + " " + text(summary, R.id.unit) + " "
				+ text(summary, R.id.address) + " " + text(summary, R.id.customerCode));
		// With every filter set, only INV000006 is left.
		ListView list = search(summary);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("INV000006", ((Invoice) list.getAdapter().getItem(0)).getNumber());

		list.performItemClick(null, 0, 0);
		Activity detail = next(summary);
		// The commission shown is the customer's 10% of the 12.00 subtotal.
		assertEquals("Harbour Minimart 1.20 10.80", text(detail, R.id.customerName) + " " + text(detail, R.id.commission) + " "
				+ text(detail, R.id.balanceAmount));

		// right_button prints the ticked rows; the printout must hold the ticked invoice and its
		// 10.80 balance.
		tick(list, 0);
		click(summary, R.id.right_button);
		String printed = printed();
		assertTrue(printed, printed.contains(" INV000006\r\n") && printed.contains(" 10.80\r\n"));
	}

	/** Edits INV000006 from its context menu (HER down to 8) and reads the refreshed summary. */
	private static void edit(Activity home)
	{
		Activity summary = openSummary(home);
		ListView list = search(summary);

		// Edit Invoice starts the edit screen; its intent is kept so the result can be handed back
		// below.
		contextMenu(list, rowOf(list, "INV000006"), "Edit Invoice");
		// Peeking leaves the intent in place, so next can still open the edit screen while the
		// same intent is kept for receiveResult.
		Intent started = shadowOf(summary).peekNextStartedActivity();
		Activity edit = next(summary);
		waitFor(() -> ((ListView) edit.findViewById(R.id.listview)).getAdapter() != null);
		((ListView) edit.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		// Row 0 is HER. Setting it to 8 and adding replaces the old line, which the 9.27 net
		// checked below bears out.
		type(edit, R.id.quantity, "8");
		click(edit, R.id.add);
		click(edit, R.id.right_button);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The save is confirmed, then the test waits for the edit screen to finish itself.
		waitFor(edit::isFinishing);
		// Robolectric does not pass a finished activity's result back on its own, so the edit
		// screen's result code and intent are handed to the summary, which then reloads its list.
		shadowOf(summary).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
		// listed waits for the reloaded adapter. The 10% commission on 10.30 is 1.03, which gives
		// the 9.27 net.
		list = listed(summary);
		// HER 8 x 0.85 + COU 5 x 0.70 = 10.30, less 10% commission.
		assertEquals(9.27, ((Invoice) list.getAdapter().getItem(rowOf(list, "INV000006"))).getNetTotal(), 0.001);
	}

	@Test
	@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.Spec.class })
	public void customerInfoInvoiceTabOnline() throws Exception
	{
		assertInvoiceTab(home());
	}

	@Test
	@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.Spec.class })
	public void customerInfoInvoiceTabOffline() throws Exception
	{
		assertInvoiceTab(goOffline(home()));
	}

	/** Opens C1002's info from the customer list and checks its invoice tab. */
	private static void assertInvoiceTab(Activity home)
	{
		click(home, R.id.customer);
		Activity customers = next(home);
		// The customer list is searched with its default filters and is used only once it is
		// visible.
		click(customers, R.id.search);
		ListView rows = listed(customers);
		waitFor(() -> rows.getVisibility() == View.VISIBLE);
		// position finds C1002's row by its customer code.
		contextMenu(rows, position(rows, "C1002"), "Customer Info");
		FragmentActivity info = (FragmentActivity) next(customers);

		((TabHost) info.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(2).performClick();
		// Tab index 2 is the invoice tab; idle lets the tab's fragment be created before it is
		// looked up.
		idle();
		ListView shown = (ListView) fragment(info, InvoiceFragment.class).getView().findViewById(R.id.listview);
		waitFor(() -> shown.getAdapter() != null);
		// C1002 has a single invoice: 20.0 paid of its 48.6 net, leaving a balance of 28.6.
		assertEquals(1, shown.getAdapter().getCount());
		Invoice invoice = (Invoice) shown.getAdapter().getItem(0);
		assertEquals("INV000003 48.6 20.0 28.6", invoice.getNumber() + " " + invoice.getNetTotal() + " " + invoice.getPaidAmount() + " "
				+ invoice.getBalanceAmount());
	}

	@Test
	public void fetchRefusesCodesOutsideTheRetailListAndKeepsOnlyOrderedPapersWhereAsked() throws Exception
	{
		Activity invoice = openInvoice(home());

		pickDate(invoice.findViewById(R.id.dateSelector), LocalDate.of(2024, 1, 1));
		type(invoice, R.id.customerCode, "C1001");
		click(invoice, R.id.search);
		// C1001 is refused with the invalid-code toast and the product list stays hidden, because
		// the search accepts only codes in the retail list.
		assertEquals(invoice.getString(R.string.invalid_customer_code), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, invoice.findViewById(R.id.listview_with_header).getVisibility());
		type(invoice, R.id.customerCode, "S2002");
		click(invoice, R.id.search);
		waitFor(() -> ((ListView) invoice.findViewById(R.id.listview)).getAdapter() != null);
		ListView list = (ListView) invoice.findViewById(R.id.listview);
		// On the Monday, S2002 lists two papers, the second with 6 copies.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(6, ((Product) list.getAdapter().getItem(1)).getQuantity());
	}

	@Test
	public void editAndDeleteAreOfferedForUnpaidRetailInvoicesOnlyAndDeleteOnlyOnline() throws Exception
	{
		Activity home = home();
		ListView list = search(openSummary(home));

		// An unpaid retail invoice, viewed online, offers all six entries.
		assertEquals(List.of("Cash Collection", "Paper Return", "Edit Invoice", "Delete Invoice", "Paper Setting", "Paper Stop"),
				menu(list, rowOf(list, "INV000006")));
		// INV000003, with 20.0 already paid, gets no Paper Return, Edit or Delete.
		assertEquals(List.of("Cash Collection", "Paper Setting", "Paper Stop"), menu(list, rowOf(list, "INV000003")));
		// Offline, the same unpaid invoice keeps Edit but loses Delete and both paper entries.
		list = search(openSummary(goOffline(home)));
		assertEquals(List.of("Cash Collection", "Paper Return", "Edit Invoice"), menu(list, rowOf(list, "INV000006")));
	}

	@Test
	public void offlinePrintTakesPricedLinesForRetailInvoicesAndSummedLinesOtherwise() throws Exception
	{
		Activity summary = openSummary(goOffline(home()));
		// A separate DBHelper writes straight into the downloaded tables that the offline summary
		// reads.
		DBHelper downloaded = new DBHelper(RuntimeEnvironment.getApplication());

		// A second line of a paper already on the invoice, as a download can bring.
		downloaded.addInvoiceDetail("INV000006", "HER", "0", "2", "0", "2", "0.85", "1.70");
		// The same duplicate HER line is added to INV000002, whose household printout is expected
		// to fold the two lines into one.
		downloaded.addInvoiceDetail("INV000002", "HER", "0", "2", "0", "2", "1.00", "2.00");
		ListView list = search(summary);
		tick(list, rowOf(list, "INV000006"));
		click(summary, R.id.right_button);
		// Only the first copy is compared, because every copy repeats the same lines.
		String retail = firstLabel(printed());
		AppTestSupport.pairPrinter();
		tick(list, rowOf(list, "INV000002"));
		click(summary, R.id.right_button);
		String household = firstLabel(printed());

		// The retail printout shows each stored line with its price, so HER and 0.85 each appear
		// twice; the household printout names the paper once.
		assertEquals(2, count(retail, " HER\r\n"));
		assertEquals(2, count(retail, " 0.85\r\n"));
		assertEquals(1, count(household, " Daily Herald\r\n"));
	}

	@Test
	public void saveAfterAPrintWhoseHeaderFailedPrintsAgain() throws Exception
	{
		Activity invoice = openInvoice(home());

		// The office left S2001's number of copies blank: the saved invoice's header cannot be read.
		AppTestSupport.office("UPDATE customer SET print_copies = NULL WHERE customer_code = 'S2001'");
		fetch(invoice, "S2001");
		click(invoice, R.id.right_button);
		save(true, false);
		// Restoring the copies before the second right_button click is what lets that save print
		// the invoice.
		AppTestSupport.office("UPDATE customer SET print_copies = 2 WHERE customer_code = 'S2001'");
		click(invoice, R.id.right_button);
		save(true, false);
		assertTrue(printed().contains(" INV000006\r\n"));
	}

	@Test
	public void printBoxShownTickedPrintsAfterAnUntickedDialogWasDismissed() throws Exception
	{
		Activity home = home();
		// Print-by-default is stored before the invoice screen opens, so its save dialog starts
		// with the print box ticked.
		AppTestSupport.printByDefault();
		Activity invoice = openInvoice(home);

		fetch(invoice, "S2001");
		click(invoice, R.id.right_button);
		// The first dialog's box is unticked and the dialog dismissed. The next dialog must show
		// the box ticked again, so a plain positive answer prints.
		AppTestSupport.untickAndDismiss();
		click(invoice, R.id.right_button);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(printed().contains(" INV000006\r\n"));
	}

	@Test
	public void summaryPrintsAgainAfterAPrintWhoseHeaderFailed() throws Exception
	{
		Activity summary = openSummary(home());
		ListView list = search(summary);

		// The first print fails on the blank copies; clicking right_button again with the row
		// still ticked must then print.
		AppTestSupport.office("UPDATE customer SET print_copies = NULL WHERE customer_code = 'S2001'");
		tick(list, rowOf(list, "INV000006"));
		click(summary, R.id.right_button);
		AppTestSupport.office("UPDATE customer SET print_copies = 2 WHERE customer_code = 'S2001'");
		click(summary, R.id.right_button);
		assertTrue(printed().contains(" INV000006\r\n"));
	}

	@Test
	public void summaryMadeAgainFromSavedStateLoadsItsZones() throws Exception
	{
		home();
		// The summary is built directly rather than from Home; home() only provides the login and
		// the stored settings.
		ActivityController<InvoiceSummaryActivity> controller = Robolectric.buildActivity(InvoiceSummaryActivity.class).setup();
		idle();

		// recreate destroys the activity and builds it again from its saved state, the same path a
		// configuration change takes.
		InvoiceSummaryActivity summary = controller.recreate().get();
		idle();
		assertEquals(View.VISIBLE, summary.findViewById(R.id.content_view).getVisibility());
		// Four entries in the zone spinner show that the zones were loaded again on the new
		// screen.
		assertEquals(4, ((Spinner) summary.findViewById(R.id.zone)).getCount());
		// Search works on the screen made again.
		assertTrue(search(summary).getAdapter().getCount() > 0);
	}

	/** Fetches the customer's papers for 1 January 2024 (a Monday) and returns once they are listed. */
	private static void fetch(Activity invoice, String customer)
	{
		pickDate(invoice.findViewById(R.id.dateSelector), LocalDate.of(2024, 1, 1));
		type(invoice, R.id.customerCode, customer);
		click(invoice, R.id.search);
		waitFor(() -> ((ListView) invoice.findViewById(R.id.listview)).getAdapter() != null);
	}

	/** One copy of what was printed: the customer's copies are printed one after another. */
	private static String firstLabel(String printed)
	{
		// Cuts at the first "PRINT". A printout without it makes indexOf return -1, and substring
		// then throws.
		return printed.substring(0, printed.indexOf("PRINT"));
	}

	private static int count(String text, String part)
	{
		// Pattern.quote makes the part literal, and limit -1 keeps trailing empty pieces, so
		// pieces minus one counts every occurrence. For example, "a X b X" split on "X" gives
		// three pieces, a count of 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	private static Activity openSummary(Activity home)
	{
		click(home, R.id.invoiceSummary);
		Activity summary = next(home);
		// Waiting for content_view keeps callers from touching the filters before the screen
		// reveals them.
		waitFor(() -> summary.findViewById(R.id.content_view).getVisibility() == View.VISIBLE);
		return summary;
	}

	/** Searches with the filters as they are and returns the list once it is loaded. */
	private static ListView search(Activity summary)
	{
		click(summary, R.id.search);
		return listed(summary);
	}

	private static ListView listed(Activity summary)
	{
		FragmentManager fragments = ((FragmentActivity) summary).getSupportFragmentManager();

		// The fragment is looked up again after the wait instead of being held from before it.
		waitFor(() -> ((ListFragment) fragments.findFragmentById(R.id.content_frame)).getListAdapter() != null);
		return ((ListFragment) fragments.findFragmentById(R.id.content_frame)).getListView();
	}

	private static int rowOf(ListView list, String invoiceNo)
	{
		// Linear search by invoice number. It returns -1 when the number is absent, which the
		// delete test's wait relies on.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (((Invoice) list.getAdapter().getItem(i)).getNumber().equals(invoiceNo))
			{
				return i;
			}
		}
		return -1;
	}

	/** Ticks the row's check box (the adapter renumbers it with the row's position). */
	private static void tick(ListView list, int row)
	{
		// getView with no view to reuse builds a fresh row. Every CheckBox among its direct
		// children is then clicked, and the adapter ties that box to the row's position.
		ViewGroup view = (ViewGroup) list.getAdapter().getView(row, null, list);

		for (int i = 0; i < view.getChildCount(); i++)
		{
			if (view.getChildAt(i) instanceof CheckBox)
			{
				view.getChildAt(i).performClick();
			}
		}
	}

	/** Stores the settings and the master settings as the settings screen does, pairs the printer and logs in. */
	private static Activity home() throws Exception
	{
		SettingsManager settings = AppTestSupport.configure("", "R01");

		// Outstanding lists are printed for both customer groups, RS and HH, so printouts also
		// carry unpaid invoices such as INV000006.
		settings.setPrintOutstandingForRS(1);
		settings.setPrintOutstandingForHH(1);
		// Pairing here lets every print in these tests reach printed().
		AppTestSupport.pairPrinter();
		return AppTestSupport.login("admin", "admin123");
	}

	private static Activity openInvoice(Activity home)
	{
		click(home, R.id.invoice);
		return next(home);
	}
}
