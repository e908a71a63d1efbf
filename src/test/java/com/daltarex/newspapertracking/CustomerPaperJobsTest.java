/*
 * Robolectric tests for a customer's papers. The invoice summary's context menu opens paper
 * settings and paper stop detail, Home's paper stop list opens detail with its dates carried over,
 * and the customer list's menu opens the screen that adds temporary stops. The tests reuse
 * CustomerJobsTest's helpers to reach rows, menus, dialogs and fragments. They compare dates with
 * DAY so that the values match the dd/MM/yyyy form shown on screen.
 */
package com.daltarex.newspapertracking;

import static com.daltarex.newspapertracking.AppTestSupport.answer;
import static com.daltarex.newspapertracking.AppTestSupport.click;
import static com.daltarex.newspapertracking.AppTestSupport.configure;
import static com.daltarex.newspapertracking.AppTestSupport.idle;
import static com.daltarex.newspapertracking.AppTestSupport.invoiceSummary;
import static com.daltarex.newspapertracking.AppTestSupport.login;
import static com.daltarex.newspapertracking.AppTestSupport.next;
import static com.daltarex.newspapertracking.AppTestSupport.pickDate;
import static com.daltarex.newspapertracking.AppTestSupport.text;
import static com.daltarex.newspapertracking.CustomerJobsTest.dialog;
import static com.daltarex.newspapertracking.CustomerJobsTest.fragment;
import static com.daltarex.newspapertracking.CustomerJobsTest.menu;
import static com.daltarex.newspapertracking.CustomerJobsTest.open;
import static com.daltarex.newspapertracking.CustomerJobsTest.position;
import static com.daltarex.newspapertracking.CustomerJobsTest.row;
import static com.daltarex.newspapertracking.CustomerJobsTest.rows;
import static com.daltarex.newspapertracking.CustomerJobsTest.textIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.daltarex.newspapertracking.fragment.TempStopFragment;
import com.daltarex.newspapertracking.model.PaperStop;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A customer's papers: paper settings and paper stop detail from the invoice summary, and adding
 * temporary stops from the customer list.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerPaperJobsTest
{
	/**
	 * Zero-padded day and month, matching the dates the screens display.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	@Test
	public void paperSettingListsTheCustomersSettingsAndOpensTheWeek() throws Exception
	{
		configure("Z01", "R01");
		// menu works on the summary because the summary also keeps its list in a ListFragment in
		// the content frame.
		Activity settings = menu(invoiceSummary(login("admin", "admin123"), "C1002"), 0, "Paper Setting");
		ListView rows = (ListView) settings.findViewById(R.id.paperSettingListView);

		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("COU", textIn(row(rows, 0), R.id.settingProductCode));
		assertEquals("1 1 1 1 1 0 0 | 0", textIn(row(rows, 0), R.id.settingPaperCount));
		shadowOf(rows).performItemClick(0);
		idle();
		// Clicking a setting opens its week as a dialog; the dialog shows the product code and one
		// count per day.
		View week = dialog(settings);
		assertEquals("COU", textIn(week, R.id.title));
		assertEquals("1", textIn(week, R.id.friday));
		assertEquals("0", textIn(week, R.id.saturday));
		assertEquals("31/12/2099", textIn(week, R.id.endDate));
	}

	@Test
	public void paperSettingWeekStaysWhenTheScreenIsMadeAgain() throws Exception
	{
		configure("Z01", "R01");
		Activity summary = invoiceSummary(login("admin", "admin123"), "C1002");
		AppTestSupport.contextMenu((ListView) summary.findViewById(android.R.id.list), 0, "Paper Setting");
		// The activity is built from the intent the summary started, rather than through next(),
		// so the test holds a controller it can recreate.
		ActivityController<PaperSettingActivity> screen = Robolectric.buildActivity(PaperSettingActivity.class,
				shadowOf(summary).getNextStartedActivity()).setup();
		idle();
		shadowOf((ListView) screen.get().findViewById(R.id.paperSettingListView)).performItemClick(0);
		idle();

		// After recreation the restored dialog must still show the week that was opened before.
		screen.recreate();
		idle();
		assertEquals("COU", textIn(dialog(screen.get()), R.id.title));
	}

	@Test
	public void paperStopDetailShowsTheCustomerAndFetchesStopsBetweenTheDates() throws Exception
	{
		configure("Z01", "R01");
		LocalDate today = LocalDate.now();
		Activity detail = menu(invoiceSummary(login("admin", "admin123"), "C1001"), 0, "Paper Stop");
		ListView stops = (ListView) detail.findViewById(R.id.listview);

		assertEquals("Lee Wei Ming", text(detail, R.id.customerName));
		// The date range starts two months before today and ends today.
		assertEquals(today.minusMonths(2).format(DAY), text(detail, R.id.fromDateSelector));
		assertEquals(today.format(DAY), text(detail, R.id.toDateSelector));
		assertEquals(2, ((ListView) detail.findViewById(R.id.paperSettingListView)).getAdapter().getCount());
		// The customer's stop begins in two days, after the first range.
		assertEquals(0, stops.getAdapter().getCount());

		// Moving the end date ten days ahead brings the stop that starts in two days into range.
		pickDate(detail.findViewById(R.id.toDateSelector), today.plusDays(10));
		click(detail, R.id.fetch);
		stops = (ListView) detail.findViewById(R.id.listview);
		assertEquals(1, stops.getAdapter().getCount());
		assertEquals(today.plusDays(2).format(DAY), textIn(row(stops, 0), R.id.name));
	}

	@Test
	public void paperStopDetailFromTheConsolidatedListKeepsItsDates() throws Exception
	{
		configure("Z01", "R01");
		String today = LocalDate.now().format(DAY);
		Activity home = login("admin", "admin123");
		// Home's paper stop button opens the consolidated list, and Search there uses its default
		// dates.
		click(home, R.id.paperStop);
		Activity consolidated = next(home);
		click(consolidated, R.id.search);
		ListView rows = rows(consolidated);

		// Today only C1008's stop begins.
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(rows).performItemClick(0);
		Activity detail = next(consolidated);
		assertEquals("C1008", text(detail, R.id.customerCode));
		// The detail keeps the consolidated list's one-day range instead of its own default of two
		// months.
		assertEquals(today, text(detail, R.id.fromDateSelector));
		assertEquals(today, text(detail, R.id.toDateSelector));
		assertEquals("BIZ", textIn(row((ListView) detail.findViewById(R.id.listview), 0), R.id.code));
	}

	@Test
	@Config(shadows = { RealTabHostShadow.class, RealTabHostShadow.Spec.class })
	public void addedTemporaryStopsShowInTheTemporaryStopsTab() throws Exception
	{
		configure("Z01", "R01");
		LocalDate from = LocalDate.now().plusDays(20);
		Activity list = open(login("admin", "admin123"));
		click(list, R.id.search);
		int c1001 = position(rows(list), "C1001");
		Activity stop = menu(list, c1001, "Add Paper Stop");
		ListView papers = (ListView) stop.findViewById(R.id.listview);

		assertEquals(2, papers.getAdapter().getCount());
		// Only the first paper gets dates; Stop All copies them to the other paper, as the next
		// assertion checks on row 1.
		pickDate(row(papers, 0).findViewById(R.id.fromDate), from);
		pickDate(row(papers, 0).findViewById(R.id.toDate), from.plusDays(5));
		click(stop, R.id.stopAll);
		assertEquals(from.format(DAY), ((PaperStop) papers.getAdapter().getItem(1)).getFromDate());
		save(stop);
		assertTrue(stop.isFinishing());

		FragmentActivity info = (FragmentActivity) menu(list, c1001, "Customer Info");
		ListView stops = (ListView) fragment(info, TempStopFragment.class).getView().findViewById(R.id.listview);
		// Three stops: the seeded one plus the two just added.
		assertEquals(3, stops.getAdapter().getCount());
	}

	@Test
	public void stopAllNeedsTheFirstPapersDatesAndSaveSendsOnlyDatedPapers() throws Exception
	{
		configure("Z01", "R01");
		LocalDate from = LocalDate.now().plusDays(20);
		Activity list = open(login("admin", "admin123"));
		click(list, R.id.search);
		Activity stop = menu(list, position(rows(list), "C1001"), "Add Paper Stop");
		ListView papers = (ListView) stop.findViewById(R.id.listview);

		// Save stays hidden until a paper has both a from date and a to date.
		assertFalse(stop.findViewById(R.id.right_button).isShown());
		pickDate(row(papers, 1).findViewById(R.id.fromDate), from);
		assertFalse(stop.findViewById(R.id.right_button).isShown());
		pickDate(row(papers, 1).findViewById(R.id.toDate), from);
		click(stop, R.id.stopAll);
		// Stop All copies only the first paper's dates, so it is refused while that paper has
		// none, and row 0 stays empty.
		assertEquals(stop.getString(R.string.select_dates_of_first_paper), ShadowToast.getTextOfLatestToast());
		assertEquals("", textIn(row(papers, 0), R.id.fromDate));
		// Only the second paper has dates when saving, so it is the only stop sent.
		save(stop);

		Activity detail = menu(invoiceSummary(login("admin", "admin123"), "C1001"), 0, "Paper Stop");
		// The to date is set first, so at no point does the from date lie after the to date.
		pickDate(detail.findViewById(R.id.toDateSelector), from);
		pickDate(detail.findViewById(R.id.fromDateSelector), from);
		click(detail, R.id.fetch);
		ListView stops = (ListView) detail.findViewById(R.id.listview);
		assertEquals(1, stops.getAdapter().getCount());
		// The single stop found is the second paper's, which shows that the undated first paper
		// was not saved.
		assertEquals("YTH", textIn(row(stops, 0), R.id.code));
	}

	/** Saves on the add stops screen and confirms. */
	static void save(Activity stop)
	{
		// Presses Save and confirms the dialog that follows.
		click(stop, R.id.right_button);
		answer(DialogInterface.BUTTON_POSITIVE);
	}
}
