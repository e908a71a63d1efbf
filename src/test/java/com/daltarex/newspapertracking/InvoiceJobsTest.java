package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.idle;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import com.daltarex.newspapertracking.fragment.InvoiceFragment;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.Invoice;
import com.daltarex.newspapertracking.model.Product;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Invoices written, edited, listed, viewed, printed and deleted from the app's own screens,
 * online against the web service stand-in and offline on downloaded data.
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceJobsTest
{
	@BeforeClass
	public static void ownPrinterOutput() throws Exception
	{
		// Runs of other test classes at the same time print to the same stand-in printer otherwise.
		System.setProperty("printer.out", Files.createTempDirectory("invoice-jobs-printer").toString());
	}

	@Test
	public void newInvoiceOnline() throws Exception
	{
		Activity invoice = openInvoice(home());

		pickDate(invoice, 2024, 1, 1);
		type(invoice, R.id.customerCode, "S2001");
		click(invoice, R.id.search);
		waitUntil(() -> ((ListView) invoice.findViewById(R.id.listview)).getAdapter() != null);
		// A Monday: the customer's price code PC1 and its Monday copies.
		ListView list = (ListView) invoice.findViewById(R.id.listview);
		Product her = (Product) list.getAdapter().getItem(0);
		assertEquals("HER 10 0.85", her.getCode() + " " + her.getQuantity() + " " + her.getPrice());
		list.performItemClick(null, 0, 0);
		assertEquals("10", text(invoice, R.id.quantity));
		type(invoice, R.id.quantity, "12");
		click(invoice, R.id.add);
		invoice.findViewById(R.id.productCode).requestFocus();
		type(invoice, R.id.productCode, "tvg");
		invoice.findViewById(R.id.quantity).requestFocus();
		assertEquals("TVG TV Guide 2.0", text(invoice, R.id.productCode) + " " + text(invoice, R.id.productName) + " " + text(invoice, R.id.price));
		type(invoice, R.id.quantity, "2");
		click(invoice, R.id.add);
		type(invoice, R.id.productCode, "BIZ");
		click(invoice, R.id.clear);
		assertEquals("", text(invoice, R.id.productCode));
		click(invoice, R.id.right_tab);
		assertEquals("19 17.70 1.77 15.93", text(invoice, R.id.totalQuantity) + " " + text(invoice, R.id.subTotal) + " "
				+ text(invoice, R.id.commission) + " " + text(invoice, R.id.netTotal));

		saveWithPrint(invoice);
		String printed = printout();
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
		ListView list = search(summary);

		contextMenu(list, rowOf(list, "INV000007"), "Delete Invoice");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> rowOf(list, "INV000007") == -1);
		assertEquals(-1, rowOf(search(summary), "INV000007"));
	}

	@Test
	public void newInvoiceOffline() throws Exception
	{
		Activity invoice = openInvoice(offline(home()));

		pickDate(invoice, 2024, 1, 1);
		pick(invoice, R.id.customerCode, R.id.listview, 0);
		assertEquals("S2001", text(invoice, R.id.customerCode));
		click(invoice, R.id.search);
		ListView list = (ListView) invoice.findViewById(R.id.listview);
		Product her = (Product) list.getAdapter().getItem(0);
		assertEquals("HER 10 0.85", her.getCode() + " " + her.getQuantity() + " " + her.getPrice());
		saveWithPrint(invoice);
		// Numbered from the device's running number; the outstanding list is read from the device.
		String printed = printout();
		assertTrue(printed, printed.contains(" M01-000001\r\n") && printed.contains(" INV000006\r\n"));
	}

	@Test
	public void invoiceSummaryOffline() throws Exception
	{
		summary(offline(home()));
	}

	@Test
	public void editInvoiceOffline() throws Exception
	{
		edit(offline(home()));
	}

	/** Filters by zone, group and each picker, lists, views and prints the one invoice left. */
	private static void summary(Activity home) throws Exception
	{
		Activity summary = openSummary(home);

		((Spinner) summary.findViewById(R.id.zone)).setSelection(1);
		click(summary, R.id.shop);
		pick(summary, R.id.block, R.id.searchCustomerList, 0);
		pick(summary, R.id.unit, R.id.searchCustomerList, 0);
		pick(summary, R.id.address, R.id.listview, 0);
		pick(summary, R.id.customerCode, R.id.searchCustomerList, 0);
		assertEquals("101 #01-01 101 Harbour Avenue S2001", text(summary, R.id.block) + " " + text(summary, R.id.unit) + " "
				+ text(summary, R.id.address) + " " + text(summary, R.id.customerCode));
		ListView list = search(summary);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("INV000006", ((Invoice) list.getAdapter().getItem(0)).getNumber());

		list.performItemClick(null, 0, 0);
		Activity detail = next(summary);
		// The commission shown is the customer's 10% of the 12.00 subtotal.
		assertEquals("Harbour Minimart 1.20 10.80", text(detail, R.id.customerName) + " " + text(detail, R.id.commission) + " "
				+ text(detail, R.id.balanceAmount));

		tick(list, 0);
		click(summary, R.id.right_button);
		String printed = printout();
		assertTrue(printed, printed.contains(" INV000006\r\n") && printed.contains(" 10.80\r\n"));
	}

	/** Edits INV000006 from its context menu (HER down to 8) and reads the refreshed summary. */
	private static void edit(Activity home)
	{
		Activity summary = openSummary(home);
		ListView list = search(summary);

		contextMenu(list, rowOf(list, "INV000006"), "Edit Invoice");
		Intent started = shadowOf(summary).peekNextStartedActivity();
		Activity edit = next(summary);
		waitUntil(() -> ((ListView) edit.findViewById(R.id.listview)).getAdapter() != null);
		((ListView) edit.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		type(edit, R.id.quantity, "8");
		click(edit, R.id.add);
		click(edit, R.id.right_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(edit::isFinishing);
		shadowOf(summary).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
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
		assertInvoiceTab(offline(home()));
	}

	/** Opens C1002's info from the customer list and checks its invoice tab. */
	private static void assertInvoiceTab(Activity home)
	{
		click(home, R.id.customer);
		Activity customers = next(home);
		click(customers, R.id.search);
		ListView rows = listed(customers);
		waitUntil(() -> rows.getVisibility() == View.VISIBLE);
		int row = 0;
		while (!((Customer) rows.getAdapter().getItem(row)).getCode().equals("C1002"))
		{
			row++;
		}
		contextMenu(rows, row, "Customer Info");
		FragmentActivity info = (FragmentActivity) next(customers);

		((TabHost) info.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(2).performClick();
		idle();
		ListView invoices = null;
		for (Fragment fragment : info.getSupportFragmentManager().getFragments())
		{
			if (fragment instanceof InvoiceFragment)
			{
				invoices = (ListView) fragment.getView().findViewById(R.id.listview);
			}
		}
		ListView shown = invoices;
		waitUntil(() -> shown.getAdapter() != null);
		assertEquals(1, shown.getAdapter().getCount());
		Invoice invoice = (Invoice) shown.getAdapter().getItem(0);
		assertEquals("INV000003 48.6 20.0 28.6", invoice.getNumber() + " " + invoice.getNetTotal() + " " + invoice.getPaidAmount() + " "
				+ invoice.getBalanceAmount());
	}

	@Test
	public void fetchRefusesCodesOutsideTheRetailListAndKeepsOnlyOrderedPapersWhereAsked() throws Exception
	{
		Activity invoice = openInvoice(home());

		pickDate(invoice, 2024, 1, 1);
		type(invoice, R.id.customerCode, "C1001");
		click(invoice, R.id.search);
		assertEquals(invoice.getString(R.string.invalid_customer_code), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, invoice.findViewById(R.id.listview_with_header).getVisibility());
		type(invoice, R.id.customerCode, "S2002");
		click(invoice, R.id.search);
		waitUntil(() -> ((ListView) invoice.findViewById(R.id.listview)).getAdapter() != null);
		ListView list = (ListView) invoice.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(6, ((Product) list.getAdapter().getItem(1)).getQuantity());
	}

	@Test
	public void editAndDeleteAreOfferedForUnpaidRetailInvoicesOnlyAndDeleteOnlyOnline() throws Exception
	{
		Activity home = home();
		ListView list = search(openSummary(home));

		assertEquals("Cash Collection;Paper Return;Edit Invoice;Delete Invoice;Paper Setting;Paper Stop;",
				titles(menu(list, rowOf(list, "INV000006"))));
		assertEquals("Cash Collection;Paper Setting;Paper Stop;", titles(menu(list, rowOf(list, "INV000003"))));
		list = search(openSummary(offline(home)));
		assertEquals("Cash Collection;Paper Return;Edit Invoice;", titles(menu(list, rowOf(list, "INV000006"))));
	}

	@Test
	public void offlinePrintTakesPricedLinesForRetailInvoicesAndSummedLinesOtherwise() throws Exception
	{
		Activity summary = openSummary(offline(home()));
		DBHelper downloaded = new DBHelper(RuntimeEnvironment.getApplication());

		// A second line of a paper already on the invoice, as a download can bring.
		downloaded.addInvoiceDetail("INV000006", "HER", "0", "2", "0", "2", "0.85", "1.70");
		downloaded.addInvoiceDetail("INV000002", "HER", "0", "2", "0", "2", "1.00", "2.00");
		ListView list = search(summary);
		tick(list, rowOf(list, "INV000006"));
		click(summary, R.id.right_button);
		String retail = firstLabel(printout());
		AppTestSupport.pairPrinter();
		tick(list, rowOf(list, "INV000002"));
		click(summary, R.id.right_button);
		String household = firstLabel(printout());

		assertEquals(2, count(retail, " HER\r\n"));
		assertEquals(2, count(retail, " 0.85\r\n"));
		assertEquals(1, count(household, " Daily Herald\r\n"));
	}

	/** What the printer stand-in printed, once the app has got as far as printing. */
	private static String printout() throws Exception
	{
		File printer = new File(System.getProperty("printer.out"), AppTestSupport.PRINTER.replace(':', '-') + ".txt");

		waitUntil(() -> printer.length() > 0);
		return AppTestSupport.printed();
	}

	/** One copy of what was printed: the customer's copies are printed one after another. */
	private static String firstLabel(String printed)
	{
		return printed.substring(0, printed.indexOf("PRINT"));
	}

	private static int count(String text, String part)
	{
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** Switches to offline from Home as a user does: the download, then the Home it opens. */
	private static Activity offline(Activity home)
	{
		click(home, R.id.switch_mode);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(home::isFinishing);
		return next(home);
	}

	private static Activity openSummary(Activity home)
	{
		click(home, R.id.invoiceSummary);
		Activity summary = next(home);
		waitUntil(() -> summary.findViewById(R.id.content_view).getVisibility() == View.VISIBLE);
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

		waitUntil(() -> ((ListFragment) fragments.findFragmentById(R.id.content_frame)).getListAdapter() != null);
		return ((ListFragment) fragments.findFragmentById(R.id.content_frame)).getListView();
	}

	private static int rowOf(ListView list, String invoiceNo)
	{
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
		ViewGroup view = (ViewGroup) list.getAdapter().getView(row, null, list);

		for (int i = 0; i < view.getChildCount(); i++)
		{
			if (view.getChildAt(i) instanceof CheckBox)
			{
				view.getChildAt(i).performClick();
			}
		}
	}

	/** Long-presses the row and returns the context menu that opens, as shown. */
	private static ListView menu(ListView list, int row)
	{
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		list.getChildAt(row).performLongClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog().getListView();
	}

	private static String titles(ListView menu)
	{
		String titles = "";

		for (int i = 0; i < menu.getAdapter().getCount(); i++)
		{
			titles += ((MenuItem) menu.getAdapter().getItem(i)).getTitle() + ";";
		}
		return titles;
	}

	/** Chooses the item of the row's context menu. */
	private static void contextMenu(ListView list, int row, String item)
	{
		ListView items = menu(list, row);
		int i = Arrays.asList(titles(items).split(";")).indexOf(item);

		items.performItemClick(null, i, i);
		idle();
	}

	/** Taps the field's search icon, chooses the row of the picker it opens and hands the choice back. */
	private static void pick(Activity activity, int field, int pickerList, int row)
	{
		long now = SystemClock.uptimeMillis();
		View view = activity.findViewById(field);

		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() - 1, 1, 0));
		Intent request = shadowOf(activity).peekNextStartedActivity();
		Activity picker = next(activity);
		ListView list = (ListView) picker.findViewById(pickerList);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
		list.performItemClick(null, row, row);
		shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	/** Stores the settings and the master settings as the settings screen does, pairs the printer and logs in. */
	private static Activity home() throws Exception
	{
		SettingsManager settings = AppTestSupport.configure("", "R01");

		settings.setPrintOutstandingForRS(1);
		settings.setPrintOutstandingForHH(1);
		AppTestSupport.pairPrinter();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		type(login, R.id.userId, "admin");
		type(login, R.id.password, "admin123");
		login.findViewById(R.id.login).performClick();
		waitUntil(login::isFinishing);
		return next(login);
	}

	/** Saves through the save dialog with "print invoice" ticked. */
	private static void saveWithPrint(Activity invoice)
	{
		click(invoice, R.id.right_button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.checkbox).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Lets the main looper, the web service calls and the app's own threads run until done. */
	private static void waitUntil(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 120000;

		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
		{
			idle();
			SystemClock.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private static Activity openInvoice(Activity home)
	{
		click(home, R.id.invoice);
		return next(home);
	}

	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Opens the date picker by touching the date and sets the date there; month is 1-based. */
	private static void pickDate(Activity activity, int year, int month, int date)
	{
		long now = SystemClock.uptimeMillis();

		activity.findViewById(R.id.dateSelector).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month - 1, date);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
