/*
 * Exercises paper return on invoices opened from the invoice summary's context menu.
 * returnPrintAndCheckSummary serves both the online and the offline test: it opens S2001's
 * invoice, enters return and add quantities through enter, checks the totals tab, saves with
 * printing, and checks the printed label text. backToSummary then hands the closed screen's result
 * to the summary and reads the refreshed net total and balance. The other tests cover a household
 * invoice without the option, saving without printing, losing the network before printing, and a
 * cancelled Back prompt.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.answer;
import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.contextMenu;
import static com.daltarex.newspapertracking.AppTestSupport.goOffline;
import static com.daltarex.newspapertracking.AppTestSupport.invoiceSummary;
import static com.daltarex.newspapertracking.AppTestSupport.login;
import static com.daltarex.newspapertracking.AppTestSupport.menu;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.save;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.model.Invoice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Paper return on an RSSA invoice, opened from the invoice summary's context menu, online and
 * offline on downloaded data; the new invoice prints on the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaperReturnTest
{
	@Before
	public void setUp() throws Exception
	{
		AppTestSupport.configure("Z01", "R01");
		// A printer is paired before every test, so any save that prints finds one.
		AppTestSupport.pairPrinter();
	}

	@Test
	public void onlineReturnSavesPrintsAndUpdatesTheSummary() throws Exception
	{
		returnPrintAndCheckSummary(login("admin", "admin123"));
	}

	@Test
	public void offlineReturnSavesToTheDeviceAndPrints() throws Exception
	{
		// The same flow runs after goOffline, on the data downloaded to the device.
		Activity summary = returnPrintAndCheckSummary(goOffline(login("admin", "admin123")));

		// a returned invoice can no longer be edited on the device
		assertEquals(List.of("Cash Collection", "Paper Return"), menu((ListView) summary.findViewById(android.R.id.list), 0));
	}

	@Test
	public void householdInvoiceOffersNoPaperReturn() throws Exception
	{
		Activity summary = invoiceSummary(login("admin", "admin123"), "C1001");

		// C1001's invoice menu must not list Paper Return at all.
		assertFalse(menu((ListView) summary.findViewById(android.R.id.list), 0).contains("Paper Return"));
	}

	@Test
	public void saveWithoutPrintClosesWithTheNewTotalsSent() throws Exception
	{
		Activity summary = invoiceSummary(login("admin", "admin123"), "S2002");
		Activity paperReturn = paperReturn(summary);

		// 2 of 8 Daily Herald at 0.85 back: 11.00 - 1.70 = 9.30, less 12.5 % commission
		enter(paperReturn, 0, "", "2");
		click(paperReturn, R.id.right_button);
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(paperReturn::isFinishing);
		// RESULT_OK is the result the summary receives through backToSummary.
		assertEquals(Activity.RESULT_OK, shadowOf(paperReturn).getResultCode());
		// 9.30 less 12.5 % is 9.30 × 0.875 = 8.1375, shown as 8.14 for both net total and balance.
		assertEquals(List.of("S2002 8.14 8.14"), backToSummary(summary, paperReturn));
	}

	@Test
	public void savedReturnWhoseInvoiceCannotBeReadForPrintingCloses() throws Exception
	{
		Activity paperReturn = paperReturn(invoiceSummary(login("admin", "admin123"), "S2002"));

		enter(paperReturn, 0, "", "2");
		click(paperReturn, R.id.right_button);
		// Ticking the save prompt's check box turns on printing, which needs the invoice read back
		// after the send.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkbox).performClick();
		// The return is sent; the network is gone before the invoice is read back for printing.
		AppTestSupport.answerThenLoseNetwork(AlertDialog.BUTTON_POSITIVE);
		// Even though the invoice cannot be read back, the screen still closes with RESULT_OK.
		assertTrue(paperReturn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(paperReturn).getResultCode());
	}

	@Test
	public void saveAnsweredNoStaysAfterAnEarlierBackWasCancelled() throws Exception
	{
		Activity paperReturn = paperReturn(invoiceSummary(login("admin", "admin123"), "S2002"));

		enter(paperReturn, 0, "", "2");
		paperReturn.onBackPressed();
		// The Back prompt is cancelled rather than answered, so the next prompt is Save's own.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		click(paperReturn, R.id.right_button);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(paperReturn.isFinishing());
	}

	/**
	 * On INV000006 (Harbour Minimart, 10 % commission, 12.00): 2 Daily Herald at 0.85 back and 1
	 * Evening Courier at 0.70 more give 11.00, less 1.10 commission, 9.90.
	 */
	private static Activity returnPrintAndCheckSummary(Activity home) throws Exception
	{
		Activity summary = invoiceSummary(home, "S2001");
		Activity paperReturn = paperReturn(summary);

		assertEquals("S2001", text(paperReturn, R.id.customerCode));
		enter(paperReturn, 0, "", "2");
		enter(paperReturn, 1, "1", "");
		click(paperReturn, R.id.right_tab);
		// Issued 15 is 10 + 5, return price 1.70 is 2 × 0.85, add price 0.70 is 1 × 0.70, total
		// quantity 14 is 15 − 2 + 1, and total price 11.00 is 6.80 + 4.20.
		assertEquals("15", text(paperReturn, R.id.issuedQuantity));
		assertEquals("1.70", text(paperReturn, R.id.returnPrice));
		assertEquals("0.70", text(paperReturn, R.id.addPrice));
		assertEquals("14", text(paperReturn, R.id.totalQuantity));
		assertEquals("11.00", text(paperReturn, R.id.totalPrice));

		click(paperReturn, R.id.right_button);
		save(true, false);
		// the printed texts, one a line: code, issued, added, returned, copies, price, cost; then the totals
		String printed = AppTestSupport.printed().replaceAll("T 5 0 \\d+ \\d+ ", "").replace("\r\n", "|");
		assertTrue(printed, printed.contains("|INV000006|"));
		// Copies are issued plus added minus returned: 10 + 0 − 2 = 8 at 0.85 is 6.80, and 5 + 1 −
		// 0 = 6 at 0.70 is 4.20.
		assertTrue(printed, printed.contains("|HER|10|0|2|8|0.85|6.80|COU|5|1|0|6|0.70|4.20|"));
		assertTrue(printed, printed.contains("|Sub Total| : |11.00|Commission| : |1.10|Net Total| : |9.90|"));
		waitFor(paperReturn::isFinishing);
		assertEquals(List.of("S2001 9.90 9.90"), backToSummary(summary, paperReturn));
		return summary;
	}

	/** Chooses Paper Return from the first invoice's context menu; returns the screen with its lines. */
	private static Activity paperReturn(Activity summary)
	{
		contextMenu((ListView) summary.findViewById(android.R.id.list), 0, "Paper Return");
		Activity paperReturn = next(summary);
		// The return lines load after the screen opens, so the helper waits until the list has at
		// least one row.
		waitFor(() -> ((ListView) paperReturn.findViewById(R.id.listview)).getCount() > 0);
		return paperReturn;
	}

	/** Picks the line and adds the typed add and return quantities to it. */
	private static void enter(Activity paperReturn, int position, String add, String returned)
	{
		ListView lines = (ListView) paperReturn.findViewById(R.id.listview);

		// The item id passed is the position itself; the row view is built from the adapter.
		lines.performItemClick(lines.getAdapter().getView(position, null, lines), position, position);
		((EditText) paperReturn.findViewById(R.id.addQty)).setText(add);
		((EditText) paperReturn.findViewById(R.id.returnQty)).setText(returned);
		// Add applies both typed quantities to the selected line; an empty string leaves that
		// quantity blank.
		click(paperReturn, R.id.add);
	}

	/** Hands the closed paper return's result to the summary; answers its rows as "customer net balance". */
	private static List<String> backToSummary(Activity summary, Activity paperReturn)
	{
		// The result goes back with the return screen's own intent and result code and no data, as
		// if the summary got it from onActivityResult.
		shadowOf(summary).receiveResult(paperReturn.getIntent(), shadowOf(paperReturn).getResultCode(), null);
		// The summary reloads on the result, so the test waits until its list has laid-out rows
		// again.
		waitFor(() -> ((ListView) summary.findViewById(android.R.id.list)).getChildCount() > 0);
		ListView invoices = (ListView) summary.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		// Only laid-out children are read, so rows beyond the screen would be left out.
		for (int i = 0; i < invoices.getChildCount(); i++)
		{
			rows.add(((Invoice) invoices.getItemAtPosition(i)).getCustomerCode() + " "
					+ ((TextView) invoices.getChildAt(i).findViewById(R.id.netTotal)).getText() + " "
					+ ((TextView) invoices.getChildAt(i).findViewById(R.id.balance)).getText());
		}
		return rows;
	}
}
