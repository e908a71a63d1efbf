/*
 * Drives the distribution list and the block distribution list through Robolectric, each test
 * starting from a fresh admin login on Home. Results are read back from the screen's expandable
 * list, from the captured printer output and from the latest toast. Three helpers are shared.
 * stopDay picks a date inside C1001's HER stop. open returns the screen that a Home button starts.
 * rows flattens the list into "block unit product" strings so contains checks can be used. Every
 * print is preceded by pairing the printer, because the assertions compare what was printed.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.pick;
import static com.daltarex.newspapertracking.AppTestSupport.pickDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.daltarex.newspapertracking.helper.SettingsManager;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The distribution list and the block distribution list, opened from Home: filters, Search and
 * Print. In the seed, C1001 (block 101, unit #02-11) has its HER stopped from today+2 to today+9.
 */
@RunWith(RobolectricTestRunner.class)
public class DistributionListTest
{
	@Before
	public void setUp() throws Exception
	{
		// Runs before every test, so each one starts from the same stored settings.
		AppTestSupport.configure("Z01", "R01");
	}

	@Test
	public void distributionListLeavesOutStoppedPapersAndPrintsTheBlocks() throws Exception
	{
		Activity screen = open(R.id.distributionList);

		pickDate(screen.findViewById(R.id.dateSelector), stopDay());
		((Spinner) screen.findViewById(R.id.zoneSpinner)).setSelection(1);
		// Block and drop point narrow the list to block 101, so the checks below only need to tell
		// C1001's unit from its neighbours.
		pick(screen, R.id.block, "101");
		pick(screen, R.id.dropPoint, "DP01");
		click(screen, R.id.search);

		// On the stop day the distribution list drops C1001's #02-11 HER, while the other units of
		// block 101 keep theirs.
		List<String> rows = rows(screen);
		assertTrue(rows.toString(), rows.contains("101 #05-23 HER") && rows.contains("101 #01-01 HER"));
		assertFalse(rows.toString(), rows.contains("101 #02-11 HER"));
		// Printing needs a paired printer; the third test shows the toast that appears when the
		// stored printer address is invalid.
		AppTestSupport.pairPrinter();
		click(screen, R.id.right_button);
		String printed = AppTestSupport.printed();
		assertTrue(printed, printed.contains("BLOCK DISTRIBUTION LIST") && printed.contains("Block : 101") && printed.contains("#05-23"));
		// The printout is limited to the filtered block: block 102 must not appear, and the
		// stopped unit is left out of the print just as it is from the list.
		assertFalse(printed, printed.contains("#02-11") || printed.contains("Block : 102"));
	}

	@Test
	public void blockDistributionListKeepsStoppedPapersAndPrintsThem() throws Exception
	{
		Activity screen = open(R.id.blockDistributionList);

		pickDate(screen.findViewById(R.id.dateSelector), stopDay());
		((Spinner) screen.findViewById(R.id.zoneSpinner)).setSelection(1);
		click(screen, R.id.search);

		List<String> rows = rows(screen);
		// Unlike the distribution list, the block list keeps the stopped #02-11 HER on the same
		// day.
		assertTrue(rows.toString(), rows.contains("101 #02-11 HER") && rows.contains("101 #05-23 HER"));
		AppTestSupport.pairPrinter();
		click(screen, R.id.right_button);
		String printed = AppTestSupport.printed();
		assertTrue(printed, printed.contains("Block : 101") && printed.contains("#02-11"));
	}

