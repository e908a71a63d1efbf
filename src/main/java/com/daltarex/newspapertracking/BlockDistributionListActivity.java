/*
 * Shows the distribution rows returned by a SOAP call for a chosen date, zone, route, block and
 * drop point, grouped by block in an expandable list, and can print them. onCreate first seeds
 * both spinners with an "All" entry. It then starts two asynchronous SOAP calls whose listeners
 * append the server's zones and routes and, when the settings filter is on, preselect the stored
 * zone and route. The search button hides the list, shows progress and sends the current
 * selections. Its listener builds sorted block headers and per-block unit rows, which the list
 * adapter and the printer both read. Block and drop point can be filled from search screens
 * through the right-hand drawables and onActivityResult.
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

public class BlockDistributionListActivity extends BaseActivity implements OnDrawableClickListener
{
	private ExpandableListView 				 expandableListView;
	private TextView           				 mDateSelector;
	private Spinner            				 mZone;
	private Spinner            				 mRoute;
	private CustomEditText     				 mBlock;
	private CustomEditText     				 mDropPoint;
	private Button             				 mFetch;
	private ImageButton        				 print;

	private int                				 date;
	private int                				 month;
	private int                				 year;

	private UIHelper           				 helper;
	private ExpandableListAdapter 		  	 adapter;
	private List<HashMap<String, String>>    zoneList;
	private List<HashMap<String, String>>    routeList;
	private SimpleAdapter                   routeAdapter;
	private SimpleAdapter                   zoneAdapter;
	private List<String>                     headerDataList;
	private HashMap<String, List<HashMap<String, String>>> childDataList;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		setContentView(savedInstanceState, R.layout.activity_distribution_list, true);
		setTitle(R.string.block_distribution_list);

		helper  = new UIHelper(getApplicationContext());
		// Replaces the SettingsManager built in setContentView with one bound to the application
		// context.
		settings = new SettingsManager(getApplicationContext());
		expandableListView = (ExpandableListView) findViewById(R.id.distributionListView);
		mDateSelector      = (TextView) findViewById(R.id.dateSelector);
		mZone              = (Spinner) findViewById(R.id.zoneSpinner);
		mRoute             = (Spinner) findViewById(R.id.routeSpinner);
		mBlock             = (CustomEditText) findViewById(R.id.block);
		mDropPoint         = (CustomEditText) findViewById(R.id.dropPoint);
		mFetch             = (Button) findViewById(R.id.search);
		print              = (ImageButton) findViewById(R.id.right_button);
		
		print.setImageResource(R.drawable.ic_print);

		// set Zone and Route adapter
		zoneList    = new ArrayList<HashMap<String, String>>();;
		routeList   = new ArrayList<HashMap<String, String>>();

		// One map object sits at index 0 of both lists, so position 0 in either spinner means
		// "All" and sends an empty id.
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("id"  , ""); 
		map.put("name", "All");
		zoneList.add(map);
		routeList.add(map);

		zoneAdapter  = new SimpleAdapter(this , zoneList, android.R.layout.simple_spinner_item, new String[] { "name" }, new int[] { android.R.id.text1 });
		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mZone.setAdapter(zoneAdapter);

		routeAdapter = new SimpleAdapter(this, routeList, android.R.layout.simple_spinner_item, new String[] { "name" }, new int[] { android.R.id.text1 });
		routeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRoute.setAdapter(routeAdapter);

		// Both calls run asynchronously and may finish in either order. Each listener only appends
		// to its own list, after the "All" entry.
		new SoapAccessTask(this, "fncGetRoute", null, new RouteListener()).execute();
		new SoapAccessTask(this , "fncGetZone" , null, new ZoneListener()).execute();

		// These fields hold a one-based month; showDatePicker converts it for the dialog.
		date   = serverDate;
		month  = serverMonth;
		year   = serverYear;

		mDateSelector.setText(new StringBuilder().append(Util.appendZeroIfNeeded(date)).append("/")
				.append(Util.appendZeroIfNeeded(month)).append("/").append(year));

		expandableListView.setEmptyView(findViewById(android.R.id.empty));

		mBlock.setDrawableClickListener(this);
		mDropPoint.setDrawableClickListener(this);


		// With the filter on, the zone stays fixed to the one ZoneListener preselects from
		// settings. The route spinner stays enabled.
		mZone.setEnabled(!settings.isFilterEnabled()); //if filter ON, then disable zone spinners

		mDateSelector.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				boolean handledHere = false;

				// Only the finger-up event opens the picker, so one tap opens one dialog rather
				// than one per touch event.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					showDatePicker();
					handledHere = true;
				}
				return handledHere;
			}
		});
		mFetch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The progress views stay up until the listener's onSuccess or onFailure swaps
				// them back.
				showViews(false, R.id.distributionListView);
				showViews(true, R.id.progressViews);

				List<PropertyInfo> params = new ArrayList<PropertyInfo>();

				params.add(newPropertyInfo("sDate", mDateSelector.getText().toString()));
				// Spinner positions index straight into the lists because the adapters display
				// those same lists. With "All" selected, zone or route is sent as "".
				params.add(newPropertyInfo("Zone", zoneList.get(mZone.getSelectedItemPosition()).get("id")));
				params.add(newPropertyInfo("Route", routeList.get(mRoute.getSelectedItemPosition()).get("id")));
				params.add(newPropertyInfo("Block", mBlock.getText().toString()));
				params.add(newPropertyInfo("DropPoint", mDropPoint.getText().toString()));

				new SoapAccessTask(getApplicationContext(), "fncGetDistributionListAll", params, new GetDistributionListAllListener()).execute();
			}
		});
		print.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// More than 20 blocks are refused with a message instead of being printed.
				if (headerDataList.size() > 20 )
				{
					helper.showLongToast(R.string.restriction_messgae);
				}
				else 
				{
					try 
					{
						// An IllegalArgumentException from creating or running the printer is
						// reported as a printer configuration error.
						Printer printer = new Printer(BlockDistributionListActivity.this, settings.getPrinterMacAddress());
						printer.setOnCompletionListener(new Printer.OnCompletionListener() 
						{
							@Override
							public void onCompleted() 
							{
								helper.showLongToast(R.string.printed_successfully);
							}
						});
						printer.printBlockDistributionList(headerDataList, childDataList);
					} 
					catch (IllegalArgumentException e) 
					{
						helper.showLongToast(R.string.error_configure_printer);
					}
				}
			}
		});
	}

	private void showDatePicker()
	{
		DatePickerFragment datePicker = createDatePicker(new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(final DatePicker view, final int selectedYear, final int selectedMonth,
					final int selectedDate)
			{
				date  = selectedDate;
				// DatePickerDialog months run from 0 to 11. Picking March gives selectedMonth 2
				// and a stored month of 3. The reverse conversion is the month - 1 passed to
				// createDatePicker below.
				month = selectedMonth + 1;
				year  = selectedYear;

				mDateSelector.setText(new StringBuilder().append(Util.appendZeroIfNeeded(date)).append("/")
						.append(Util.appendZeroIfNeeded(month)).append("/").append(year));
			}
		}, year, month - 1, date);

		datePicker.show(getSupportFragmentManager(), "Date Picker");
	}

	@Override
	public void onDrawableClick(final View v, final DrawablePosition target)
	{
		// Clicks on any other drawable of the two fields are ignored.
		if (target == DrawablePosition.RIGHT)
		{
			Intent requestIntent;

			switch (v.getId())
			{
				case R.id.block:
					requestIntent = new Intent(getApplicationContext(), SearchBlockActivity.class);
					// The search screen receives the selected zone id, or "" when "All" is
					// selected.
					requestIntent.putExtra("Zone",  zoneList.get(mZone.getSelectedItemPosition()).get("id"));

					// Request codes SEARCH_BLOCK and SEARCH_DROP_POINT must match the cases in
					// onActivityResult.
					startActivityForResult(requestIntent, SEARCH_BLOCK);
					break;
				case R.id.dropPoint:
					requestIntent = new Intent(getApplicationContext(), SearchActivity.class);
					requestIntent.putExtra("RequestCode", SEARCH_DROP_POINT);

					startActivityForResult(requestIntent, SEARCH_DROP_POINT);
					break;
				default:
					ALog.e("Unknown Drawable Clicked");
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Cancelled results go to the superclass, so data is only read when the search screen
		// returned RESULT_OK.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case SEARCH_BLOCK:
					mBlock.setText(data.getStringExtra("BlockNo"));
					break;
				case SEARCH_DROP_POINT:
					mDropPoint.setText(data.getStringExtra("DropPointCode"));
					break;
				default:
					ALog.e("Unknown Request Code : %d", requestCode);
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Appends the server's zones after "All", so the JSON entry at index i ends up at spinner
	 * position i + 1.
	 */
	class ZoneListener implements SoapAccessTask.CallbackInterface
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onSuccess(final JSONArray json)
		{
			try
			{
				int position  = 0;
				int len       = json.length();
				for (int i = 0; i < len; i++)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", json.getJSONObject(i).getString("ID"));
					map.put("name", json.getJSONObject(i).getString("Name"));
					// IDs are matched ignoring case. With no match, position stays 0 and "All" is
					// selected. With several matches, the last one wins.
					if(settings.isFilterEnabled() && settings.getZoneId().equalsIgnoreCase(json.getJSONObject(i).getString("ID")))
					{
						position = i+1;//index 0:selects All
					}
					zoneList.add(map);
				}
				// The adapter learns of the appended rows before the selection is set, so the
				// preselected position exists. For example, a stored zone id matching the entry at
				// i = 2 selects position 3.
				zoneAdapter.notifyDataSetChanged();
				if(settings.isFilterEnabled())					
				{
					mZone.setSelection(position);
				}
			}
			catch (JSONException e)
			{
				// A malformed entry ends the loop, so zones after it are not added, and the user
				// gets both the stack trace dialog and a toast.
				helper.showErrorDialog(Log.getStackTraceString(e));
				helper.showLongToast(R.string.error_retriving_zone_list);
			}
		}

		@Override
		public void onFailure(final SoapAccessTask.ErrorType error)
		{
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
			{
				helper.showLongToast(R.string.no_network);
			}
			else
			{
				helper.showLongToast(R.string.error_retriving_zone_list);
			}
		}
	}

	/**
	 * Works like ZoneListener with two differences. The selection is set even with the filter off,
	 * where position stays 0 and "All" is chosen. A malformed entry closes the screen.
	 */
	private class RouteListener implements SoapAccessTask.CallbackInterface
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onSuccess(final JSONArray json)
		{
			try
			{
				int len 	  = json.length();
				int position  = 0;
				for (int i = 0; i < len; i++)
				{
					HashMap<String, String> map = new HashMap<String, String>();
					if(settings.isFilterEnabled() && settings.getRouteId().equalsIgnoreCase(json.getJSONObject(i).getString("ID")))
					{
						position = i + 1;//index 0:selects All
					}
					map.put("id", json.getJSONObject(i).getString("ID"));
					map.put("name", json.getJSONObject(i).getString("Name"));
					routeList.add(map);
				}
				routeAdapter.notifyDataSetChanged();
				mRoute.setSelection(position);
			}
			catch (JSONException e)
			{
				helper.showErrorDialog(Log.getStackTraceString(e));
				finish();
			}
		}

		@Override
		public void onFailure(final SoapAccessTask.ErrorType error)
		{
			// Other failures leave the route spinner with only "All" and show no message.
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
			{
				helper.showLongToast(R.string.no_network);
			}
		}
	}

	private class GetDistributionListAllListener implements SoapAccessTask.CallbackInterface
	{
		@SuppressWarnings("synthetic-access")
		@Override
		public void onSuccess(final JSONArray json)
		{
			showViews(false, R.id.progressViews);
			showViews(true, R.id.distributionListView);

			// The HashSet gives each block one header however many rows share it. The sort at the
			// end then puts the headers in a fixed order.
			HashSet<String> headerDataSet = new HashSet<String>();

			for (int i = 0; i < json.length(); i++)
			{
				try
				{
					headerDataSet.add(json.getJSONObject(i).getString("Block"));
				}
				catch (JSONException e)
				{
					// A row without a Block is reported and skipped, and the loop goes on with the
					// next row.
					helper.showErrorDialog(Log.getStackTraceString(e));
				}
			}

			headerDataList   = new ArrayList<String>(headerDataSet);
			childDataList    = new HashMap<String, List<HashMap<String, String>>>();

			// Example: rows for blocks B2, B1 and B2 give the headers B1 and B2. B2 then holds two
			// children, each made of UnitNo and ProductCode.
			for (int j = 0; j < json.length(); j++)
			{
				try
				{
					JSONObject temp = json.getJSONObject(j);
					List<HashMap<String, String>> list;
					HashMap<String, String> map  = new HashMap<String, String>();

					map.put("UnitNo",  temp.getString("UnitNo"));
					map.put("ProductCode",  temp.getString("ProductCode"));

					if (childDataList.containsKey(temp.getString("Block")))
					{
						list = childDataList.get(temp.getString("Block"));
					}
					else
					{
						list	= new ArrayList<HashMap<String, String>>();
						childDataList.put(temp.getString("Block"), list);
					}
					list.add(map);
				}
				catch (JSONException e)
				{
					// A row missing a field is reported and left out of its block's children.
					helper.showErrorDialog(Log.getStackTraceString(e));
				}
			}
			Collections.sort(headerDataList);
			// The print button is shown only when there is at least one block to print.
			Util.showViews(headerDataList.size() > 0, print);

			adapter = new ExpandableListAdapter(BlockDistributionListActivity.this, headerDataList, childDataList);
			expandableListView.setAdapter(adapter);
		}

		@Override
		public void onFailure(final SoapAccessTask.ErrorType error)
		{
			// Progress is swapped back on failure too, so the screen leaves the progress state
			// either way.
			showViews(false, R.id.progressViews);
			showViews(true, R.id.distributionListView);

			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
			{
				helper.showLongToast(R.string.no_network);
			}
			else
			{
				helper.showLongToast(R.string.error_retriving_data);
			}
		}
	}
}
