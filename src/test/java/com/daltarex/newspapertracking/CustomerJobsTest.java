/*
 * Robolectric tests that go from Home to the customer list, run Search with various filters, and
 * open a customer's detail or the customer info tabs, both online and on the downloaded offline
 * data. The screen-walking steps are package-level static helpers so that CustomerPaperJobsTest
 * can share them. open reaches the list, rows finds the ListFragment that Search puts in the
 * content frame, position locates a customer by code, and menu long-presses a row and returns the
 * next screen. row and fragment find views and fragments once layout has happened. The tabbed
 * tests switch TabHost to the RealTabHostShadow classes.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.answer;
import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.configure;
import static com.daltarex.newspapertracking.AppTestSupport.contextMenu;
import static com.daltarex.newspapertracking.AppTestSupport.goOffline;
import static com.daltarex.newspapertracking.AppTestSupport.idle;
import static com.daltarex.newspapertracking.AppTestSupport.login;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.pick;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.daltarex.newspapertracking.fragment.InvoiceFragment;
import com.daltarex.newspapertracking.fragment.PaperOrderFragment;
import com.daltarex.newspapertracking.fragment.TempStopFragment;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.PaperSetting;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Customers from Home: the filtered list, a customer's detail and the customer info tabs, online
 * and on downloaded data.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest
{
	@Test
	public void listFiltersAndOpensTheCustomersDetail() throws Exception
	{
		// The stored zone and route only preset the filters here; with the filter setting off, the
		// spinners stay free to change.
		configure("Z02", "R02");
		Activity list = open(login("admin", "admin123"));
		Spinner zone = (Spinner) list.findViewById(R.id.zone);

		// The zone spinner holds four entries, each a map with a "name" key, and "All" comes
		// first.
		assertEquals(4, zone.getCount());
		assertEquals("All", ((Map<?, ?>) zone.getItemAtPosition(0)).get("name"));
		zone.setSelection(2);
		click(list, R.id.house);
		((Spinner) list.findViewById(R.id.customerGroup)).setSelection(1);
		// pick chooses an entry by index from the picker behind each field; the block, drop point
		// and address texts then show the chosen values.
		pick(list, R.id.block, 0);
		pick(list, R.id.dropPoint, 1);
		pick(list, R.id.address, 0);
		assertEquals("205", text(list, R.id.block));
		assertEquals("DP02", text(list, R.id.dropPoint));
		assertEquals("205 East Coast Street", text(list, R.id.address));
		click(list, R.id.search);

		ListView rows = rows(list);
		// With these filters only one customer is left.
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(0);
		Activity detail = next(list);
		assertEquals("C1004", text(detail, R.id.customerCode));
		assertEquals("Wong Siew Lan", text(detail, R.id.customerName));
		assertEquals("Z02", text(detail, R.id.zone));
		assertEquals("-", text(detail, R.id.remarks));
		assertEquals("Mailbox", text(detail, R.id.deliveryRemarks));
	}

	@Test
	public void filterSettingLocksZoneAndRouteToTheStoredOnes() throws Exception
	{
		// With the filter setting on, both spinners are disabled and preset to the stored zone and
		// route.
		configure("Z02", "R03").setFilterEnabled(true);
		Activity list = open(login("admin", "admin123"));
		Spinner zone = (Spinner) list.findViewById(R.id.zone);
		Spinner route = (Spinner) list.findViewById(R.id.route);

		assertFalse(zone.isEnabled() || route.isEnabled());
		// Position 2 holds Z02 and position 3 holds R03, with "All" before them in each spinner.
		assertEquals(2, zone.getSelectedItemPosition());
		assertEquals(3, route.getSelectedItemPosition());
		click(list, R.id.search);
		// No seeded customer has this zone and route pair, so Search returns nothing.
		assertEquals(0, rows(list).getAdapter().getCount());
	}

	@Test
	@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.Spec.class })
	public void customerInfoShowsPaperOrdersAndDeletesATemporaryStop() throws Exception
	{
		configure("Z01", "R01");
		Activity list = open(login("admin", "admin123"));
		click(list, R.id.search);
		// The row is found by customer code, so the test does not depend on the order Search
		// returns.
		FragmentActivity info = (FragmentActivity) menu(list, position(rows(list), "C1001"), "Customer Info");

		ListView orders = (ListView) fragment(info, PaperOrderFragment.class).getView().findViewById(R.id.listview);
		assertEquals(2, orders.getAdapter().getCount());
		shadowOf(orders).performItemClick(1);
		// Lets the dialog fragment be committed before dialog() looks it up by its tag.
		idle();
		View week = dialog(info);
		assertEquals("YTH", textIn(week, R.id.title));
		assertEquals("1", textIn(week, R.id.saturday));
		assertEquals("0", textIn(week, R.id.sunday));

		TabHost tabs = (TabHost) info.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildAt(1).performClick();
		ListView stops = (ListView) fragment(info, TempStopFragment.class).getView().findViewById(R.id.listview);
		assertEquals(1, stops.getAdapter().getCount());
		row(stops, 0).performLongClick();
		// Confirming the delete must empty the adapter of the stops tab.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, stops.getAdapter().getCount());

		tabs.getTabWidget().getChildAt(2).performClick();
		idle();
		// Clicking the third tab must move the pager to page 2. Moving the pager back to page 0
		// must in turn select tab 0, so tabs and pager follow each other both ways.
		assertEquals(2, ((ViewPager) info.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(1, ((ListView) fragment(info, InvoiceFragment.class).getView().findViewById(R.id.listview)).getAdapter().getCount());
		((ViewPager) info.findViewById(R.id.pager)).setCurrentItem(0);
		assertEquals(0, tabs.getCurrentTab());
	}

	@Test
	@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.Spec.class })
	public void offlineListDetailAndInfoComeFromTheDownloadedData() throws Exception
	{
		configure("Z01", "R01");
		Activity list = open(goOffline(login("admin", "admin123")));
		((Spinner) list.findViewById(R.id.zone)).setSelection(3);
		click(list, R.id.search);

		final ListView rows = rows(list);
		// The offline search fills the list asynchronously, so the count is checked only after
		// rows arrive.
		waitFor(() -> rows.getAdapter().getCount() > 0);
		assertEquals(4, rows.getAdapter().getCount());
		int c1008 = position(rows, "C1008");
		shadowOf(rows).performItemClick(c1008);
		idle();
		final Activity detail = next(list);
		// The detail screen also loads asynchronously, and its code field stays empty until the
		// load finishes.
		waitFor(() -> text(detail, R.id.customerCode).length() > 0);
		assertEquals("C1008", text(detail, R.id.customerCode));
		assertEquals("Ring bell", text(detail, R.id.deliveryRemarks));

		FragmentActivity info = (FragmentActivity) menu(list, c1008, "Customer Info");
		// Adding stops needs the service: offline the menu holds Customer Info alone.
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		ListView orders = (ListView) fragment(info, PaperOrderFragment.class).getView().findViewById(R.id.listview);
		assertEquals("BIZ", ((PaperSetting) orders.getAdapter().getItem(0)).getProductCode());
		ListView stops = (ListView) fragment(info, TempStopFragment.class).getView().findViewById(R.id.listview);
		assertEquals(1, stops.getAdapter().getCount());
	}

	@Test
	public void failedSearchShowsTheListAgain() throws Exception
	{
		configure("Z01", "R01");
		Activity list = open(login("admin", "admin123"));

		// The service is broken after the list has opened, so only Search fails.
		AppTestSupport.breakService();
		click(list, R.id.search);
		// After the failure the progress views must be gone and the list visible again, not left
		// spinning.
		assertFalse(list.findViewById(R.id.progressViews).isShown());
		assertTrue(rows(list).isShown());
	}

	@Test
	public void offlineListShowsNamesWithQuotes() throws Exception
	{
		configure("Z01", "R01");
		// Changes the seeded data through a bound parameter before going offline. The name's
		// double quotes must survive the download and the offline read.
		AppTestSupport.office("UPDATE customer SET customer_name = ? WHERE customer_code = 'C1008'", "Ng \"Ah Boy\" Provision");
		Activity list = open(goOffline(login("admin", "admin123")));
		((Spinner) list.findViewById(R.id.zone)).setSelection(3);
		click(list, R.id.search);

		ListView rows = rows(list);
		waitFor(() -> rows.getAdapter().getCount() > 0);
		assertEquals("Ng \"Ah Boy\" Provision", ((Customer) rows.getAdapter().getItem(position(rows, "C1008"))).getName());
	}

	@Test
	@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.Spec.class })
	public void customerInfoLeavesNoListStaleWhenAPartCannotBeRead() throws Exception
	{
		configure("Z01", "R01");
		// The office left a day of C1001's Daily Herald blank.
		AppTestSupport.office("UPDATE paper_setting SET monday = NULL WHERE customer_code = 'C1001' AND product_code = 'HER'");
		Activity list = open(login("admin", "admin123"));
		click(list, R.id.search);
		FragmentActivity info = (FragmentActivity) menu(list, position(rows(list), "C1001"), "Customer Info");

		View orders = fragment(info, PaperOrderFragment.class).getView();
		// A paper setting that cannot be read must end the loading state with an empty list rather
		// than a partial one.
		assertFalse(orders.findViewById(R.id.progressViews).isShown());
		assertEquals(0, ((ListView) orders.findViewById(R.id.listview)).getAdapter().getCount());

		// The stop is deleted; the network is gone before the stops are read again.
		TabHost tabs = (TabHost) info.findViewById(android.R.id.tabhost);
		tabs.getTabWidget().getChildAt(1).performClick();
		ListView stops = (ListView) fragment(info, TempStopFragment.class).getView().findViewById(R.id.listview);
		row(stops, 0).performLongClick();
		// The delete is confirmed and the network then drops, so the stops cannot be read again.
		AppTestSupport.answerThenLoseNetwork(DialogInterface.BUTTON_POSITIVE);
		// Measuring and laying out forces the list to build rows from its adapter; no children
		// means no stale rows were kept after the failed reload.
		stops.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		stops.layout(0, 0, 480, 800);
		assertEquals(0, stops.getChildCount());
	}

	/** The position of the customer in the list. */
	static int position(ListView rows, String customerCode)
	{
		// There is no end check: for a code that is not listed, the loop walks past the last row,
		// so callers pass only codes known to be there.
		int position = 0;

		while (!((Customer) rows.getAdapter().getItem(position)).getCode().equals(customerCode))
		{
			position++;
		}
		return position;
	}

	/** Long-presses the row of the list that Search filled and picks the context menu item; returns the screen it opened. */
	static Activity menu(Activity screen, int row, String item)
	{
		contextMenu(rows(screen), row, item);
		return next(screen);
	}

	/** The row's view, once the list has been laid out. */
	static View row(ListView list, int row)
	{
		// Idles the main looper for 100 ms so the list is laid out. getChildAt counts only visible
		// rows, so the first visible position is subtracted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.getChildAt(row - list.getFirstVisiblePosition());
	}

	/** The view of the paper setting dialog shown over the screen. */
	static View dialog(Activity screen)
	{
		// Returns the view of the fragment tagged "Paper Setting Dialog"; the cast fails with a
		// null pointer if no such dialog is shown.
		return ((DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("Paper Setting Dialog")).getView();
	}

	static String textIn(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type)
	{
		// Returns the first fragment of the given type in the manager's list, or null if there is
		// none.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
		{
			if (type.isInstance(fragment))
			{
				return fragment;
			}
		}
		return null;
	}

	/** Opens the customer list from Home. */
	static Activity open(Activity home)
	{
		// Home's customer button opens the customer list.
		click(home, R.id.customer);
		return next(home);
	}

	/** The rows of the list that Search put into the content frame. */
	static ListView rows(Activity list)
	{
		// Search puts a ListFragment in the content frame; the helper fails if called before any
		// fragment is there.
		return ((ListFragment) ((FragmentActivity) list).getSupportFragmentManager().findFragmentById(R.id.content_frame))
				.getListView();
	}
}
