/*
 * Shows a paper stop summary screen. A drawer holds a from-date field and a zone spinner, and the
 * search button puts a PaperStopSummaryFragment built from those choices into the content frame.
 * The zone list starts with an "All" entry and is filled asynchronously by ZoneListener from the
 * fncGetZone SOAP call; when filtering is on, ZoneListener preselects the configured zone. The
 * date starts at the base class's server date and is changed through a DatePickerFragment. The
 * print button takes the lists held statically by PaperStopListFragment, together with the last
 * search arguments, and hands them to Printer.
 */
package com.daltarex.newspapertracking;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltarex.newspapertracking.fragment.PaperStopListFragment;
import com.daltarex.newspapertracking.fragment.PaperStopSummaryFragment;
import com.daltarex.newspapertracking.helper.Printer;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.DatePickerFragment;
import com.daltarex.newspapertracking.view.OnDrawableClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PaperStopSliderActivity extends BaseActivity implements OnDrawableClickListener {

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Each entry maps "id" and "name". zoneList keeps an "All" entry with an empty id at position
	 * 0, so spinner positions match list indexes directly.
	 */
	private List<HashMap<String, String>> routeList, zoneList;
	private SimpleAdapter routeAdapter;
	private SimpleAdapter zoneAdapter;
	private UIHelper helper;
	private ImageButton mDrawerIcon;
	/**
	 * Static, so other classes can reach the print button; its click handler is set at the end of
	 * onCreate.
	 */
	public static ImageButton mPrint;
	private TextView mFromDateSelector;
	private Spinner mZone;
	/**
	 * Overwritten on each print with the list held by PaperStopListFragment.
	 */
	public List<HashMap<String, String>> paperStopList;
	private Button mSearch;
	private List<String> headerZoneList;
	/**
	 * Arguments of the most recent search; the print handler passes this same bundle to Printer,
	 * so the printout uses the date and zone of the shown summary.
	 */
	private Bundle args;
	/**
	 * Day, 1-based month and year of the from date; the to fields get the same server date in
	 * onCreate and are not changed afterwards.
	 */
	private int fromDate;
	private int fromMonth;
	private int fromYear;
	private int toDate;
	private int toMonth;
	private int toYear;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.paperstop_summary, true);

		setTitle(R.string.paper_stop_summary);

		helper = new UIHelper(getApplicationContext());
		mDrawerIcon = (ImageButton) findViewById(R.id.left_button);
		mPrint = (ImageButton) findViewById(R.id.right_button);
		mSearch = (Button) findViewById(R.id.search);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_summary);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		mFromDateSelector = (TextView) findViewById(R.id.sum_dateSelector);
		mZone = (Spinner) findViewById(R.id.sum_zone);

		zoneList = new ArrayList<HashMap<String, String>>();
		routeList = new ArrayList<HashMap<String, String>>();
		paperStopList = new ArrayList<HashMap<String, String>>();
		headerZoneList = new ArrayList<String>();

		HashMap<String, String> m;
		m = new HashMap<String, String>();
		m.put("id", "");
		m.put("name", "All");
		// "All" is added before the server zones arrive, so ZoneListener's positions are offset by
		// one.
		zoneList.add(m);
		// With filtering on, the zone spinner is locked and ZoneListener preselects the
		// configured zone.
		mZone.setEnabled(!settings.isFilterEnabled());
		zoneAdapter = new SimpleAdapter(this, zoneList,
				android.R.layout.simple_spinner_item, new String[] { "name" },
				new int[] { android.R.id.text1 });
		zoneAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mZone.setAdapter(zoneAdapter);
		// Runs asynchronously; until ZoneListener appends the server zones, the spinner offers
		// only "All".
		new SoapAccessTask(PaperStopSliderActivity.this, "fncGetZone", null,
				new ZoneListener()).execute();

		routeAdapter = new SimpleAdapter(this, routeList,
				android.R.layout.simple_spinner_item, new String[] { "name" },
				new int[] { android.R.id.text1 });
		routeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mDrawerIcon.setImageResource(R.drawable.ic_drawer);
		mDrawerIcon.setVisibility(View.VISIBLE);
		mPrint.setImageResource(R.drawable.ic_print);

		mDrawerLayout.setFocusableInTouchMode(false);
		// Locked closed so the drawer can't be swiped open; the icon's click handler and
		// onBackPressed open and close it instead.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerToggle = new ActionBarDrawerToggle(this, // host Activity
				mDrawerLayout, // DrawerLayout object
				R.drawable.ic_drawer, // nav drawer icon to replace 'Up' caret
				R.string.customer, // "open drawer" description
				R.string.product_code // "close drawer" description
		) {

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}
		};
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
					mDrawerLayout.closeDrawer(GravityCompat.START);
				else
					mDrawerLayout.openDrawer(GravityCompat.START);
			}
		});
		this.mSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Each search builds a fresh fragment and argument bundle and replaces
					// whatever summary is currently shown.
					Fragment fragment = new PaperStopSummaryFragment();
					args = new Bundle();
					args.putString("fromDate", mFromDateSelector.getText().toString());
					// The selected position indexes zoneList directly, so choosing "All" sends an
					// empty zone id.
					args.putString("zone", zoneList.get(
							mZone.getSelectedItemPosition()).get("id"));
					args.putString("zone_name", zoneList.get(
							mZone.getSelectedItemPosition()).get("name"));
					fragment.setArguments(args);
					FragmentManager fragmentManager = PaperStopSliderActivity.this
							.getSupportFragmentManager();
					fragmentManager
							.beginTransaction()
							.replace(R.id.content_frame_summary, fragment)
							.commit();
					mDrawerLayout.closeDrawer(GravityCompat.START);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});

		// All date fields start at the server date held by the base class and are shown as
		// day/month/year.
		fromDate = toDate = serverDate;
		fromMonth = toMonth = serverMonth;
		fromYear = toYear = serverYear;

		mFromDateSelector.setText(Util.appendZeroIfNeeded(fromDate) + "/"
				+ Util.appendZeroIfNeeded(fromMonth) + "/" + fromYear);
		mFromDateSelector.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				// Only the finger-up event opens the picker and is consumed; other events return
				// false so the view handles them normally.
				if (MotionEvent.ACTION_UP == event.getAction())
					showFromDatePicker();
				else
					consumed = false;
				return consumed;
			}
		});
		// On a fresh start the drawer is opened, so the user begins at the search form; it is not
		// opened again after recreation.
		if (savedInstanceState == null) {
			mDrawerIcon.performClick();
		}

		mPrint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					try {
					// Reads static lists that PaperStopListFragment fills, so the printout
					// reflects the list it loaded most recently.
					paperStopList = PaperStopListFragment.paperStopList;
					headerZoneList = PaperStopListFragment.headerZoneList ;
					Log.i("paperStopList", paperStopList+"");
					Log.i("headerZoneList", String.valueOf(headerZoneList));
					Printer p = new Printer(PaperStopSliderActivity.this,
							settings.getPrinterMacAddress());
					p.printPaperStopList(paperStopList, args, headerZoneList);
					}catch(IllegalArgumentException e){
						helper.showLongToast(R.string.error_configure_printer);
					}
				
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle can update itself for the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	private void showFromDatePicker() {
		// The picker opens at the current from date. Its month is 0-based, so one is subtracted
		// here and added back in onDateSet: picking the third month gives monthOfYear 2, stored as
		// 3.
		DatePickerFragment datePicker = createDatePicker(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dateOfMonth) {
				fromDate = dateOfMonth;
				fromMonth = monthOfYear + 1;
				fromYear = year;
				mFromDateSelector.setText(Util.appendZeroIfNeeded(fromDate)
						+ "/" + Util.appendZeroIfNeeded(fromMonth) + "/"
						+ fromYear);
			}

		}, fromYear, fromMonth - 1, fromDate);

		datePicker.show(getSupportFragmentManager(), "From Date Picker");
	}

	@Override
	public void onDrawableClick(View v, DrawablePosition target) {
		// The switch has only a default case, so every right-side drawable click is just logged.
		if (target == DrawablePosition.RIGHT)
			switch (v.getId()) {
			default:
				ALog.e("Unknown Drawable Clicked");
				break;
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK result is only logged with its request code; any other result goes to the
		// base class.
		if (Activity.RESULT_OK == resultCode)
			ALog.e("Unknown Request Code : %d", requestCode);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; the screen is left only when the drawer is already
		// closed.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
			mDrawerLayout.closeDrawer(GravityCompat.START);
		else
			super.onBackPressed();
	}

	/**
	 * Appends each server route to routeList and refreshes routeAdapter; with filtering on, it
	 * computes i + 1 for the route matching the configured id.
	 */
	class RouteListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray result) {
			try {
				HashMap<String, String> m;
				int selectedRoute = 0;
				for (int i = 0, j = result.length(); i < j; i++) {
					m = new HashMap<String, String>();
					m.put("id", result.getJSONObject(i).getString("ID"));
					m.put("name", result.getJSONObject(i).getString("Name"));
					if (settings.isFilterEnabled())
						if (settings.getRouteId().equalsIgnoreCase(
								result.getJSONObject(i).getString("ID")))
							selectedRoute = i + 1;
					routeList.add(m);
				}
				routeAdapter.notifyDataSetChanged();

				settings.isFilterEnabled();
			} catch (JSONException e) {
				// A parse error shows the stack trace in a dialog; rows added before the error
				// stay in the list.
				helper.showErrorDialog(Log.getStackTraceString(e));
			}
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			// A missing network and other failures get separate messages.
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_data);
			}
		}
	}

	/**
	 * Callback for fncGetZone: appends each server zone after "All", refreshes the adapter and,
	 * with filtering on, selects the configured zone.
	 */
	class ZoneListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray result) {
			try {
				HashMap<String, String> m;
				int index = 0;
				for (int i = 0, j = result.length(); i < j; i++) {
					m = new HashMap<String, String>();
					m.put("id", result.getJSONObject(i).getString("ID"));
					m.put("name", result.getJSONObject(i).getString("Name"));
					if (settings.isFilterEnabled())
						if (settings.getZoneId().equalsIgnoreCase(
								result.getJSONObject(i).getString("ID")))
							index = i + 1;
					zoneList.add(m);
				}
				zoneAdapter.notifyDataSetChanged();
				// The selection is set after notifyDataSetChanged, so the target position already
				// exists in the adapter.
				if (settings.isFilterEnabled()) {
					mZone.setSelection(index);
				}
			} catch (JSONException e) {
				helper.showErrorDialog(Log.getStackTraceString(e));
			}
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_zone_list);
			}
		}
	}
	
}
