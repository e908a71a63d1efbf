/*
 * Tests the receipt summary opened from Home: the search filters, the paid total, printing ticked
 * receipts, the collection report allowed only for some users, the print preview, and all of these
 * offline. open logs in, sets the from-date relative to today and searches. rows reads receipt and
 * invoice numbers from laid-out children only, so the tall h900dp qualifier gives the list room
 * for every expected row. Printed output is matched as text with CRLF line ends.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.contextMenu;
import static com.daltarex.newspapertracking.AppTestSupport.goOffline;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.pick;
import static com.daltarex.newspapertracking.AppTestSupport.pickDate;
import static com.daltarex.newspapertracking.AppTestSupport.printed;
import static com.daltarex.newspapertracking.AppTestSupport.save;
import static com.daltarex.newspapertracking.AppTestSupport.shown;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.helper.PrintPreview;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The receipt summary, opened from Home: the search, the paid total, printing the ticked receipts,
 * the collection report and the print preview. In the seed driver1 wrote RC000003 (S2003, block
 * 310, INV000008, 10.12, yesterday) and RC000002 (C1002, block 101, INV000003, 20.00, 10 days ago);
 * admin wrote RC000001 (C1001, 46.00, 40 days ago).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ReceiptSummaryTest
{
	@Before
	public void setUp() throws Exception
	{
		AppTestSupport.configure("Z01", "R01");
		AppTestSupport.pairPrinter();
	}

	@Test
	public void searchesByDatesCustomerAndBlock() throws Exception
	{
		Activity summary = open("driver1", "pass1", -15);

		// From 15 days back driver1 sees only the two receipts they wrote, newest first: 10.12 +
		// 20.00 = 30.12.
		assertEquals("RC000003 INV000008 | RC000002 INV000003 | ", rows(summary));
		assertEquals("Total : 30.12", text(summary, R.id.total));
		// driver1 may not print the collection report.
		assertFalse(shown(summary.findViewById(R.id.print_collection)));

		pick(summary, R.id.customerCode, "S2003");
		click(summary, R.id.search);
		// Filtering by customer S2003 leaves RC000003 and its 10.12.
		assertEquals("RC000003 INV000008 | ", rows(summary));
		assertEquals("Total : 10.12", text(summary, R.id.total));

		pick(summary, R.id.block, "101");
		// The customer filter still holds, and RC000003 is in block 310, so block 101 finds
		// nothing and the collection area hides.
		click(summary, R.id.search);
		assertEquals("", rows(summary));
		assertFalse(shown(summary.findViewById(R.id.collection)));
	}

	@Test
	public void printsTheTickedReceipts() throws Exception
	{
		Activity summary = open("driver1", "pass1", -15);
		ListView list = (ListView) summary.findViewById(R.id.listview);

		list.performItemClick(list.getChildAt(0), 0, 0);
		// Item clicks tick both rows; the receipts print RC000002 first, the reverse of the list
		// order.
		list.performItemClick(list.getChildAt(1), 1, 1);
		click(summary, R.id.right_button);
		String printed = printed();
		assertTrue(printed, printed.matches("(?s).*Receipt No\r\n[^\n]*\n[^\n]* RC000002\r\n.*Receipt No\r\n[^\n]*\n[^\n]* RC000003\r\n.*"));
		// Two receipts give exactly two RECEIPT headings, and the closing total is 30.12.
		assertEquals(printed, 2, printed.split("RECEIPT", -1).length - 1);
		assertTrue(printed, printed.matches("(?s).*Total Paid\r\n[^\n]*\n[^\n]* 30.12\r\nPRINT.*"));
	}

	@Test
	public void printsTheCollectionReportForAllowedUsers() throws Exception
	{
		// From 45 days back admin's RC000001 of 46.00, written 40 days ago, is included.
		Activity summary = open("admin", "admin123", -45);

		click(summary, R.id.print_collection);
		String printed = printed();
		assertTrue(printed, printed.contains("AMOUNT COLLECTION"));
		assertTrue(printed, printed.contains("10 280 Block\r\nT 5 0 124 280 Unit No\r\nT 5 0 296 280 Street\r\nT 5 0 453 280 Amount"));
		assertTrue(printed, printed.contains("10 360 101\r\nT 5 0 134 360 #02-11\r\nT 5 0 235 360 101 Harbour A\r\nT 5 0 470 360 46.00"));
		assertTrue(printed, printed.matches("(?s).*Total\r\n[^\n]*\n[^\n]* 46.00\r\nPRINT.*"));
		// The printing thread ends once it has sent the label.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> java.util.Arrays.toString(thread.getStackTrace()).contains("helper.Printer$")));

		// The report follows the dates shown, not those of the last search: none 45 to 41 days ago.
		pickDate(summary.findViewById(R.id.toDate), LocalDate.now().minusDays(41));
		// Moving the to-date to 41 days ago leaves the 45-to-41-day window empty, even without a
		// new search.
		click(summary, R.id.print_collection);
		assertEquals(summary.getString(R.string.error_no_report_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewShowsTheReceipt() throws Exception
	{
		Activity summary = open("driver1", "pass1", -15);

		// Row 1 is RC000002.
		contextMenu((ListView) summary.findViewById(R.id.listview), 1, "Print Preview");
		Activity preview = next(summary);
		assertEquals(PrintPreview.class, preview.getClass());
		// The preview shows net and paid totals as unformatted numbers, 48.6 and 20.0.
		assertEquals("RC000002 INV000003 C1002 Tan Mei Ling 48.6 20.0", text(preview, R.id.receiptno) + " " + text(preview, R.id.invoiceno)
				+ " " + text(preview, R.id.custcode) + " " + text(preview, R.id.custname) + " " + text(preview, R.id.net_total) + " "
				+ text(preview, R.id.paid_total));
		assertEquals(2, ((ListView) preview.findViewById(R.id.preview_list)).getCount());
	}

	@Test
	public void searchesAndPrintsOfflineOnTheDeviceData() throws Exception
	{
		Activity home = goOffline(AppTestSupport.login("admin", "admin123"));
		Activity cash = CashCollectionTest.open(home, "C1001");
		// The first invoice of C1001 is ticked and saved offline, creating a receipt on the
		// device.
		CashCollectionTest.tick(cash, 0);
		click(cash, R.id.right_button);
		save(false, false);
		waitFor(cash::isFinishing);

		click(home, R.id.receiptSummary);
		Activity summary = next(home);
		click(summary, R.id.search);
		// The offline search finds that new receipt for INV000002, and the total shows its 32.00.
		assertTrue(rows(summary), rows(summary).endsWith(" INV000002 | "));
		assertEquals("Total : 32.00", text(summary, R.id.total));

		ListView list = (ListView) summary.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		click(summary, R.id.right_button);
		assertTrue(printed().contains("Invoice No\r\nT 5 0 150 320  : \r\nT 5 0 180 320 INV000002"));

		// Each print ends by turning Bluetooth off; the printer is paired again once it has.
		waitFor(() -> !BluetoothAdapter.getDefaultAdapter().isEnabled());
		AppTestSupport.pairPrinter();
		click(summary, R.id.print_collection);
		String report = printed();
		// Offline, the report line shows the amount as 32 with no decimals, while the online
		// report shows 46.00.
		assertTrue(report, report.contains("T 5 0 10 360 101\r\nT 5 0 134 360 #02-11\r\nT 5 0 235 360 101 Harbour A\r\nT 5 0 470 360 32"));
	}

	/** Logs in, opens the receipt summary from Home and searches from the given day to today. */
	private static Activity open(String user, String password, int fromDays)
	{
		Activity home = AppTestSupport.login(user, password);
		click(home, R.id.receiptSummary);
		Activity summary = next(home);
		// fromDays is added to today, so negative values reach back that many days.
		pickDate(summary.findViewById(R.id.fromDate), LocalDate.now().plusDays(fromDays));
		click(summary, R.id.search);
		return summary;
	}

	/** The receipt and invoice numbers the list's rows show. */
	private static String rows(Activity summary)
	{
		ListView list = (ListView) summary.findViewById(R.id.listview);
		StringBuilder rows = new StringBuilder();
		// getChildCount covers only rows that have been laid out.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.append(((TextView) list.getChildAt(i).findViewById(R.id.receiptNo)).getText()).append(' ')
					.append(((TextView) list.getChildAt(i).findViewById(R.id.invoiceNo)).getText()).append(" | ");
		}
		return rows.toString();
	}
}
