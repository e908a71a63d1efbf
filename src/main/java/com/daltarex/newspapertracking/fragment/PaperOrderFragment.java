/*
 * Shows a customer's paper delivery settings, one row per product. Tapping a row opens
 * PaperSettingDialog with that setting. The rows come from the "fncGetPaperSettingByCustomerCode"
 * SOAP call when online, or from a synchronous local database query when offline.
 * onLoadPaperSetting refills paperSettingsList, which the adapter wraps, and then notifies the
 * adapter. dbHelper is created once per fragment and closed in onDestroy.
 */
package com.daltarex.newspapertracking.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.adapter.PaperSettingAdapter;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.PaperSetting;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.PaperSettingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class PaperOrderFragment extends Fragment implements Constants {
	private ListView mListView;
	private UIHelper helper;
	private DBHelper dbHelper;	
	private PaperSettingAdapter adapter;
	/**
	 * This list is shared with the adapter and refilled in place by onLoadPaperSetting; it must
	 * not be replaced after the adapter is created.
	 */
	private List<PaperSetting> paperSettingsList;
	private View progressViews;
	private SettingsManager settings;
	
	/**
	 * The fragment must be built here, or given a "CustomerCode" argument some other way, because
	 * onCreateView reads that argument in both the online and offline paths.
	 */
	public static Fragment newInstance(Customer customer) {
        PaperOrderFragment f = new PaperOrderFragment();
        Bundle args = new Bundle();
        args.putString("CustomerCode", customer.getCode());
        f.setArguments(args);
        return f;
    }	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_paper_order, container, false);	
		settings = new SettingsManager(getActivity());
		helper = new UIHelper(getActivity());
		// One helper for the fragment's life: its view may be made again, the fragment is destroyed once.
		if (dbHelper == null) dbHelper = new DBHelper(getActivity());
		
		mListView = (ListView)rootView.findViewById(R.id.listview);
		mListView.setEmptyView(rootView.findViewById(android.R.id.empty));
		progressViews = rootView.findViewById(R.id.progressViews);
		Util.showViews(true, progressViews);
		
		paperSettingsList = new ArrayList<PaperSetting>();
		// The adapter gets the application context rather than the activity.
		adapter = new PaperSettingAdapter(getActivity().getApplicationContext(), paperSettingsList, R.layout.paper_setting_list_item);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedView, int position, long id) {
				PaperSetting paperSetting = adapter.getItem(position);
				PaperSettingDialog dialog = new PaperSettingDialog();
				Bundle arguments = new Bundle();
				// The setting is passed as a Parcelable under "PaperSetting", the key the dialog
				// is given in its arguments.
				arguments.putParcelable("PaperSetting", paperSetting);
				dialog.setArguments(arguments);
				dialog.show(getFragmentManager(), "Paper Setting Dialog");
			}
		});
		if (!settings.isDeviceOffline()) {
			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			// This service names its parameter "sCustomerCode".
			params.add(Util.newPropertyInfo("sCustomerCode", getArguments().getString("CustomerCode")));			
			SoapAccessTask soap = new SoapAccessTask(getActivity(), 
					"fncGetPaperSettingByCustomerCode", 
					params, 
					new SoapAccessTask.CallbackInterface() {
						@Override
						public void onSuccess(JSONArray jsonArray) {
							onLoadPaperSetting(jsonArray);
						}

						@Override
						public void onFailure(SoapAccessTask.ErrorType error) {
							// Failure only hides the progress views and shows a toast; the list
							// stays empty.
							Util.showViews(false, rootView.findViewById(R.id.progressViews));
							if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
								helper.showLongToast(R.string.no_network);
							} else {
								helper.showLongToast(R.string.error_connecting_to_server);
							}	
						}
					});
			soap.execute();
		} else {
			try {
				// The offline query and parsing run on the UI thread. A parse failure is only
				// printed, and the progress views stay visible.
				onLoadPaperSetting(new JSONArray(dbHelper.getPaperSettingByCustomerCode(getArguments().getString("CustomerCode"))));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rootView;
	}

	private void onLoadPaperSetting(JSONArray jsonArray) {
		// The list is cleared first, so a second load does not duplicate rows.
		paperSettingsList.clear();
		int i = 0;
		try {
			for (i = 0; i < jsonArray.length(); i++) {			
				JSONObject object = jsonArray.getJSONObject(i);
				// The per-day counts form an array of eight values: Monday to Sunday at indexes 0
				// to 6, and PH at index 7. If any of these keys is missing, a JSONException is
				// thrown.
				PaperSetting paperSetting = new PaperSetting();
				paperSetting.setProductCode(object.getString("ProductCode"));
				paperSetting.setDeliveryCharge(object.getDouble("DeliveryCharge"));
				// Only the text before the first space is kept, so "A B" becomes "A"; a value with
				// no space is kept whole.
				paperSetting.setStartDate(object.getString("StartDate").split(" ")[0]);
				paperSetting.setEndDate(object.getString("EndDate").split(" ")[0]);
				//get the daily paper count
				paperSetting.setPaperCount(new int[]{object.getInt("Monday"),object.getInt("Tuesday"),
					object.getInt("Wednesday"),object.getInt("Thursday"),
					object.getInt("Friday"),object.getInt("Saturday"),
					object.getInt("Sunday"),object.getInt("PH")});
				paperSettingsList.add(paperSetting);
			}
			// The progress views are hidden only after every row has been parsed.
			Util.showViews(false, progressViews);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			ALog.d("Error : %s", e.getMessage());
			// On a bad object, the rows parsed before it stay in the shared list and are shown
			// behind the error dialog.
			Util.showViews(false, progressViews);
			adapter.notifyDataSetChanged();
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the one helper created in onCreateView; this relies on onCreateView having run at
		// least once.
		dbHelper.closeDB();
	}	
}
