/*
 * Covers two paper stop screens, both opened from Home through DistributionListTest.open. One is
 * the consolidated stop list, grouped under zone headers, with per-row and select-all check boxes
 * and printing of ticked rows. The other is the summary per drop point, whose rows open a detail
 * list of that drop point's stops. Expected dates are built from today, so the seed's relative
 * days line up. rows renders every adapter position with getView, not just the visible children,
 * and joins five column texts with spaces.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.idle;
import static com.daltarex.newspapertracking.AppTestSupport.pick;
import static com.daltarex.newspapertracking.AppTestSupport.pickDate;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.DistributionListTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.model.PaperStopPOJO;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The consolidated paper stop list and the paper stop summary, opened from Home. Seed stops: C1001
 * (Z01, DP01, block 101) HER today+2..+9, C1004 (Z02, DP02, block 205) HER today-1..+5, C1006
 * (Z02) long past, C1008 (Z03, block 312, driver DR01, delivery man DM03) BIZ today..+2.
 */
@RunWith(RobolectricTestRunner.class)
public class PaperStopScreensTest
{
	/**
	 * Matches the day format the rows show.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	/**
	 * Taken once per test instance, so all expected dates within a test use the same day.
	 */
	private final LocalDate today = LocalDate.now();

	@Before
	public void setUp() throws Exception
	{
		AppTestSupport.configure("Z01", "R01");
	}

	@Test
	public void consolidatedListShowsStopsByZoneOpensDetailAndPrintsTickedRows() throws Exception
	{
		// DR01 and DM03 narrow the list to C1008's BIZ stop: STOP on today and RESUME on today+3,
		// the day after the stop ends on today+2.
		Activity screen = searchStops(true);
		ListView list = (ListView) screen.findViewById(android.R.id.list);

		assertEquals("[STOP 312 #02-02 BIZ " + today.format(DAY) + ", RESUME 312 #02-02 BIZ " + today.plusDays(3).format(DAY) + "]", rows(list).toString());
		assertEquals("Zone : Z03", text(screen, R.id.sectionHeader));
		// Unticking row 1, the RESUME row, also unticks select-all; the print then carries the
		// zone, driver and delivery man of the STOP row only.
		tick(list, 1).performClick();
		assertFalse(((CheckBox) screen.findViewById(R.id.checkBox)).isChecked());
		AppTestSupport.pairPrinter();
		click(screen, R.id.right_button);
		String printed = AppTestSupport.printed();
		assertTrue(printed, printed.contains("Zone : Z03") && printed.contains("STOP") && printed.contains("DR01") && printed.contains("DM03"));
		assertFalse(printed, printed.contains("RESUME"));

		// Clicking a row opens its customer's detail screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = AppTestSupport.next(screen);
		assertEquals("C1008", text(detail, R.id.customerCode));
	}

	@Test
	public void selectAllTicksEveryRowAndPrintsEveryZone() throws Exception
	{
		Activity screen = searchStops(false);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		CheckBox all = (CheckBox) screen.findViewById(R.id.checkBox);

		// Without driver filters there are six rows: STOP and RESUME for C1001, C1004 and C1008;
		// C1006's long-past stop falls outside the range.
		assertEquals(6, list.getAdapter().getCount());
		all.performClick();
		idle();
		// After this first select-all click no print button shows.
		assertFalse(screen.findViewById(R.id.right_button).isShown());
		tick(list, 0).performClick();
		all.performClick();
		idle();
		// After one row is ticked by hand, select-all selects every row, first to last.
		assertTrue(((PaperStopPOJO) list.getAdapter().getItem(0)).isSelected() && ((PaperStopPOJO) list.getAdapter().getItem(5)).isSelected());
		AppTestSupport.pairPrinter();
		click(screen, R.id.right_button);
		String printed = AppTestSupport.printed();
		// The -1 limit keeps trailing empty parts, so the part count minus one is exactly the
		// three RESUME occurrences.
		assertEquals(printed, 3, printed.split("RESUME", -1).length - 1);
		assertTrue(printed, printed.contains("Zone : Z01") && printed.contains("Zone : Z02") && printed.contains("Zone : Z03"));
	}

