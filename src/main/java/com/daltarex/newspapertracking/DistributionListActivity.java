/*
 * Lets the user filter a distribution list by date, zone, route, block and drop point, fetch it
 * from a SOAP service, show it grouped by block in an expandable list, and print it. onCreate
 * seeds both spinners with an "All" entry and starts two asynchronous lookups whose listeners,
 * ZoneListener and RouteListener, append the real zones and routes behind that entry. The fetch
 * button sends the current filter to "fncGetDistributionList", and GetDistributionListListener
 * rebuilds headerDataList and childDataList from the reply. The print button reads those two
 * fields, so it works on whatever the last successful fetch produced.
 */
package com.daltarex.newspapertracking;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltarex.newspapertracking.adapter.ExpandableListAdapter;
import com.daltarex.newspapertracking.helper.Printer;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.CustomEditText;
import com.daltarex.newspapertracking.view.DatePickerFragment;
import com.daltarex.newspapertracking.view.OnDrawableClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class DistributionListActivity extends BaseActivity implements
		OnDrawableClickListener {

	private ImageButton print;
	private TextView mDateSelector;
	private Spinner mZone;
	private Spinner mRoute;
	private CustomEditText mBlock;
	private CustomEditText mDropPoint;
	private Button mFetch;

	private SimpleAdapter zoneAdapter;
	private SimpleAdapter routeAdapter;
	/**
	 * Backing lists for the two spinners; index 0 is always the "All" entry with an empty id, so a
	 * spinner position indexes straight into its list and position 0 sends "" as the filter value.
	 */
	private List<HashMap<String, String>> zoneList;
	private List<HashMap<String, String>> routeList;

	private UIHelper helper;
	/**
	 * The chosen date, with month stored 1-based (1 to 12); it is shown in mDateSelector as
	 * day/month/year and that text is what the fetch sends as sDate.
	 */
	private int date;
	private int month;
	private int year;

	private ExpandableListView expandableListView;

	/**
	 * Sorted distinct Block values from the last fetch; childDataList maps each of those blocks to
	 * its rows, each row holding only UnitNo and ProductCode.
	 */
	private List<String> headerDataList;
	private HashMap<String, List<HashMap<String, String>>> childDataList;
	private ExpandableListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_distribution_list,
				true);

		setTitle(R.string.distribution_list);
		helper = new UIHelper(getApplicationContext());
		settings = new SettingsManager(getApplicationContext());

		expandableListView = (ExpandableListView) findViewById(R.id.distributionListView);

		mDateSelector = (TextView) findViewById(R.id.dateSelector);
		mZone = (Spinner) findViewById(R.id.zoneSpinner);
		mRoute = (Spinner) findViewById(R.id.routeSpinner);
		mBlock = (CustomEditText) findViewById(R.id.block);
		mDropPoint = (CustomEditText) findViewById(R.id.dropPoint);
		mFetch = (Button) findViewById(R.id.search);
		print = (ImageButton) findViewById(R.id.right_button);
		print.setImageResource(R.drawable.ic_print);

		zoneList = new ArrayList<HashMap<String, String>>();
		routeList = new ArrayList<HashMap<String, String>>();
		// One map instance serves as the "All" entry at index 0 of both spinner lists.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", "");
		map.put("name", "All");
		zoneList.add(map);
		routeList.add(map);
		zoneAdapter = new SimpleAdapter(this, zoneList,
				android.R.layout.simple_spinner_item,
				new String[] { "name" },
				new int[] { android.R.id.text1 });
		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mZone.setAdapter(zoneAdapter);
		
		routeAdapter = new SimpleAdapter(this, routeList,
				android.R.layout.simple_spinner_item,
				new String[] { "name" },
				new int[] { android.R.id.text1 });
		routeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRoute.setAdapter(routeAdapter);
		
		// The two lookups run independently and may finish in either order; each listener only
		// appends to its own list, so neither depends on the other.
		new SoapAccessTask(this, "fncGetRoute", null, new RouteListener())
		.execute();
		new SoapAccessTask(this, "fncGetZone", null, new ZoneListener())
				.execute();

		// The picker starts on the server date held by the base activity rather than the device
		// clock.
		date = serverDate;
		month = serverMonth;
		year = serverYear;
		mDateSelector.setText(Util.appendZeroIfNeeded(date) + "/"
				+ Util.appendZeroIfNeeded(month) + "/" + year);

		expandableListView.setEmptyView(findViewById(android.R.id.empty));
		mBlock.setDrawableClickListener(this);
		mDropPoint.setDrawableClickListener(this);
		// With the filter enabled the zone is locked; ZoneListener later moves the selection to
		// the configured zone.
		mZone.setEnabled(!settings.isFilterEnabled());
		mDateSelector.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP opens the picker and only that event is consumed, so one tap
				// opens one dialog instead of one per touch event.
				boolean handled = false;
				if (MotionEvent.ACTION_UP == event.getAction()) {
					showDatePicker();
					handled = true;
				}
				return handled;
			}
		});

		mFetch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress views replace the list until either listener callback swaps them
				// back, on success or failure.
				showViews(false, R.id.distributionListView);
				showViews(true, R.id.progressViews);
				List<PropertyInfo> params = new ArrayList<PropertyInfo>();
				params.add(newPropertyInfo("sDate", mDateSelector.getText().toString()));
				params.add(newPropertyInfo("Zone",
						zoneList.get(mZone.getSelectedItemPosition()).get("id")));
				params.add(newPropertyInfo("Route", routeList.get(mRoute.getSelectedItemPosition()).get("id")));
				params.add(newPropertyInfo("Block", mBlock.getText()
						.toString()));
				params.add(newPropertyInfo("DropPoint", mDropPoint.getText()
						.toString()));
				new SoapAccessTask(getApplicationContext(),
						"fncGetDistributionList", params, 
						new GetDistributionListListener()).execute();
			}
		});

		print.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// More than 20 blocks are refused with a message instead of being printed.
				if (headerDataList.size() > 20) {
					helper.showLongToast(R.string.restriction_messgae);
					return;
				}

				// An IllegalArgumentException while creating or running the printer is reported as
				// a printer configuration problem rather than crashing the screen.
				try {
					Printer printer = new Printer(DistributionListActivity.this, settings.getPrinterMacAddress());
					printer.setOnCompletionListener(new Printer.OnCompletionListener() {
						
						@Override
						public void onCompleted() {
							helper.showLongToast(R.string.printed_successfully);
						}
					});
					
					printer.printBlockDistributionList(headerDataList, childDataList);
	
				} catch (IllegalArgumentException e) {
					helper.showLongToast(R.string.error_configure_printer);
				}
			}
		});
	}

	/**
	 * DatePicker months are 0-based, so the stored month is passed as month - 1 and the callback
	 * adds 1 back; picking the third month gives selectedMonth 2, stored as 3.
	 */
	private void showDatePicker() {
		DatePickerFragment datePicker = createDatePicker(
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int selectedYear,
							int selectedMonth, int selectedDay) {
						date = selectedDay;
						month = selectedMonth + 1;
						year = selectedYear;
						mDateSelector.setText(Util.appendZeroIfNeeded(date) + "/"
								+ Util.appendZeroIfNeeded(month) + "/" + year);
					}
				}, year, month - 1, date);
		datePicker.show(getSupportFragmentManager(), "Date Picker");
	}

	@Override
	public void onDrawableClick(View v, DrawablePosition target) {
		if (target == DrawablePosition.RIGHT) {
			switch (v.getId()) {
			case R.id.block:
				Intent blockIntent = new Intent(getApplicationContext(),
						SearchBlockActivity.class);
				blockIntent.putExtra("Zone", zoneList
						.get(mZone.getSelectedItemPosition()).get("id"));
				startActivityForResult(blockIntent, SEARCH_BLOCK);
				break;
			case R.id.dropPoint:
				Intent searchIntent = new Intent(getApplicationContext(),
						SearchActivity.class);
				searchIntent.putExtra("RequestCode", SEARCH_DROP_POINT);
				startActivityForResult(searchIntent, SEARCH_DROP_POINT);
				break;

			default:
				ALog.e("Unknown Drawable Clicked");
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SEARCH_BLOCK:
				mBlock.setText(data.getStringExtra("BlockNo"));
				break;
			case SEARCH_DROP_POINT:
				mDropPoint.setText(data.getStringExtra("DropPointCode"));
				break;

			default:
				ALog.e("Unknown Request Code : %d", requestCode);
				break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class GetDistributionListListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			showViews(false, R.id.progressViews);
			showViews(true, R.id.distributionListView);
			// The first pass collects each distinct block once; a row that fails to parse shows an
			// error dialog and the loop continues with the next row.
			HashSet<String> headerDataSet = new HashSet<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					headerDataSet.add(jsonArray.getJSONObject(i).getString(
							"Block"));
				} catch (JSONException e) {
					helper.showErrorDialog(Log.getStackTraceString(e));
				}
			}
			headerDataList = new ArrayList<String>(headerDataSet);
			childDataList = new HashMap<String, List<HashMap<String, String>>>();
			// The second pass groups rows under their block. For rows with blocks A, B, A the
			// result is headers [A, B], with two rows under A and one under B.
			for (int j = 0; j < jsonArray.length(); j++) {
				try {
					JSONObject temp = jsonArray.getJSONObject(j);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("UnitNo", temp.getString("UnitNo"));
					map.put("ProductCode", temp.getString("ProductCode"));
					List<HashMap<String, String>> list;
					if (childDataList.containsKey(temp.getString("Block"))) {
						list = childDataList.get(temp.getString("Block"));
					} else {
						list = new ArrayList<HashMap<String, String>>();
						childDataList.put(temp.getString("Block"), list);
					}

					list.add(map);
				} catch (JSONException e) {
					helper.showErrorDialog(Log.getStackTraceString(e));
				}
			}
			// Sorting is needed because HashSet order is unspecified; it is string order, so "10"
			// sorts before "9".
			Collections.sort(headerDataList);
			Util.showViews(headerDataList.size() > 0, print);
			// A fresh adapter is built on each fetch, replacing any earlier result in the list.
			adapter = new ExpandableListAdapter(DistributionListActivity.this,
					headerDataList, childDataList);
			expandableListView.setAdapter(adapter);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			showViews(false, R.id.progressViews);
			showViews(true, R.id.distributionListView);
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_data);
			}
		}

	}

	/**
	 * Appends each returned zone after "All". When the filter is on and the configured zone id
	 * matches row i, case ignored, the spinner selects i + 1; for example a match at i = 2 selects
	 * position 3.
	 */
	class ZoneListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			try {
				HashMap<String, String> map;
				int spinnerIndex = 0;
				for (int i = 0; i < jsonArray.length(); i++) {
					map = new HashMap<String, String>();
					map.put("id", jsonArray.getJSONObject(i).getString("ID"));
					map.put("name",
							jsonArray.getJSONObject(i).getString("Name"));
					// the "All" entry occupies index 0 of the spinner
					if (settings.isFilterEnabled()
							&& settings.getZoneId()
							.equalsIgnoreCase(jsonArray.getJSONObject(i).getString("ID"))) {
						spinnerIndex = i + 1;
					}
					zoneList.add(map);
				}
				zoneAdapter.notifyDataSetChanged();
				if(settings.isFilterEnabled()){
					mZone.setSelection(spinnerIndex);
				}
			} catch (JSONException e) {
				helper.showErrorDialog(Log.getStackTraceString(e));
				helper.showLongToast(R.string.error_retriving_zone_list);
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

	/**
	 * Same layout as the zone lookup, but the selection is always applied, so it falls back to
	 * position 0, "All", when the filter is off or no id matches. A parse error closes the screen,
	 * and only the no-network failure is reported to the user.
	 */
	private class RouteListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			try {
				int spinnerIndex = 0;
				HashMap<String, String> map;
				for (int i = 0; i < jsonArray.length(); i++) {
					map = new HashMap<String, String>();
					// the "All" entry occupies index 0 of the spinner
					if(settings.isFilterEnabled() && settings.getRouteId().equalsIgnoreCase(jsonArray.getJSONObject(i).getString("ID"))) {
						spinnerIndex = i + 1;
					}
					map.put("id", jsonArray.getJSONObject(i).getString("ID"));
					map.put("name",
							jsonArray.getJSONObject(i).getString("Name"));
					routeList.add(map);
				}
				routeAdapter.notifyDataSetChanged();
				mRoute.setSelection(spinnerIndex);
			} catch (JSONException e) {
				helper.showErrorDialog(Log.getStackTraceString(e));
				finish();
			}
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} 
		}

	}
}
