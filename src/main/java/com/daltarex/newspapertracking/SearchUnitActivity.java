/*
 * Lets the user pick a unit number from a filterable list of block and unit pairs and returns it
 * to the calling activity. onCreate takes zone and block from the launching intent and loads the
 * pairs from the SOAP service, or from the local database on a background thread when the device
 * is set offline. Service results reach the loadBlockAndUnitNo overloads through the inner
 * SoapAccessTaskListener. On success the list is shown with a filter that matches unit-number
 * prefixes as the user types, and a tapped row sets the result and finishes.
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

public class SearchUnitActivity extends BaseActivity implements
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

		// Reuses the customer search layout; only its first two header columns are used, the rest
		// are hidden below.
		setContentView(savedInstanceState, R.layout.activity_search_customer,
				true);

		setTitle(R.string.search_unit_no);

		mSearchText = (EditText) findViewById(R.id.searchText);
		mListView = (ListView) findViewById(R.id.searchCustomerList);
		mListView.setTextFilterEnabled(true);

		showViews(true, R.id.progressViews);

		final Intent requestIntent = getIntent();
		helper = new UIHelper(this);
		dbHelper = new DBHelper(getApplicationContext());

		if (!settings.isDeviceOffline()) {

			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			params.add(newPropertyInfo("Zone",
					requestIntent.getStringExtra("Zone")));
			// Unlike the customer search, the block is sent under the parameter name BlockNo.
			params.add(newPropertyInfo("BlockNo",
					requestIntent.getStringExtra("BlockNo")));

			new SoapAccessTask(this,
					"fncGetCustomerBlockAndUnitNo", params,
					new SoapAccessTaskListener()).execute();

		} else {

			new Thread() {

				@Override
				public void run() {

					try {
						// Parsing runs on the worker thread; a JSONException is only printed, so
						// the list is never loaded in that case.
						final JSONArray jsonArray = new JSONArray(dbHelper
								.getBlockAndUnitNo(requestIntent
										.getStringExtra("Zone"), requestIntent
										.getStringExtra("BlockNo")));

						// loadBlockAndUnitNo builds the adapter and changes views, so it must run
						// on the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadBlockAndUnitNo(jsonArray);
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
				// Filtering runs asynchronously: matching on a worker thread, publishing on the UI
				// thread.
				adapter.getFilter().filter(s);
			}
		});

		((TextView) findViewById(R.id.column1)).setText(R.string.block);
		((TextView) findViewById(R.id.column2)).setText(R.string.unit_no);
		// Columns three to five are hidden because each row holds only a block and a unit number.
		showViews(false, R.id.column3, R.id.column4, R.id.column5);

		mListView.setEmptyView(findViewById(android.R.id.empty));

	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parentView, View selectedItemView,
			int position, long id) {
		Intent resultIntent = new Intent();
		// Only the unit number is returned; the row's block is not put in the result.
		resultIntent.putExtra("UnitNo", ((HashMap<String, String>) adapter
				.getItem(position)).get("UnitNo"));
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Load block and unit number result from SoapAccessTask or database into
	 * the list
	 * 
	 * @param jsonArray
	 */
	private void loadBlockAndUnitNo(final JSONArray jsonArray) {

		originalList = new ArrayList<HashMap<String, String>>();

		try {
			int len = jsonArray.length();

			for (int i = 0; i < len; i++) {

				JSONObject object = jsonArray.getJSONObject(i);

				HashMap<String, String> map = new HashMap<String, String>();
				// Both fields are required; a missing one throws JSONException, which abandons the
				// whole list and shows the error dialog.
				map.put("BlockNo", object.getString("BlockNo"));
				map.put("UnitNo", object.getString("UnitNo"));
				originalList.add(map);

			}

			// copy the original list to the filteredList
			filteredList = new ArrayList<HashMap<String, String>>(originalList);

			// The adapter is bound to filteredList, which the filter rewrites in place;
			// originalList keeps every row for when the search text is cleared.
			adapter = new SimpleAdapter(this, filteredList,
					R.layout.search_unit_list_item,
					new String[] { "BlockNo", "UnitNo" }, new int[] {
							R.id.block, R.id.unitNo }) {

				@SuppressWarnings("unchecked")
				@Override
				public Filter getFilter() {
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

									// Case-insensitive prefix match on the unit number only:
									// typing 1 keeps unit 12 but not 21.
									if (result.get("UnitNo")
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
							// Cleared and refilled rather than replaced because the adapter holds
							// this same list instance.
							filteredList.clear();
							filteredList
									.addAll((List<HashMap<String, String>>) results.values);
							notifyDataSetChanged();
						}
					};
				}
			};

			showViews(true, R.id.header, R.id.searchText);
			showViews(false, R.id.progressViews);
			mListView.setAdapter(adapter);

		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		}

	}

	/**
	 * Handle error from SoapAccessTask
	 * 
	 * @param error
	 */
	private void loadBlockAndUnitNo(final SoapAccessTask.ErrorType error) {
		showViews(false, R.id.progressViews);

		// Only NETWORK_UNAVAILABLE gets its own message; every other error type shows the generic
		// server error.
		if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
			helper.showLongToast(R.string.no_network);
		} else {
			helper.showLongToast(R.string.error_connecting_to_server);
		}

		// No setResult call precedes this, so the caller receives the default cancelled result.
		finish();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the database held by the DBHelper created in onCreate.
		dbHelper.closeDB();
	}

	/**
	 * Routes each service outcome to the overload matching its type: a JSONArray on success, an
	 * ErrorType on failure.
	 */
	class SoapAccessTaskListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			loadBlockAndUnitNo(error);
		}

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadBlockAndUnitNo(jsonArray);
		}
	}
}
