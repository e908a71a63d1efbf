/*
 * Collects paper-stop search filters in a side drawer (date range, zone and route spinners, block,
 * drop point, driver, delivery man) and shows a PaperStopListFragment built from them in the
 * content frame. The zone and route spinners each start with one "All" entry with an empty id.
 * Rows loaded from the server by SoapAccessTask callbacks are appended after it. Tapping the right
 * drawable of a text field opens a search activity, and onActivityResult writes the chosen code
 * back. Printing reads the static lists last filled by PaperStopListFragment and sends either the
 * selected rows or all rows to Printer, together with the Bundle built by the latest search.
 */
package com.daltarex.newspapertracking;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltarex.newspapertracking.fragment.PaperStopListFragment;
import com.daltarex.newspapertracking.helper.Printer;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.PaperStopPOJO;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.CustomEditText;
import com.daltarex.newspapertracking.view.DatePickerFragment;
import com.daltarex.newspapertracking.view.OnDrawableClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ConsolidatedPaperStopActivity extends BaseActivity implements OnDrawableClickListener
{
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ImageButton mDrawerIcon;
	/**
	 * Static, so it holds the button found by the most recently created instance of this activity.
	 */
	public static ImageButton mPrint;
	private CustomEditText mBlock;

	private Button mSearch;
	private TextView mFromDateSelector;
	private TextView mToDateSelector;
	/**
	 * Months are kept 1-based here; they are shifted to 0-based only when handed to a date picker.
	 */
	private int fromDate, fromMonth, fromYear, toDate, toMonth, toYear;
	private Spinner mZone;
	private Spinner mRoute;
	private CustomEditText mDropPoint;
	private CustomEditText mDriver;
	private CustomEditText mDeliveryMan;
	/**
	 * Index i of zoneList is spinner position i, which is how the search and block-search code
	 * turn a selected position into a zone id.
	 */
	private List<HashMap<String, String>> zoneList;
	private List<HashMap<String, String>> routeList;
	private SimpleAdapter zoneAdapter;
	private SimpleAdapter routeAdapter;
	public List<HashMap<String, String>> paperStopList;
	/**
	 * Replaced by the fragment's list on each print press; the initial empty list is not read
	 * before that.
	 */
	public static List<PaperStopPOJO> PaperStopPOJOList = new ArrayList<>();
	private List<String> headerZoneList;
	/**
	 * Filled with copies of the selected rows on each print press.
	 */
	public List<HashMap<String, String>> SelectpaperStopList = new ArrayList<>();
	private UIHelper helper;
	/**
	 * Set only by the search button, then reused by the print button as the filter description.
	 */
	private Bundle args;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_consolidated_paper_stop, true);
		setTitle(R.string.paper_stop);

		// Initialize helper
		helper = new UIHelper(getApplicationContext());

		// Initialize views
		mDrawerIcon = (ImageButton) findViewById(R.id.left_button);
		mPrint = (ImageButton) findViewById(R.id.right_button);
		mSearch = (Button) findViewById(R.id.search);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mFromDateSelector = (TextView) findViewById(R.id.fromDateSelector);
		mToDateSelector = (TextView) findViewById(R.id.toDateSelector);
		mZone = (Spinner) findViewById(R.id.zone);
		mRoute = (Spinner) findViewById(R.id.route);
		mBlock = (CustomEditText) findViewById(R.id.block);
		mDropPoint = (CustomEditText) findViewById(R.id.dropPoint);
		mDriver = (CustomEditText) findViewById(R.id.driver);
		mDeliveryMan = (CustomEditText) findViewById(R.id.deliveryMan);
		mDropPoint.setDrawableClickListener(this);
		mDriver.setDrawableClickListener(this);
		mDeliveryMan.setDrawableClickListener(this);
		mBlock.setDrawableClickListener(this);

		

		// Initialize lists
		zoneList = new ArrayList<HashMap<String, String>>();
		routeList = new ArrayList<HashMap<String, String>>();
		paperStopList = new ArrayList<HashMap<String, String>>();
		headerZoneList = new ArrayList<String>();
		// Add default values to zone and route
		HashMap<String, String> map = new HashMap<String, String>();
		// One map instance is added to both lists, so position 0 of either spinner yields id ""
		// and name "All".
		map.put("id", "");
		map.put("name", "All");
		zoneList.add(map);
		routeList.add(map);

		// Check for filters
		mZone.setEnabled(!settings.isFilterEnabled());
		mRoute.setEnabled(!settings.isFilterEnabled());

		// Prepare Zone adapter
		zoneAdapter = new SimpleAdapter(this, zoneList, android.R.layout.simple_spinner_item, new String[] { "name" },
				new int[] { android.R.id.text1 });
		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mZone.setAdapter(zoneAdapter);
		/* Populate zones from server */
		(new SoapAccessTask(this, "fncGetZone", null, new ZoneListener())).execute();

		// Prepare Route adapter
		routeAdapter = new SimpleAdapter(this, routeList, android.R.layout.simple_spinner_item, new String[] { "name" },
				new int[] { android.R.id.text1 });
		routeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRoute.setAdapter(routeAdapter);
		/* Populate routes from server */
		(new SoapAccessTask(this, "fncGetRoute", null, new RouteListener())).execute();

		// Adjust the left and right icons
		mDrawerIcon.setImageResource(R.drawable.ic_drawer);
		mDrawerIcon.setVisibility(View.VISIBLE);
		mPrint.setImageResource(R.drawable.ic_print);
		
		mDrawerLayout.setFocusableInTouchMode(false);
		// Locked closed so swiping cannot open the drawer; the drawer icon and the first-launch
		// performClick open it with openDrawer.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.customer,
				R.string.product_code) {
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(Gravity.START))
					mDrawerLayout.closeDrawer(Gravity.START);
				else
					mDrawerLayout.openDrawer(Gravity.START);
			}
		});
		mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {

					// Each search builds a new fragment, so the list always reflects the field
					// values at the moment of the click.
					Fragment fragment = new PaperStopListFragment();
					args = new Bundle();
					args.putString("fromDate", mFromDateSelector.getText().toString());
					args.putString("toDate", mToDateSelector.getText().toString());
					// The spinner position indexes zoneList directly; this relies on the list and
					// adapter keeping the same order.
					args.putString("zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
					args.putString("zone_name", zoneList.get(mZone.getSelectedItemPosition()).get("name"));
					args.putString("route", routeList.get(mRoute.getSelectedItemPosition()).get("id"));
					args.putString("dropPoint", mDropPoint.getText().toString());
					args.putString("driver", mDriver.getText().toString());
					args.putString("deliveryMan", mDeliveryMan.getText().toString());
					args.putString("block", mBlock.getText().toString());
					Log.i("BLOCK", "" + mBlock.getText().toString());

					fragment.setArguments(args);
					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

					mDrawerLayout.closeDrawer(Gravity.START);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// Update from date and to date
		fromDate = toDate = serverDate;
		fromMonth = toMonth = serverMonth;
		fromYear = toYear = serverYear;
		mFromDateSelector.setText(new StringBuilder().append(Util.appendZeroIfNeeded(fromDate)).append("/")
				.append(Util.appendZeroIfNeeded(fromMonth)).append("/").append(fromYear).toString());

		mToDateSelector.setText(new StringBuilder().append(Util.appendZeroIfNeeded(toDate)).append("/")
				.append(Util.appendZeroIfNeeded(toMonth)).append("/").append(toYear).toString());

		/** Update To and From date */
		mFromDateSelector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger lift opens the picker and is consumed, so one tap opens one
				// dialog; other events return false and pass through.
				if (MotionEvent.ACTION_UP == event.getAction()) {
					showFromDatePicker();
					return true;
				} else {
					return false;
				}
			}
		});
		mToDateSelector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					showToDatePicker();
					return true;
				} else {
					return false;
				}
			}
		});

		// Open the drawer when the activity is first created
		if (savedInstanceState == null)
			mDrawerIcon.performClick();

		mPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared first so repeated print presses do not accumulate rows from earlier
				// presses.
				SelectpaperStopList.clear();
				try 
				{
					
					// These static fields hold whatever the fragment last built, so printing
					// reflects the most recent search result.
					paperStopList = PaperStopListFragment.paperStopList;
					headerZoneList = PaperStopListFragment.headerZoneList;
					PaperStopPOJOList = PaperStopListFragment.PaperStopPOJOList;

					int selecedCheckbox = PaperStopPOJO.getSelectedcheckbox();

					Log.i("paperStopList", ""+paperStopList);
					Log.i("headerZoneList", ""+String.valueOf(headerZoneList));
					Log.i("PaperStopPOJOList", ""+PaperStopPOJOList);
					
					// When the selected count equals the row count, every row counts as selected
					// and the full list and its zone headers print unchanged. Otherwise only the
					// selected rows are copied. For example, with 10 rows and 3 ticked, this
					// branch copies those 3 rows.
					if (paperStopList.size() != selecedCheckbox) 
					{
						List<String> tempheaderZoneList = new ArrayList<String>();

						// Row i of paperStopList is paired with entry i of PaperStopPOJOList, so
						// the two lists must stay index-aligned.
						for (int i = 0; i < paperStopList.size(); i++) 
						{
							PaperStopPOJO paperstop = PaperStopPOJOList.get(i);
							if (paperstop.isSelected()) 
							{
								HashMap<String, String> map = new HashMap<String, String>();
								// Copies eleven fields of the row into a new map for the printer.
								map.put("Position", paperStopList.get(i).get("Position"));
								map.put("customerCode", paperStopList.get(i).get("customerCode"));
								map.put("customerName", paperStopList.get(i).get("customerName"));
								map.put("address1", paperStopList.get(i).get("address1"));
								map.put("zone", paperStopList.get(i).get("zone"));
								map.put("BGColor", paperStopList.get(i).get("BGColor"));
								map.put("Mode", paperStopList.get(i).get("Mode"));
								map.put("block", paperStopList.get(i).get("block"));
								map.put("unitNo", paperStopList.get(i).get("unitNo"));
								map.put("ProductCode", paperStopList.get(i).get("ProductCode"));
								map.put("Date", paperStopList.get(i).get("Date"));

								SelectpaperStopList.add(map);

								// Adding Header of Zone in Array...
								if (tempheaderZoneList.size() == 0) 
								{
									tempheaderZoneList.add(paperStopList.get(i).get("zone"));
								}
								else 
								{
									boolean exists = tempheaderZoneList.contains(paperStopList.get(i).get("zone"));
									if (exists == false) {
										tempheaderZoneList.add(paperStopList.get(i).get("zone"));
									}
								}
							}
						}
						Log.i("tempheaderZoneList", ""+ tempheaderZoneList.toString());
						// The printer address comes from settings; an IllegalArgumentException
						// anywhere in this block is reported as a printer configuration error.
						Printer printer = new Printer(ConsolidatedPaperStopActivity.this,ConsolidatedPaperStopActivity.this.settings.getPrinterMacAddress());
						printer.printPaperStopList(SelectpaperStopList,args,tempheaderZoneList);
					} 
					else 
					{
						Printer printer = new Printer(ConsolidatedPaperStopActivity.this,ConsolidatedPaperStopActivity.this.settings.getPrinterMacAddress());
						printer.printPaperStopList(paperStopList,args,headerZoneList);
					}
				} 
				catch (IllegalArgumentException e) 
				{
					helper.showLongToast(R.string.error_configure_printer);
				}

			}
		});
	}
	

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after the onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/** Show From Date Picker */
	private void showFromDatePicker() {
		// The picker receives a 0-based month (fromMonth - 1), and the callback adds 1 back,
		// keeping the field 1-based.
		DatePickerFragment datePicker = createDatePicker(new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

				fromDate = selectedDay;
				fromMonth = selectedMonth + 1;
				fromYear = selectedYear;
				mFromDateSelector.setText(new StringBuilder().append(Util.appendZeroIfNeeded(fromDate)).append("/")
						.append(Util.appendZeroIfNeeded(fromMonth)).append("/").append(fromYear).toString());
			}
		}, fromYear, fromMonth - 1, fromDate);
		// The tag names the dialog in the fragment manager.
		datePicker.show(getSupportFragmentManager(), "From Date Picker");
	}

	/** Show To Date Picker */
	private void showToDatePicker() {
		// Same month conversion as the from-date picker, applied to the to-date fields.
		DatePickerFragment datePicker = createDatePicker(new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

				toDate = selectedDay;
				toMonth = selectedMonth + 1;
				toYear = selectedYear;
				mToDateSelector.setText(new StringBuilder().append(Util.appendZeroIfNeeded(toDate)).append("/")
						.append(Util.appendZeroIfNeeded(toMonth)).append("/").append(toYear).toString());
			}
		}, toYear, toMonth - 1, toDate);
		datePicker.show(getSupportFragmentManager(), "To Date Picker");
	}

	/** Handle drawable sub view click */
	@Override
	public void onDrawableClick(View target, DrawablePosition position) {
		// Only taps on the right drawable open a search screen; other drawable positions are
		// ignored.
		if (position == DrawablePosition.RIGHT) {
			switch (target.getId()) {
			case R.id.block:
				Intent intent = new Intent(getApplicationContext(), SearchBlockActivity.class);
				// Passes the selected zone's id, which is "" when "All" is selected.
				intent.putExtra("Zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
				// The request codes SEARCH_BLOCK, SEARCH_DROP_POINT, SEARCH_DRIVER and
				// SEARCH_DELIVERY_MAN must match the cases in onActivityResult. SearchActivity also
				// gets its code as the "RequestCode" extra.
				startActivityForResult(intent, SEARCH_BLOCK);
				break;

			case R.id.dropPoint:
				// The drop point, driver and delivery man searches share SearchActivity and differ
				// only in their request code.
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				intent.putExtra("RequestCode", SEARCH_DROP_POINT);
				startActivityForResult(intent, SEARCH_DROP_POINT);
				break;

			case R.id.driver:
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				intent.putExtra("RequestCode", SEARCH_DRIVER);
				startActivityForResult(intent, SEARCH_DRIVER);
				break;

			case R.id.deliveryMan:
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				intent.putExtra("RequestCode", SEARCH_DELIVERY_MAN);
				startActivityForResult(intent, SEARCH_DELIVERY_MAN);
				break;

			default:
				// Only reached if another view registers this activity as its drawable listener.
				ALog.e("Unknown Drawable Clicked");
				break;
			}
		}
	}

	/** Handle result of activity returned */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or other non-OK results go to the superclass. OK results with an unknown code
		// are only logged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SEARCH_BLOCK:
				// Each request code reads its own extra key from the returned intent and fills the
				// matching field.
				mBlock.setText(data.getStringExtra("BlockNo"));
				break;

			case SEARCH_DROP_POINT:
				mDropPoint.setText(data.getStringExtra("DropPointCode"));
				break;

			case SEARCH_DRIVER:
				mDriver.setText(data.getStringExtra("DriverCode"));
				break;

			case SEARCH_DELIVERY_MAN:
				mDeliveryMan.setText(data.getStringExtra("DeliveryManCode"));
				break;

			default:
				ALog.e("Unknown Request Code : %d", requestCode);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Handle back key can close drawer */
	@Override
	public void onBackPressed() {
		// Back closes an open drawer first, and only leaves the screen when the drawer is already
		// closed.
		if (mDrawerLayout.isDrawerOpen(Gravity.START))
			mDrawerLayout.closeDrawer(Gravity.START);
		else
			super.onBackPressed();
	}

	/** Callback that fills the zone list with data from the server */
	class ZoneListener implements SoapAccessTask.CallbackInterface {
		/**
		 * Server rows are appended after the "All" entry, so row i lands at spinner position i+1.
		 * If the configured zone id matches row i = 2, position becomes 3. With no match, position
		 * stays 0 and "All" is selected. Ids are compared ignoring case, and a later match
		 * overrides an earlier one.
		 */
		public void onSuccess(JSONArray entries) {
			try {
				HashMap<String, String> map;
				int position = 0;

				for (int i = 0, len = entries.length(); i < len; i++) {
					map = new HashMap<String, String>();
					map.put("id", entries.getJSONObject(i).getString("ID"));
					map.put("name", entries.getJSONObject(i).getString("Name"));
					if (settings.isFilterEnabled()
							&& settings.getZoneId().equalsIgnoreCase(entries.getJSONObject(i).getString("ID"))) {
						// Zone filter is set, change the selection
						position = i + 1;
					}
					zoneList.add(map);
				}
				// this is used for automatic selection of the previously selected zone in filter
				zoneAdapter.notifyDataSetChanged();
				// The adapter is notified before the selection is set, so the chosen position
				// already exists in the spinner.
				if (settings.isFilterEnabled())
					mZone.setSelection(position);
			} catch (JSONException e) {
				// Rows parsed before the failing entry stay in the list and are shown; the error
				// text goes to a dialog.
				zoneAdapter.notifyDataSetChanged();
				helper.showErrorDialog(Log.getStackTraceString(e));
			}
		}

		public void onFailure(SoapAccessTask.ErrorType error) {
			// A missing network gets its own message; any other failure gets the generic zone-list
			// message.
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
				helper.showLongToast(R.string.no_network);
			else
				helper.showLongToast(R.string.error_retriving_zone_list);
		}
	}

	/** Callback that fills the route list with data from the server */
	class RouteListener implements SoapAccessTask.CallbackInterface {
		@Override
		public void onSuccess(JSONArray entries) {
			try {
				HashMap<String, String> map;
				int position = 0;
				for (int i = 0, len = entries.length(); i < len; i++) {
					map = new HashMap<String, String>();
					map.put("id", entries.getJSONObject(i).getString("ID"));
					map.put("name", entries.getJSONObject(i).getString("Name"));
					if (settings.isFilterEnabled()
							&& settings.getRouteId().equalsIgnoreCase(entries.getJSONObject(i).getString("ID"))) {
						// Route filter is set, change the selection
						position = i + 1;
					}
					routeList.add(map);
				}

				// this is used for automatic selection of the previously selected route in filter
				routeAdapter.notifyDataSetChanged();
				// Selects the configured route only when the filter is enabled, which is also when
				// the route spinner is disabled.
				if (settings.isFilterEnabled())
					mRoute.setSelection(position);
			} catch (JSONException e) {
				// Keeps and shows any routes parsed before the bad entry.
				routeAdapter.notifyDataSetChanged();
				helper.showErrorDialog(Log.getStackTraceString(e));
			}
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			// Same network check as for zones, but other failures show the generic data-retrieval
			// message.
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
				helper.showLongToast(R.string.no_network);
			else
				helper.showLongToast(R.string.error_retriving_data);
		}
	}

		
}
