/*
 * Lets the user build a customer filter in a left-side drawer and shows the matching customers in
 * a CustomerListFragment placed in the content frame. The zone and route spinners are filled from
 * SOAP calls, or from local tables when offline. Each list starts with an "All" entry whose id is
 * empty. When the stored filter setting is on, both spinners are disabled and set to the zone and
 * route held in settings. Tapping the drawable on the block, drop point or address field starts a
 * search activity, and onActivityResult writes the result back into that field.
 */
package com.daltarex.newspapertracking;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.daltarex.newspapertracking.fragment.CustomerListFragment;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.view.CustomEditText;
import com.daltarex.newspapertracking.view.OnDrawableClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomerListActivity extends BaseActivity implements OnDrawableClickListener {

	/** UI */
	private ImageButton							mDrawerIcon;
	private Button								mSearch;
	private DrawerLayout						mDrawerLayout;
	private RadioGroup							mCustomerType;
	private Spinner								mCustomerGroup;
	private CustomEditText						mBlock;
	private Spinner								mZone;
	private Spinner								mRoute;
	private CustomEditText						mDropPoint;
	private CustomEditText						mAddress;

	/** Drawer Toggle */
	private ActionBarDrawerToggle				mDrawerToggle;

	/** List Data */
	private List<HashMap<String, String>>		zoneList;
	/**
	 * routeList, like zoneList, holds maps with "id" and "name" keys. A spinner position indexes
	 * straight into its list, so a list and its adapter must stay in the same order.
	 */
	private List<HashMap<String, String>>		routeList;

	/** Adapter */
	private SimpleAdapter						zoneAdapter;
	private SimpleAdapter						routeAdapter;

	/** Static Helper */
	private static UIHelper						helper;
	
	/** Database Helper */
	private DBHelper							dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_customer, true);
		setTitle(R.string.customer);

		helper = new UIHelper(getApplicationContext());
		dbHelper = new DBHelper(getApplicationContext());

		mDrawerIcon = (ImageButton) findViewById(R.id.left_button);
		mSearch = (Button) findViewById(R.id.search);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mCustomerType = (RadioGroup) findViewById(R.id.customerType);
		mCustomerGroup = (Spinner) findViewById(R.id.customerGroup);
		mBlock = (CustomEditText) findViewById(R.id.block);
		mZone = (Spinner) findViewById(R.id.zone);
		mRoute = (Spinner) findViewById(R.id.route);
		mDropPoint = (CustomEditText) findViewById(R.id.dropPoint);
		mAddress = (CustomEditText) findViewById(R.id.address);
		
		/** Set Drawable Click Listener */
		mBlock.setDrawableClickListener(this);
		mDropPoint.setDrawableClickListener(this);
		mAddress.setDrawableClickListener(this);

		zoneList = new ArrayList<HashMap<String, String>>();
		routeList = new ArrayList<HashMap<String, String>>();

		// Add "All" item to both collections
		HashMap<String, String> map = new HashMap<String, String>();
		// One map instance serves as the "All" entry of both lists. Its empty id is what the
		// search and the search activities receive when no specific zone or route is picked.
		map.put("id", "");
		map.put("name", "All");

		zoneList.add(map);
		routeList.add(map);
		
		// With the filter setting on, the user cannot change zone or route; loadZone and loadRoute
		// then select the stored ids.
		mZone.setEnabled(!settings.isFilterEnabled());
		mRoute.setEnabled(!settings.isFilterEnabled());

		zoneAdapter = new SimpleAdapter(this, zoneList, android.R.layout.simple_spinner_item,
			new String[] { "name" }, new int[] { android.R.id.text1 });
		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mZone.setAdapter(zoneAdapter);

		// Online, the zone list arrives later through ZoneListener. Offline, the "zone" table is
		// read synchronously on the main thread, and a parse error is only printed, leaving just
		// "All".
		if (!settings.isDeviceOffline()) {
			new SoapAccessTask(this, "fncGetZone", null, new ZoneListener()).execute();				
		}
		else {
			try {
				loadZone(new JSONArray(dbHelper.getDataFromTable("zone")));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		routeAdapter = new SimpleAdapter(this, routeList, android.R.layout.simple_spinner_item,
			new String[] { "name" }, new int[] { android.R.id.text1 });
		routeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRoute.setAdapter(routeAdapter);

		// The route load starts only after routeAdapter exists, because loadRoute calls
		// notifyDataSetChanged on it.
		if (!settings.isDeviceOffline()) {
			new SoapAccessTask(this, "fncGetRoute", null, new RouteListener()).execute();			
		}
		else {
			try {
				loadRoute(new JSONArray(dbHelper.getDataFromTable("route")));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		mDrawerIcon.setImageResource(R.drawable.ic_drawer);
		mDrawerIcon.setVisibility(View.VISIBLE);
		mDrawerLayout.setFocusableInTouchMode(false);
		// Locked closed means a swipe cannot open the drawer. The icon, the search button and back
		// open or close it through explicit calls.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		// The two string resources only describe the open and closed states for accessibility; the
		// overridden callbacks do nothing beyond calling the superclass.
		mDrawerToggle = new ActionBarDrawerToggle(this, /* Host Activity */
		mDrawerLayout, /* Drawer Layout Object */
		R.drawable.ic_drawer, /* Nav Drawer Image To Replace 'Up' Caret */
		R.string.customer, /* 'Open Drawer' Description */
		R.string.product_code /* 'Close Drawer' Description */
		) {
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
					mDrawerLayout.closeDrawer(Gravity.START);
				}
				else {
					mDrawerLayout.openDrawer(Gravity.START);
				}
			}
		});

		mSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Each search builds a new fragment from the current drawer values, replaces
					// whatever list is in the content frame, then closes the drawer.
					Fragment fragment = new CustomerListFragment();

					Bundle args = new Bundle();
					// The "customerType" argument comes from the group spinner through
					// getCustomerType, and "customerGroup" comes from the shop/house radio buttons
					// through getCustomerGroup.
					args.putString("customerType", getCustomerType());
					args.putString("customerGroup", getCustomerGroup());
					args.putString("block", mBlock.getText().toString());
					// Spinner position maps directly to the list, so position 0 gives the empty
					// "All" id.
					args.putString("zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
					args.putString("route", routeList.get(mRoute.getSelectedItemPosition()).get("id"));
					args.putString("dropPoint", mDropPoint.getText().toString());
					args.putString("address1", mAddress.getText().toString());
					fragment.setArguments(args);

					FragmentManager fragmentManager = getSupportFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

					mDrawerLayout.closeDrawer(Gravity.START);
				}
				catch (Exception e) {
					// Any exception is only printed here, so the drawer stays open and the
					// previous list remains.
					e.printStackTrace();
				}
			}
		});

		// Only on a fresh start is the drawer opened automatically, so the filter is seen first.
		// After recreation this code leaves the drawer alone.
		if (savedInstanceState == null) {
			mDrawerIcon.performClick();
		}
	}

	/**
	 * Maps the checked radio button to "RS" for shop and "HH" for house; no selection or any other
	 * button gives "".
	 */
	private String getCustomerGroup() {
		String result;

		switch (mCustomerType.getCheckedRadioButtonId()) {
			case R.id.shop:
				result = "RS";
				break;
			case R.id.house:
				result = "HH";
				break;
			default:
				result = "";
				break;
		}

		return result;
	}

	/**
	 * Maps the spinner's text: "Own" becomes "O" and "SPH" becomes "S", while "All" and any other
	 * text become "". The cast expects the spinner to hold plain strings.
	 */
	private String getCustomerType() {
		String selectedItem = (String) mCustomerGroup.getSelectedItem();
		return (selectedItem.equals("All")) ? "" : (selectedItem.equals("Own")) ? "O"
			: (selectedItem.equals("SPH")) ? "S" : "";
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle's drawer indicator in line with the drawer's state once the activity's
		// saved state has been restored.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes configuration changes to the toggle so the indicator matches the new
		// configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Appends one entry per JSON object after "All", then refreshes the adapter. With the filter
	 * on, selected is the matching index plus one, to step over "All". For example, a stored zone
	 * id equal to the third object's ID (i = 2) selects position 3, and no match leaves position
	 * 0. Entries are appended, so a second call would duplicate them.
	 */
	private void loadZone(JSONArray jsonArray) {
		try {
			int length = jsonArray.length();
			int selected = 0;
			for (int i = 0; i < length; i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", jsonArray.getJSONObject(i).getString("ID"));
				map.put("name", jsonArray.getJSONObject(i).getString("Name"));
				
				// IDs compare case-insensitively, and if several objects match, the last one wins
				// because selected is overwritten.
				if (settings.isFilterEnabled() && settings.getZoneId()
					.equalsIgnoreCase(jsonArray.getJSONObject(i).getString("ID"))) {
					selected = i + 1;
				}

				zoneList.add(map);
			}

			zoneAdapter.notifyDataSetChanged();
			
			if (settings.isFilterEnabled()) {
				mZone.setSelection(selected);
			}
		}
		catch (JSONException e) {
			// A missing ID or Name stops the loop. Entries added before it stay in zoneList, but
			// the adapter is not refreshed and no selection is made.
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * Works like loadZone for routes, checked against the stored route id. The position is the
	 * index plus one because "All" sits at position 0.
	 */
	private void loadRoute(JSONArray jsonArray) {
		try {
			int length = jsonArray.length();
			int selected = 0;
			for (int i = 0; i < length; i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", jsonArray.getJSONObject(i).getString("ID"));
				map.put("name", jsonArray.getJSONObject(i).getString("Name"));
				
				if (settings.isFilterEnabled() && settings.getRouteId()
					.equalsIgnoreCase(jsonArray.getJSONObject(i).getString("ID"))) {
					selected = i + 1;
				}

				routeList.add(map);
			}

			routeAdapter.notifyDataSetChanged();
			
			if (settings.isFilterEnabled()) {
				mRoute.setSelection(selected);
			}
		}
		catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * On success it runs loadZone. On failure the spinner keeps only "All", and the toast tells
	 * whether the network was missing or the request failed.
	 */
	class ZoneListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadZone(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			}
			else {
				helper.showLongToast(R.string.error_retriving_zone_list);
			}
		}
	}

	/**
	 * Works like ZoneListener for routes, but uses the generic data error message instead of the
	 * zone-specific one.
	 */
	class RouteListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadRoute(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			}
			else {
				helper.showLongToast(R.string.error_retriving_data);
			}
		}
	}

	@Override
	public void onDrawableClick(View v, DrawablePosition target) {
		// Only taps on the right-hand drawable start a search. The request code is sent both as an
		// extra and to startActivityForResult, and onActivityResult uses it to choose the field to
		// fill.
		if (target == DrawablePosition.RIGHT) {
			Intent requestIntent;
			switch (v.getId()) {
				case R.id.block:
					requestIntent = new Intent(getApplicationContext(), SearchBlockActivity.class);
					// The block search receives the selected zone id, which is empty when "All" is
					// chosen.
					requestIntent.putExtra("Zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
					requestIntent.putExtra("RequestCode", SEARCH_BLOCK);
					startActivityForResult(requestIntent, SEARCH_BLOCK);
					break;
				case R.id.dropPoint:
					requestIntent = new Intent(getApplicationContext(), SearchActivity.class);
					requestIntent.putExtra("RequestCode", SEARCH_DROP_POINT);
					startActivityForResult(requestIntent, SEARCH_DROP_POINT);
					break;
				case R.id.address:
					// The address search also receives the current zone id and the block text
					// typed so far.
					requestIntent = new Intent(getApplicationContext(), SearchActivity.class);
					requestIntent.putExtra("Zone", zoneList.get(mZone.getSelectedItemPosition()).get("id"));
					requestIntent.putExtra("Block", mBlock.getText().toString());
					requestIntent.putExtra("RequestCode", SEARCH_ADDRESS);
					startActivityForResult(requestIntent, SEARCH_ADDRESS);
					break;
				default:
					ALog.e("Unknown Drawable Clicked");
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled here. A cancelled search leaves the field unchanged
		// and is passed to the base class.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case SEARCH_BLOCK:
					mBlock.setText(data.getStringExtra("BlockNo"));
					break;
				case SEARCH_DROP_POINT:
					mDropPoint.setText(data.getStringExtra("DropPointCode"));
					break;
				case SEARCH_ADDRESS:
					mAddress.setText(data.getStringExtra("Address"));
					break;
				default:
					// An unexpected request code with a successful result is only logged.
					ALog.e("Unknown Request Code : %d", requestCode);
					break;
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/* Back closes the drawer if it is open */
	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a second press with the drawer closed leaves the
		// activity.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		}
		else {
			super.onBackPressed();
		}
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The database helper is closed only here, because the offline zone and route reads in
		// onCreate need it open.
		dbHelper.closeDB();
	}
}
