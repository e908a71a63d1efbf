/*
 * Lets the user pick a block number within a zone and returns it to the caller as the "BlockNo"
 * result extra. onCreate reads the "Zone" extra and loads block and unit rows either from a
 * SoapAccessTask or, offline, from DBHelper on a worker thread; both paths end in
 * loadBlockAndUnitNo on the UI thread. That method keeps one entry per distinct block in
 * originalList and builds an adapter whose filter narrows filteredList in place as the user types.
 * onItemClick reads the chosen row from that filtered list.
 */
package com.daltarex.newspapertracking;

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

public class SearchBlockActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private UIHelper helper;

	private ListView mListView;

	private EditText mSearchText;

	private SimpleAdapter adapter;

	/**
	 * Distinct blocks from the last load; the filter searches this list and never changes it.
	 */
	private List<HashMap<String, String>> originalList;

	/**
	 * The adapter's backing list, a separate copy that publishResults refills.
	 */
	private List<HashMap<String, String>> filteredList;

	private DBHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_search_customer,
				true);

		setTitle(R.string.search_block);

		mSearchText = (EditText) findViewById(R.id.searchText);
		mListView = (ListView) findViewById(R.id.searchCustomerList);
		mListView.setTextFilterEnabled(true);

		showViews(true, R.id.progressViews);

		final Intent requestIntent = getIntent();

		helper = new UIHelper(this);
		dbHelper = new DBHelper(getApplicationContext());

		/*
		 * Check whether device offline so that we will retrieve data from
		 * internal database
		 */
		if (!settings.isDeviceOffline()) {
			// make PropertyInfo list
			List<PropertyInfo> list = new ArrayList<PropertyInfo>();
			// The zone from the caller's extra is the only web service parameter.
			list.add(newPropertyInfo("Zone",
					requestIntent.getStringExtra("Zone")));

			((TextView) findViewById(R.id.title)).setText(R.string.search_block);

			// invoke asynchronous web service caller
			new SoapAccessTask(this, "fncGetCustomerBlockAndUnitNo", list,
					new SoapAccessTaskListener()).execute();
		} else {
			new Thread() {
				@Override
				public void run() {
					try {
						// The offline query receives the zone together with an empty second
						// argument.
						final JSONArray jsonArray = new JSONArray(
								dbHelper.getBlockAndUnitNo(
										requestIntent.getStringExtra("Zone"), ""));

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
				// Reruns the prefix filter on each edit. The adapter is assigned in
				// loadBlockAndUnitNo, and the search field is shown only after that.
				adapter.getFilter().filter(s);
			}
		});

		((TextView) findViewById(R.id.column1)).setText(R.string.block);

		// Only the block column is used, so the other header columns are hidden.
		showViews(false, R.id.column2, R.id.column3, R.id.column4, R.id.column5);

		mListView.setEmptyView(findViewById(android.R.id.empty));

	}

	@Override
	public void onItemClick(AdapterView<?> parentView, View selectedItemView,
			int position, long id) {
		Intent resultIntent = new Intent();

		// position is an index into the filtered list, so this is the row the user sees.
		@SuppressWarnings("unchecked")
		HashMap<String, String> map = (HashMap<String, String>) adapter
				.getItem(position);

		resultIntent.putExtra("BlockNo", map.get("BlockNo"));

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Builds one map per row holding only BlockNo, then replaces the adapter; a JSON error shows
	 * the stack trace in a dialog.
	 */
	private void loadBlockAndUnitNo(JSONArray jsonArray) {

		originalList = new ArrayList<HashMap<String, String>>();

		try {
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject object = jsonArray.getJSONObject(i);

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("BlockNo", object.getString("BlockNo"));

				// skip duplicate blocks
				if (!originalList.contains(map)) {
					originalList.add(map);
				}
			}
			// Copied so that clearing filteredList in publishResults never empties originalList.
			filteredList = new ArrayList<HashMap<String, String>>(originalList);

			adapter = new SimpleAdapter(SearchBlockActivity.this, filteredList,
					R.layout.search_block_list_item, new String[] { "BlockNo" },
					new int[] { R.id.block }) {

				@Override
				public Filter getFilter() {
					return new Filter() {

						@SuppressWarnings("unchecked")
						@Override
						protected FilterResults performFiltering(
								CharSequence constraint) {

							final String filterString = constraint.toString()
									.toLowerCase(Locale.ENGLISH);

							FilterResults results = new FilterResults();

							// An empty search restores every block.
							if (filterString == null
									|| filterString.length() == 0) {
								results.values = originalList;
								results.count = originalList.size();
								return results;
							}

							final List<HashMap<String, String>> filteredResults = new ArrayList<HashMap<String, String>>();

							for (HashMap<String, String> map : originalList) {
								// Keeps blocks whose number starts with the text, ignoring case;
								// "1" matches "12" and "14" but not "21".
								if (map.get("BlockNo")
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
	 * On a failed call, shows a network toast or a server toast and finishes without setResult, so
	 * the caller gets RESULT_CANCELED.
	 */
	private void loadBlockAndUnitNo(SoapAccessTask.ErrorType error) {

		showViews(false, R.id.progressViews);

		if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
			helper.showLongToast(R.string.no_network);
		} else {
			helper.showLongToast(R.string.error_connecting_to_server);
		}

		finish();
	}

	class SoapAccessTaskListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadBlockAndUnitNo(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			loadBlockAndUnitNo(error);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database helper created in onCreate.
		dbHelper.closeDB();
	}

}