	@Test
	public void printRefusesMoreThanTwentyBlocksAndAnInvalidPrinterAddress() throws Exception
	{
		// The 19 new blocks plus the two that Z03 already has make 21 groups, one over the print
		// limit of twenty that is checked below.
		addBlocks(19);
		// The address mixes ':' and '-' separators; it is stored before the screen opens, so the
		// print step reads it.
		new SettingsManager(RuntimeEnvironment.getApplication()).putPrinterMacAddress("00:11-22:33:44:55");
		Activity screen = open(R.id.distributionList);

		((Spinner) screen.findViewById(R.id.zoneSpinner)).setSelection(3);
		// Spinner index 3 selects the zone holding blocks 310, 315 and 401 to 419, which gives the
		// 21 groups asserted next.
		click(screen, R.id.search);
		assertEquals(21, ((ExpandableListView) screen.findViewById(R.id.distributionListView)).getExpandableListAdapter().getGroupCount());
		// With 21 blocks the restriction toast is shown, not the printer error, even though the
		// printer address is also bad.
		click(screen, R.id.right_button);
		assertEquals(screen.getString(R.string.restriction_messgae), ShadowToast.getTextOfLatestToast());

		((Spinner) screen.findViewById(R.id.zoneSpinner)).setSelection(1);
		// On zone index 1 the block count is within the limit, so printing gets as far as the
		// printer address and fails on it.
		click(screen, R.id.search);
		click(screen, R.id.right_button);
		assertEquals(screen.getString(R.string.error_configure_printer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedSearchShowsTheListAgainOnBothScreens() throws Exception
	{
		for (int button : new int[] { R.id.distributionList, R.id.blockDistributionList })
		{
			// Settings are written again on each pass, so the second screen's login starts the
			// same way as the first.
			AppTestSupport.configure("Z01", "R01");
			Activity screen = open(button);

			// The service is broken only after the screen has opened, so only the Search call
			// fails.
			AppTestSupport.breakService();
			click(screen, R.id.search);
			assertEquals(screen.getString(R.string.error_retriving_data), ShadowToast.getTextOfLatestToast());
			// After the failure the progress views are hidden and the list is shown again, rather
			// than left hidden.
			assertFalse(screen.findViewById(R.id.progressViews).isShown());
			assertTrue(screen.findViewById(R.id.distributionListView).isShown());
		}
	}

	/** A day inside C1001's HER stop that is no Saturday (when C1001 takes YTH). */
	static LocalDate stopDay()
	{
		// Today+3 lies inside the stop (today+2 to today+9). If it falls on a Saturday, today+4 is
		// used, which is still inside the stop.
		LocalDate day = LocalDate.now().plusDays(3);

		return day.getDayOfWeek() == DayOfWeek.SATURDAY ? day.plusDays(1) : day;
	}

	/** Logs in as admin and opens the screen behind the Home button. */
	static Activity open(int button)
	{
		Activity home = AppTestSupport.login("admin", "admin123");

		click(home, button);
		// next returns the activity that Home started from the click.
		return AppTestSupport.next(home);
	}

	/** The listed rows as "block unit product". */
	private static List<String> rows(Activity screen)
	{
		ExpandableListAdapter adapter = ((ExpandableListView) screen.findViewById(R.id.distributionListView)).getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();

		for (int g = 0; g < adapter.getGroupCount(); g++)
		{
			// Children are read from index 1, so child 0 of each group never becomes a row.
			for (int c = 1; c < adapter.getChildrenCount(g); c++)
			{
				Map<?, ?> child = (Map<?, ?>) adapter.getChild(g, c);
				// The group's string form is the block, for example "101". It is joined with the
				// child map's UnitNo and ProductCode values into a row such as "101 #05-23 HER".
				rows.add(adapter.getGroup(g) + " " + child.get("UnitNo") + " " + child.get("ProductCode"));
			}
		}
		return rows;
	}

	/** The office adds customers in new blocks 401.. of zone Z03 (blocks 310 and 315 today), each taking HER every day. */
	private static void addBlocks(int count) throws Exception
	{
		for (int i = 1; i <= count; i++)
		{
			// Block numbers run from 401 (for i = 1) upward. All these customers share unit #01-01
			// and drop point DP03, so only the block tells them apart.
			AppTestSupport.office("INSERT INTO customer (customer_code, customer_name, customer_group, zone, route, block, unit_no, drop_point)"
					+ " VALUES (?, ?, 'HH', 'Z03', 'R03', ?, '#01-01', 'DP03')", "T" + i, "Test " + i, String.valueOf(400 + i));
			// Every weekday flag and ph are 1 and the date range is wide, so each new customer
			// gets HER on whatever day the test runs.
			AppTestSupport.office("INSERT INTO paper_setting (customer_code, product_code, monday, tuesday, wednesday, thursday, friday,"
					+ " saturday, sunday, ph, start_date, end_date) VALUES (?, 'HER', 1, 1, 1, 1, 1, 1, 1, 1, DATE '2000-01-01', DATE '2099-12-31')",
					"T" + i);
		}
	}
}
