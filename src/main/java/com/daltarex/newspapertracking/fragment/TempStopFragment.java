/*
 * Lists one customer's temporary paper stops (product code, from date, to date) and, while the
 * device is online, lets a long press delete one. The customer code comes from the arguments set
 * in newInstance. loadTempStop clears the list and then gets rows either from the
 * "fncGetpaperTempStop" SOAP call or, offline, from the local DBHelper; both paths feed
 * onLoadTempStop, which fills the list and hides the progress view. A delete sends a caret-joined
 * record to "fncSavePaperStop" with mode "D" and reloads on a "True" result. dbHelper is created
 * in the first onCreateView and closed in onDestroy.
 */
package com.daltarex.newspapertracking.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class TempStopFragment extends Fragment implements Constants {
	private ListView mListView;
	private UIHelper helper;
	private SettingsManager settings;
	/**
	 * Backs the adapter and is replaced on each onCreateView; onLoadTempStop appends to it.
	 */
	private List<HashMap<String, String>> list;
	private SimpleAdapter adapter;
	private View progressViews;
	private DBHelper dbHelper;

	/**
	 * Stores only the customer's code, under "CustomerCode"; every query and delete reads it back
	 * from the arguments.
	 */
	public static Fragment newInstance(Customer customer) {
		TempStopFragment f = new TempStopFragment();

		Bundle arg = new Bundle();
		arg.putString("CustomerCode", customer.getCode());

		f.setArguments(arg);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_temp_stop, container,
				false);

		settings = new SettingsManager(getActivity());
		helper = new UIHelper(getActivity());
		// One helper for the fragment's life: its view may be made again, the fragment is destroyed once.
		if (dbHelper == null) dbHelper = new DBHelper(getActivity());

		mListView = (ListView) v.findViewById(R.id.listview);
		mListView.setEmptyView(v.findViewById(android.R.id.empty));
		progressViews = v.findViewById(R.id.progressViews);

		list = new ArrayList<HashMap<String, String>>();

		// ProductCode, FromDate and ToDate fill the row views code, name and quantity.
		adapter = new SimpleAdapter(getActivity(), list,
				R.layout.paper_receive_list_item, new String[] {
						"ProductCode", "FromDate", "ToDate" }, new int[] {
						R.id.code, R.id.name, R.id.quantity });

		mListView.setAdapter(adapter);

		// Deleting needs the server call, so long press is wired only when the device is online;
		// offline the list is read-only.
		if (!settings.isDeviceOffline()) {
			mListView.setOnItemLongClickListener(onItemLongClickListener);
		}

		((TextView) v.findViewById(R.id.column1)).setText(R.string.product_code);
		((TextView) v.findViewById(R.id.column2)).setText(R.string.from_date);
		((TextView) v.findViewById(R.id.column3)).setText(R.string.to_date);

		// Runs every time the view is created, so a recreated view reloads from the source.
		loadTempStop();

		return v;
	}

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The adapter returns the same map instance held in list, with the trimmed dates shown
			// on screen.
			final HashMap<String, String> map = (HashMap<String, String>) adapter
					.getItem(position);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.delete_paper_stop)
					.setMessage(R.string.delete_paper_stop_alert)
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deletePaperStop(map);
								}

							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
								
							}).show();

			return true;
		}

	};

	/**
	 * Sends the delete for one row; on success the list is reloaded from the source, and any
	 * failure only shows a message.
	 */
	private void deletePaperStop(final HashMap<String, String> map) {
		List<PropertyInfo> params = new ArrayList<PropertyInfo>();
		params.add(Util.newPropertyInfo("sUser", settings.getUserId()));

		params.add(Util.newPropertyInfo("sMode", "D"));

		// Data joins four fields with '^': customer code, product code, from date and to date,
		// e.g. "C01^P1^<from>^<to>", using the date parts shown in the list.
		params.add(Util.newPropertyInfo(
				"Data",
				getArguments().getString("CustomerCode") + "^"
						+ map.get("ProductCode") + "^" + map.get("FromDate")
						+ "^" + map.get("ToDate")));

		SoapAccessTask task = new SoapAccessTask(getActivity(),
				"fncSavePaperStop", params, new SoapAccessTask.CallbackInterface() {

					@Override
					public void onSuccess(JSONArray response) {
						try {
							JSONObject result = response.getJSONObject(0);

							// Only the exact string "True" in the first result object counts as
							// success.
							if (result.getString("Result").equals("True")) {
								helper.showLongToast(R.string.paper_stop_deleted);
								loadTempStop();
							} else {
								helper.showLongToast(R.string.error_deleting_paper_stop);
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
							helper.showLongToast(R.string.error_connecting_to_server);
						}
					}

				});
		// A progress dialog with the deleting message is shown while the request runs.
		task.showProgressDialog(getString(R.string.deleting_paper_stop))
				.execute();
	}

	private void loadTempStop() {
		// Old rows are cleared and the adapter notified before loading, so stale entries do not
		// stay on screen.
		list.clear();
		adapter.notifyDataSetChanged();
		Util.showViews(true, progressViews);

		if (!settings.isDeviceOffline()) {
			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			params.add(Util.newPropertyInfo("sCustomerCode", getArguments()
					.getString("CustomerCode")));

			SoapAccessTask task = new SoapAccessTask(getActivity(),
					"fncGetpaperTempStop", params, new SoapAccessTask.CallbackInterface() {

						@Override
						public void onSuccess(JSONArray response) {
							onLoadTempStop(response);
						}

						@Override
						public void onFailure(SoapAccessTask.ErrorType error) {
							Util.showViews(false, progressViews);

							if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
								helper.showLongToast(R.string.no_network);
							} else {
								helper.showLongToast(R.string.error_connecting_to_server);
							}
						}

					});
			task.execute();
		} else {
			try {
				// Offline path: reads the customer's stops from the local database with empty
				// strings for the other two filters, and parses the returned text as a JSON array;
				// a parse failure here is only logged.
				onLoadTempStop(new JSONArray(
						dbHelper.getPaperTempStop((getArguments()
								.getString("CustomerCode")), "", "")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends rows to list and relies on loadTempStop having cleared it first; the finally block
	 * hides the progress view whether parsing succeeds or fails.
	 */
	private void onLoadTempStop(JSONArray response) {
		try {
			for (int i = 0; i < response.length(); i++) {
				JSONObject object = response.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ProductCode", object.getString("ProductCode"));
				// Keeps only the text before the first space, dropping any time part; ToDate is
				// trimmed the same way.
				map.put("FromDate", object.getString("FromDate").split(" ")[0]);
				map.put("ToDate", object.getString("ToDate").split(" ")[0]);
				list.add(map);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		} finally {
			Util.showViews(false, progressViews);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// dbHelper is created in the first onCreateView and is closed here.
		dbHelper.closeDB();
	}
}