	@Test
	public void selectAllAfterAFailedSearchTicksNothing() throws Exception
	{
		Activity screen = open(R.id.paperStop);

		// With the service failing, the search loads nothing, and select-all neither checks nor
		// shows the print button.
		AppTestSupport.breakService();
		click(screen, R.id.search);
		CheckBox all = (CheckBox) screen.findViewById(R.id.checkBox);
		all.performClick();
		idle();
		assertFalse(all.isChecked());
		assertFalse(screen.findViewById(R.id.right_button).isShown());
	}

	@Test
	public void summaryListsStopsPerDropPointAndOpensTheDropPointsStops() throws Exception
	{
		Activity screen = open(R.id.paperStopSummary);
		Spinner zone = (Spinner) screen.findViewById(R.id.sum_zone);

		// On today+3 only C1001's stop (+2..+9) and C1004's (−1..+5) are active; zone position 1
		// keeps Z01, leaving C1001 at DP01.
		pickDate(screen.findViewById(R.id.sum_dateSelector), today.plusDays(3));
		assertTrue(zone.isEnabled());
		zone.setSelection(1);
		click(screen, R.id.search);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		assertEquals("[Z01 DP01 101 HER 1]", rows(list).toString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = AppTestSupport.next(screen);
		assertEquals("DP01", text(detail, R.id.detail_droppoint));
		ListView stops = (ListView) detail.findViewById(R.id.listview);
		// The detail row shows block 101, unit #02-11, HER and the stop's start and end days.
		assertEquals("[101 #02-11 HER " + today.plusDays(2).format(DAY) + " " + today.plusDays(9).format(DAY) + "]", rows(stops).toString());
	}

	@Test
	public void summaryWithTheZoneFilterKeepsToTheConfiguredZone() throws Exception
	{
		SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
		// With the zone filter on and Z02 stored, the spinner is disabled and the search returns
		// only Z02's DP02 row.
		settings.setFilterEnabled(true);
		settings.putZoneId("Z02");
		Activity screen = open(R.id.paperStopSummary);

		pickDate(screen.findViewById(R.id.sum_dateSelector), today.plusDays(3));
		assertFalse(((Spinner) screen.findViewById(R.id.sum_zone)).isEnabled());
		click(screen, R.id.search);
		assertEquals("[Z02 DP02 205 HER 1]", rows((ListView) screen.findViewById(android.R.id.list)).toString());
	}

	/** Searches the stops from yesterday to today+10, for driver DR01 and delivery man DM03 if asked. */
	private Activity searchStops(boolean driverAndDeliveryMan) throws Exception
	{
		Activity screen = open(R.id.paperStop);

		pickDate(screen.findViewById(R.id.fromDateSelector), today.minusDays(1));
		pickDate(screen.findViewById(R.id.toDateSelector), today.plusDays(10));
		// Without the filters, the search returns every driver's and delivery man's stops in the
		// range.
		if (driverAndDeliveryMan)
		{
			pick(screen, R.id.driver, "DR01");
			pick(screen, R.id.deliveryMan, "DM03");
		}
		click(screen, R.id.search);
		return screen;
	}

	/** The row's check box (the adapter gives it the row's position as its id). */
	private static CheckBox tick(ListView list, int row)
	{
		// The check box is the last child of the row's content group.
		ViewGroup content = (ViewGroup) list.getChildAt(row).findViewById(R.id.sectionContent);

		return (CheckBox) content.getChildAt(content.getChildCount() - 1);
	}

	/** The texts a row shows, its columns joined by spaces. */
	private static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<String>();

		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// A null convert view makes the adapter build a fresh row for every position, laid out
			// or not.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(String.join(" ", cell(row, R.id.mode), cell(row, R.id.block), cell(row, R.id.unitNo), cell(row, R.id.productCode),
					cell(row, R.id.date)));
		}
		return rows;
	}

	private static String cell(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
