/*
 * Lets the user pick a customer from a filterable list and returns the chosen customer code to the
 * calling activity. onCreate reads zone, block, customer type and group from the launching intent,
 * then fetches matching customers from the SOAP service or, when the device is set offline, from
 * the local database on a background thread. Both paths end in a loadCustomerList overload on the
 * UI thread. On success it builds the adapter; typing in the search box then narrows the rows by
 * customer-code prefix, and tapping a row sets the result and finishes.
 */
package com.daltarex.newspapertracking;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.SoapAccessTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class SearchCustomerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private UIHelper helper;
	private EditText mSearchText;
	private ListView mListView;
	private DBHelper dbHelper;

	private SimpleAdapter adapter;
	private List<HashMap<String, String>> originalList;
	private List<HashMap<String, String>> filteredList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(savedInstanceState, R.layout.activity_search_customer,
				true);

		setTitle(R.string.search_customer);

		mSearchText = (EditText) findViewById(R.id.searchText);
		mListView = (ListView) findViewById(R.id.searchCustomerList);
		mListView.setTextFilterEnabled(true);

		// The progress views stay visible until one of the loadCustomerList overloads hides them.
		showViews(true, R.id.progressViews);

		final Intent requestIntent = getIntent();
		helper = new UIHelper(this);
		dbHelper = new DBHelper(getApplicationContext());

		// The online path sends the intent extra BlockNo under the parameter name Block, while the
		// offline query passes empty strings and nulls for the extra database filters it accepts.
		if (!settings.isDeviceOffline()) {

			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			params.add(newPropertyInfo("Zone",
					requestIntent.getStringExtra("Zone")));
			params.add(newPropertyInfo("Block",
					requestIntent.getStringExtra("BlockNo")));
			params.add(newPropertyInfo("CustomerType",
					requestIntent.getStringExtra("CustomerType")));
			params.add(newPropertyInfo("CustomerGroup",
					requestIntent.getStringExtra("CustomerGroup")));

			new SoapAccessTask(this, "fncGetCustomer", params,
					new SoapAccessTask.CallbackInterface() {

						@Override
						public void onFailure(SoapAccessTask.ErrorType error) {
							loadCustomerList(error);
						}

						@Override
						public void onSuccess(JSONArray jsonArray) {
							loadCustomerList(jsonArray);
						}
					}).execute();

		} else {

			new Thread() {

				@Override
				public void run() {

					try {
						// The database returns JSON text that is parsed here, off the UI thread; a
						// JSONException is only printed, so loadCustomerList is never reached in
						// that case.
						final JSONArray jsonArray = new JSONArray(dbHelper
								.getCustomers(
										requestIntent.getStringExtra("Zone"),
										requestIntent
												.getStringExtra("BlockNo"),
										"", "",
										requestIntent
												.getStringExtra("CustomerType"),
										requestIntent
												.getStringExtra("CustomerGroup"),
										null, null));

						// loadCustomerList creates the adapter and changes views, so it is posted
						// back to the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadCustomerList(jsonArray);
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}.start();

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
				// The Filter runs performFiltering on a worker thread and publishResults on the UI
				// thread; adapter is assigned only in loadCustomerList.
				adapter.getFilter().filter(s);
			}
		});

		((TextView) findViewById(R.id.column1)).setText(R.string.customer);
		((TextView) findViewById(R.id.column2)).setText(R.string.block);
		((TextView) findViewById(R.id.column3)).setText(R.string.unit_no);
		((TextView) findViewById(R.id.column4)).setText(R.string.zone);
		((TextView) findViewById(R.id.column5))
				.setText(R.string.customer_group);
		// All five header columns are used here, and column5 is made visible explicitly.
		showViews(true, R.id.column5);

		mListView.setEmptyView(findViewById(android.R.id.empty));

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parentView, View selectedItemView,
			int position, long id) {
		Intent resultIntent = new Intent();
		// getItem reads from filteredList, so position refers to the currently filtered rows, not
		// to originalList.
		resultIntent.putExtra("CustomerCode", ((HashMap<String, String>) adapter
				.getItem(position)).get("CustomerCode"));
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Load customer result from SoapAccessTask or database into customer list
	 * 
	 * @param jsonArray
	 */
	private void loadCustomerList(final JSONArray jsonArray) {

		// A fresh list on each call replaces any earlier result.
		originalList = new ArrayList<HashMap<String, String>>();

		try {
			int len = jsonArray.length();

			for (int i = 0; i < len; i++) {

				JSONObject object = jsonArray.getJSONObject(i);

				HashMap<String, String> map = new HashMap<String, String>();
				// Keys must match the from-array given to the SimpleAdapter below; the JSON field
				// CustZone is stored under Zone. getString throws JSONException when a field is
				// missing, which abandons the whole load and goes to the error dialog.
				map.put("CustomerCode", object.getString("CustomerCode"));
				map.put("Block", object.getString("Block"));
				map.put("UnitNo", object.getString("UnitNo"));
				map.put("Zone", object.getString("CustZone"));
				map.put("CustomerGroup", object.getString("CustomerGroup"));

				originalList.add(map);

			}

			// copy the original list to the filteredList
			filteredList = new ArrayList<HashMap<String, String>>(originalList);

			// The adapter is bound to filteredList, which the filter rewrites in place, while
			// originalList keeps every row so that clearing the search text restores them all.
			adapter = new SimpleAdapter(this, filteredList,
					R.layout.search_customer_list_item, new String[] {
							"CustomerCode", "Block", "UnitNo", "Zone",
							"CustomerGroup" }, new int[] { R.id.customerCode,
							R.id.block, R.id.unitNo, R.id.zone,
							R.id.customerGroup }) {

				@SuppressWarnings("unchecked")
				@Override
				public Filter getFilter() {
					// A new Filter object is created on every call.
					return new Filter() {

						@Override
						protected FilterResults performFiltering(
								CharSequence constraint) {

							String filterString = constraint.toString()
									.toLowerCase(Locale.ENGLISH);
							FilterResults results = new FilterResults();

							if (filterString == null
									|| filterString.length() == 0) {
								results.values = originalList;
								results.count = originalList.size();

							} else {

								List<HashMap<String, String>> filteredResults = new ArrayList<HashMap<String, String>>();
								for (HashMap<String, String> result : originalList) {

									// Case-insensitive prefix match on the customer code only:
									// typing ab keeps AB12 but not XAB1.
									if (result.get("CustomerCode")
											.toLowerCase(Locale.ENGLISH)
											.startsWith(filterString)) {
										filteredResults.add(result);
									}
								}
								results.values = filteredResults;
								results.count = filteredResults.size();
							}

							return results;
						}

						@Override
						protected void publishResults(CharSequence constraint,
								FilterResults results) {
							// filteredList is cleared and refilled rather than replaced because
							// the adapter holds this same list instance.
							filteredList.clear();
							filteredList
									.addAll((List<HashMap<String, String>>) results.values);
							notifyDataSetChanged();
						}
					};
				}
			};

			// The header and search box appear only after the data has loaded.
			showViews(true, R.id.header, R.id.searchText);
			showViews(false, R.id.progressViews);
			mListView.setAdapter(adapter);

		} catch (JSONException e) {
			// On a malformed row the stack trace is shown in a dialog and the list, header and
			// search box stay hidden.
			helper.showErrorDialog(Log.getStackTraceString(e));
		}

	}

	/**
	 * Handle error from SoapAccessTask
	 * 
	 * @param error
	 */
	private void loadCustomerList(final SoapAccessTask.ErrorType error) {
		showViews(false, R.id.progressViews);

		if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
			helper.showLongToast(R.string.no_network);
		} else {
			helper.showLongToast(R.string.error_connecting_to_server);
		}

		// The activity closes without calling setResult, so the caller receives the default
		// cancelled result.
		finish();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the database held by the DBHelper created in onCreate.
		dbHelper.closeDB();
	}

}
