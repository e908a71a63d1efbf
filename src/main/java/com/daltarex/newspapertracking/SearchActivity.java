/*
 * Lets the user pick one record from a searchable list and hands its code and name back to the
 * calling activity as result extras. The integer "RequestCode" extra read in onCreate decides the
 * title, the data source and the extra names written in onItemClick. When the device is online,
 * rows come from a SoapAccessTask whose listener calls loadSearchList. Offline, they are read from
 * DBHelper on a worker thread and passed to loadSearchList through runOnUiThread. loadSearchList
 * builds originalList and the adapter, whose filter narrows filteredList as the search text
 * changes.
 */
package com.daltarex.newspapertracking;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Search Activity<br/>
 * This activity will search and return the selected item,
 * chosen by the {@code RequestCode} extra of the calling intent.
 */
public class SearchActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private static final String LOG_TAG = "Seach Activity";
	
	private UIHelper helper;

	private ListView mListView;

	private EditText mSearchText;

	private SimpleAdapter adapter;
	
	/**
	 * Every row parsed from the last load; the filter always searches this list and never modifies
	 * it.
	 */
	private List<HashMap<String, String>> originalList;

	/**
	 * The list the adapter displays. It starts as a copy of originalList and publishResults
	 * refills it in place, so it must stay a separate object from originalList.
	 */
	private List<HashMap<String, String>> filteredList;

	/**
	 * The chosen search type, read once in onCreate and read again in loadSearchList and
	 * onItemClick; 0 when the extra is missing, which falls to the default branches.
	 */
	private int requestCode;
	
	private DBHelper dbHelper;
	
	/**
	 * Map key and JSON field for the first column; not final because the address search renames it
	 * before any data is loaded.
	 */
	private String KEY_ID = "ID";
	
	/**
	 * Map key and JSON field for the second column, also renamed by the address search.
	 */
	private String KEY_NAME = "Name";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_search, true);

		Intent requestIntent = getIntent();
		requestCode = requestIntent.getIntExtra("RequestCode", 0);
		
		dbHelper = new DBHelper(getApplicationContext());
		
		settings = new SettingsManager(getApplicationContext());

		mSearchText = (EditText) findViewById(R.id.inputForm);
		mListView = (ListView) findViewById(R.id.listview);
		showViews(true, R.id.progressViews);

		// The ListView shows this view whenever the adapter has no rows, for example when a filter
		// matches nothing.
		mListView.setEmptyView(findViewById(android.R.id.empty));

		((TextView) findViewById(R.id.column1)).setText(R.string.code);
		((TextView) findViewById(R.id.column2)).setText(R.string.name);
		// Hides the third header column, since list rows show only code and name.
		showViews(false, R.id.column3);

		helper = new UIHelper(this);

		// Each case sets the title and starts one load, either a web service call or a database
		// read; every successful load ends in loadSearchList, and a failed call ends in the error
		// overload that closes the activity.
		switch (requestCode) {
		case SEARCH_VENDOR:
			setTitle(R.string.search_vendor);
			/* Check whether device offline
			 * so that we will retrieve data from internal database
			 */
			if (!settings.isDeviceOffline()) {
				new SoapAccessTask(this, "fncGetVendor", null,
						new SoapAccessTaskListener()).execute();
			} else {
				loadDataInBackground("vendor");
			}
			break;
		case SEARCH_PRODUCT_GROUP:
			setTitle(R.string.search_product_group);
			if (!settings.isDeviceOffline()) {
				new SoapAccessTask(this, "fncGetProductGroup", null,
						new SoapAccessTaskListener()).execute();
			} else {
				loadDataInBackground("product_group");
			}
			break;
		case SEARCH_PRODUCT:
			setTitle(R.string.search_product);
			if (!settings.isDeviceOffline()) {
				new SoapAccessTask(this, "fncGetProduct", null,
						new SoapAccessTaskListener()).execute();
			} else {
				new Thread() {
					@Override
					public void run() {
						try {
							// The database read and the parsing run off the UI thread; only the
							// finished array is handed back to the UI thread.
							final JSONArray jsonArray = new JSONArray(
									dbHelper.getProducts());

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadSearchList(jsonArray);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			break;
		case SEARCH_RETAIL_CUSTOMER:
			final String zone;
			setTitle(R.string.search_retail_customer);
			
			// With the filter setting on, only customers of the configured zone are requested;
			// otherwise an empty zone string is sent to both the web service and the database
			// query.
			if (settings.isFilterEnabled()) {
				zone = settings.getZoneId();
			} else {
				zone = "";
			}
			
			/* Check whether device offline
			 * so that we will retrieve data from internal database
			 */
			if (!settings.isDeviceOffline()) {
				// make PropertyInfo list
				List<PropertyInfo> list = new ArrayList<PropertyInfo>();
				list.add(newPropertyInfo("Zone", zone));

				// invoke asynchronous web service caller
				new SoapAccessTask(this, "fncGetRetailCustomer", list,
						new SoapAccessTaskListener()).execute();
			} else {
				
				new Thread() {
					@Override
					public void run() {
						try {
							final JSONArray jsonArray = new JSONArray(
									dbHelper.getRetailCustomers(zone));

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadSearchList(jsonArray);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			break;
		case SEARCH_DROP_POINT:
			setTitle(R.string.search_drop_point);
			if (!settings.isDeviceOffline()) {
				new SoapAccessTask(this, "fncGetDropPoint", null,
						new SoapAccessTaskListener()).execute();
			} else {
				loadDataInBackground("drop_point");
			}
			break;
		case SEARCH_ADDRESS:
			setTitle(R.string.search_adress);
			((TextView) findViewById(R.id.column1))
					.setText(R.string.address1);
			((TextView) findViewById(R.id.column2))
					.setText(R.string.postal_code);
			// The keys are swapped before loading starts, so loadSearchList reads the "Address1"
			// and "PostalCode" fields and onItemClick returns them as Address and PostalCode.
			KEY_ID = "Address1";
			KEY_NAME = "PostalCode";
			/* Check whether device offline
			 * so that we will retrieve data from internal database
			 */
			if (!settings.isDeviceOffline()) {
				// make PropertyInfo list
				List<PropertyInfo> list = new ArrayList<PropertyInfo>();
				// Zone and block come from the caller's extras and are sent unchanged; no default
				// is applied here.
				list.add(newPropertyInfo("Zone", requestIntent
						.getStringExtra("Zone")));
				list.add(newPropertyInfo("BlockNo", requestIntent
						.getStringExtra("Block")));

				// invoke asynchronous web service caller
				new SoapAccessTask(this, "fncGetAddressAndPostalCode", list,
						new SoapAccessTaskListener()).execute();
			} else {
				new Thread() {
					@Override
					public void run() {
						try {
							final JSONArray jsonArray = new JSONArray(
									dbHelper.getAddressAndPostalCode(requestIntent
											.getStringExtra("Zone"),
											requestIntent
													.getStringExtra("Block")));

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadSearchList(jsonArray);
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			break;
		case SEARCH_DRIVER:
			setTitle(R.string.search_driver);
			if (!settings.isDeviceOffline()) {
				new SoapAccessTask(this, "fncGetDriver", null,
						new SoapAccessTaskListener()).execute();
			} else {
				loadDataInBackground("driver");
			}
			break;
		case SEARCH_DELIVERY_MAN:
			setTitle(R.string.search_delivery_man);
			if (!settings.isDeviceOffline()) {
				new SoapAccessTask(this, "fncGetDeliveryMan", null,
						new SoapAccessTaskListener()).execute();
			} else {
				loadDataInBackground("delivery_man");
			}
			break;
			
		// An unknown code starts no load, so loadSearchList never runs for it.
		default:
			setTitle(R.string.search);
			ALog.e("Unknown Request Code : %d", requestCode);
			break;
		}

		mListView.setOnItemClickListener(this);

		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reruns the filter against the full originalList, so deleting
				// characters widens the result again.
				adapter.getFilter().filter(s);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View selectedItemView,
			int position, long id) {
		Intent resultIntent = new Intent();

		// getItem reads from filteredList, so position refers to the row as currently filtered,
		// not its index in originalList.
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) adapter
				.getItem(position);

		switch (requestCode) {
		case SEARCH_VENDOR:
			resultIntent.putExtra("VendorCode", map.get(KEY_ID));
			resultIntent.putExtra("VendorName", map.get(KEY_NAME));
			break;
		case SEARCH_PRODUCT_GROUP:
			resultIntent.putExtra("ProductCode", map.get(KEY_ID));
			resultIntent.putExtra("ProductName", map.get(KEY_NAME));
			break;
		case SEARCH_PRODUCT:
			resultIntent.putExtra("ProductCode", map.get(KEY_ID));
			resultIntent.putExtra("ProductName", map.get(KEY_NAME));
			break;
		case SEARCH_RETAIL_CUSTOMER:
			resultIntent.putExtra("CustomerCode", map.get(KEY_ID));
			resultIntent.putExtra("CustomerName", map.get(KEY_NAME));
			// Only retail customer rows carry a Commission value; see loadSearchList.
			resultIntent.putExtra("Commission", map.get("Commission"));
			break;
		case SEARCH_DROP_POINT:
			resultIntent.putExtra("DropPointCode", map.get(KEY_ID));
			resultIntent.putExtra("DropPointName", map.get(KEY_NAME));
			break;
		case SEARCH_ADDRESS:
			resultIntent.putExtra("Address", map.get(KEY_ID));
			resultIntent.putExtra("PostalCode", map.get(KEY_NAME));
			break;
		case SEARCH_DRIVER:
			resultIntent.putExtra("DriverCode", map.get(KEY_ID));
			resultIntent.putExtra("DriverName", map.get(KEY_NAME));
			break;
		case SEARCH_DELIVERY_MAN:
			resultIntent.putExtra("DeliveryManCode", map.get(KEY_ID));
			resultIntent.putExtra("DeliveryManName", map.get(KEY_NAME));
			break;
			
		default:
			ALog.e(LOG_TAG, "Unknown Request Code : " + requestCode);
			break;
		}

		// Any click returns RESULT_OK; in the default case the intent carries no extras.
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Converts a JSON array of row objects into maps keyed by KEY_ID and KEY_NAME, then replaces
	 * the adapter. A JSON error such as a missing field stops the whole load and shows the stack
	 * trace in an error dialog instead of a partial list.
	 */
	private void loadSearchList(JSONArray jsonArray) {
		
		originalList = new ArrayList<HashMap<String, String>>();
		
		try {
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject object = jsonArray.getJSONObject(i);

				HashMap<String, String> map = new HashMap<String, String>();
				
				if (requestCode == SEARCH_PRODUCT) {
					// Products are the only type filtered at load time. A row with ShowOnInvoice 1
					// is kept and any other value drops it, and the kept row's ProductCode and
					// ProductName are stored under the generic keys; for example, three products
					// flagged 1, 0 and 1 yield two rows.
					if (object.getInt("ShowOnInvoice") == 1) {
						map.put(KEY_ID, object.getString("ProductCode"));
						map.put(KEY_NAME, object.getString("ProductName"));

						originalList.add(map);
					}
				} else if (requestCode == SEARCH_RETAIL_CUSTOMER) {

					map.put(KEY_ID, object.getString(KEY_ID));
					map.put(KEY_NAME, object.getString(KEY_NAME));
					map.put("Commission", object.getString("Commission"));
					
					originalList.add(map);
				} else {
					map.put(KEY_ID, object.getString(KEY_ID));
					map.put(KEY_NAME, object.getString(KEY_NAME));

					originalList.add(map);
				}
			}
			// Copied rather than shared because publishResults clears filteredList before
			// refilling it. If both fields pointed to one list, an empty search would clear the
			// very source it is refilled from.
			filteredList = new ArrayList<HashMap<String, String>>(
					originalList);

			adapter = new SimpleAdapter(SearchActivity.this, filteredList,
					R.layout.search_list_item, new String[] { KEY_ID, KEY_NAME },
					new int[] { R.id.code, R.id.name }) {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {

					View v = super.getView(position, convertView, parent);

					// The row layout has a quantity field this screen does not use, so it is
					// hidden on every view, including recycled ones.
					v.findViewById(R.id.quantity).setVisibility(View.GONE);

					return v;
				}

				@Override
				public Filter getFilter() {
					// Returns a new Filter on each call. As android.widget.Filter defines,
					// performFiltering runs on the filter's worker thread and publishResults runs
					// on the UI thread.
					return new Filter() {

						@SuppressWarnings("unchecked")
						@Override
						protected FilterResults performFiltering(
								CharSequence constraint) {

							// Lower-cased with a fixed locale so that matching does not change
							// with the device language.
							final String filterString = constraint.toString()
									.toLowerCase(Locale.ENGLISH);

							FilterResults results = new FilterResults();

							// An empty search shows all rows by handing back originalList itself;
							// publishResults then copies its contents into filteredList.
							if (filterString == null
									|| filterString.length() == 0) {
								results.values = originalList;
								results.count = originalList.size();
								return results;
							}

							final List<HashMap<String, String>> filteredResults = new ArrayList<HashMap<String, String>>();

							for (HashMap<String, String> map : originalList) {
								// A row matches when either column starts with the search text,
								// ignoring case. For example, "ab" keeps a row with code "AB12" or
								// name "abc store", but not one named "Cab".
								if (map.get(KEY_ID)
										.toLowerCase(Locale.ENGLISH)
										.startsWith(filterString)
										|| map.get(KEY_NAME)
												.toLowerCase(Locale.ENGLISH)
												.startsWith(filterString)) {
									filteredResults.add(map);
								}
							}

							results.values = filteredResults;
							results.count = filteredResults.size();
							return results;
						}

						@SuppressWarnings("unchecked")
						@Override
						protected void publishResults(CharSequence constraint,
								FilterResults results) {
							// Updates the adapter's own list in place, then tells the ListView to
							// redraw.
							filteredList.clear();
							filteredList.addAll((List<HashMap<String, String>>) results.values);
							notifyDataSetChanged();
						}
					};
				}
			};

			// The list and the search field become visible only once the adapter exists, which the
			// text watcher relies on.
			showViews(true, R.id.listview_with_header, R.id.inputForm);
			showViews(false, R.id.progressViews);

			mListView.setAdapter(adapter);
		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * Handles a failed web service call: it shows a network toast or a generic error toast and
	 * closes the activity without calling setResult, so the caller receives RESULT_CANCELED.
	 */
	private void loadSearchList(SoapAccessTask.ErrorType error) {
		showViews(false, R.id.progressViews);
		
		if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
			helper.showLongToast(R.string.no_network);
		} else {
			helper.showLongToast(R.string.error_retriving_data);
		}
		
		finish();
	}

	/**
	 * Routes the SoapAccessTask outcome to the matching loadSearchList overload.
	 */
	class SoapAccessTaskListener implements
			SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadSearchList(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			loadSearchList(error);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the database helper created in onCreate.
		dbHelper.closeDB();
	}
	
	/**
	 * Reads all rows of the named table on a new thread and delivers them to loadSearchList on the
	 * UI thread; a JSON error is only printed.
	 */
	private void loadDataInBackground(final String tableName) {
		
		new Thread() {
			@Override
			public void run() {
				try {
					final JSONArray jsonArray = new JSONArray(
							dbHelper.getDataFromTable(tableName));

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadSearchList(jsonArray);
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
