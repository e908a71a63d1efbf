/*
 * Lists the outstanding invoices of one customer, whose code newInstance stores in the arguments.
 * onCreateView starts the load: online it runs the "fncGetOutstandingInvoiceList" SOAP call, and
 * offline it queries the local database directly on the UI thread. Both paths feed
 * onLoadInvoiceList, which builds a fresh list and adapter, hides the progress views and shows the
 * list with its header. dbHelper is created once per fragment and closed in onDestroy.
 */
package com.daltarex.newspapertracking.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.adapter.CashInvoiceAdapter;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.Invoice;
import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class InvoiceFragment extends Fragment implements Constants {
	private UIHelper helper;
	private DBHelper dbHelper;
	private CashInvoiceAdapter adapter;
	private List<Invoice> list;
	private ListView mListView;
	private View listViewWithHeader;
	private View progressViews;
	
	/**
	 * The fragment must be built here, or given a "CustomerCode" argument some other way, because
	 * onCreateView reads that argument unconditionally.
	 */
	public static Fragment newInstance(Customer customer) {
        InvoiceFragment f = new InvoiceFragment();
        Bundle args = new Bundle();
        args.putString("CustomerCode", customer.getCode());
        f.setArguments(args);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_invoice, container, false);
		helper = new UIHelper(getActivity());
		// One helper for the fragment's life: its view may be made again, the fragment is destroyed once.
		if (dbHelper == null) dbHelper = new DBHelper(getActivity());
		
		progressViews = rootView.findViewById(R.id.progressViews);
		listViewWithHeader = rootView.findViewById(R.id.listview_with_header);
		// Progress stays on screen until onLoadInvoiceList succeeds or onFailure hides it.
		Util.showViews(true, progressViews);
		
		mListView = (ListView)rootView.findViewById(R.id.listview);
		mListView.setEmptyView(rootView.findViewById(android.R.id.empty));
		
		((TextView)rootView.findViewById(R.id.column1)).setText(R.string.date);
		((TextView)rootView.findViewById(R.id.column2)).setText(R.string.net_total);
		((TextView)rootView.findViewById(R.id.column3)).setText(R.string.credit);
		((TextView)rootView.findViewById(R.id.column4)).setText(R.string.paid);
		((TextView)rootView.findViewById(R.id.column5)).setText(R.string.balance);
		// Shows the fourth and fifth header columns, which hold the paid and balance amounts.
		Util.showViews(true, rootView.findViewById(R.id.column4), rootView.findViewById(R.id.column5));
		SettingsManager settings = new SettingsManager(getActivity());
		if (!settings.isDeviceOffline()) {
			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			// The service expects the customer code under the name "sCustCode".
			params.add(Util.newPropertyInfo("sCustCode", getArguments().getString("CustomerCode")));
			
			SoapAccessTask soap = new SoapAccessTask(getActivity(), 
					"fncGetOutstandingInvoiceList", 
					params, 
					new SoapAccessTask.CallbackInterface() {
						
						@Override
						public void onSuccess(JSONArray jsonArray) {
							onLoadInvoiceList(jsonArray);
						}

						@Override
						public void onFailure(SoapAccessTask.ErrorType error) {
							// Only the progress views are hidden here; no adapter is set, so the
							// list keeps whatever state the layout gave it.
							Util.showViews(false, rootView.findViewById(R.id.progressViews));
							if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
								helper.showLongToast(R.string.no_network);
							} else {
								helper.showLongToast(R.string.error_retriving_invoice_list);
							}
						}
					});
			soap.execute();
		} else {
			try {
				// Only the customer code filter is used, in the fourth of nine slots; the other
				// eight are empty strings.
				JSONArray jsonArray = new JSONArray(dbHelper.getOutstandingInvoices("", "", "", getArguments().getString("CustomerCode"), "", "", "", "", ""));
				onLoadInvoiceList(jsonArray);
			} catch (JSONException e) {
				// A parse failure is only printed, so the progress views stay visible.
				e.printStackTrace();
			}
		}		
		return rootView;
	}
	
	private void onLoadInvoiceList(JSONArray jsonArray) {
		try {
			int len = jsonArray.length();

			JSONObject object;
			// Each call builds a new list, and a new adapter at the end, so no rows are carried
			// over from an earlier load.
			list = new ArrayList<Invoice>();
			Invoice info;
			for (int i = 0; i < len; i++) {

				object = jsonArray.getJSONObject(i);
				info = new Invoice(object.getString("InvoiceNo"));
				info.setDate(object.getString("InvoiceDate"));
				info.setNetTotal(object.getDouble("InvoiceNetTotal"));
				info.setCreditAmount(object.getDouble("InvoiceCreditAmount"));
				info.setPaidAmount(object.getDouble("InvoicePaidAmt"));
				info.setBalanceAmount(object.getDouble("InvoiceBalanceAmt"));
				// Commission is optional: if the key is missing or its value is not a number,
				// getDouble throws, and the commission is set to 0.
				try {
					info.setCommission(object.getDouble("Commission"));
				}catch (Exception e) {
					info.setCommission(0);
				}

				list.add(info);
			}
			adapter = new CashInvoiceAdapter(getActivity(), list, R.layout.cash_collection_list_item);
			Util.showViews(false, progressViews);
			Util.showViews(true, listViewWithHeader);
			mListView.setAdapter(adapter);
		} catch (JSONException e) {
			// A missing required key stops the whole load. The adapter is never set, so none of
			// the rows parsed so far are shown, and the progress views stay up behind the error
			// dialog.
			helper.showErrorDialog(Log.getStackTraceString(e));
		} catch (Exception e) {
			// Any other exception is only printed.
			e.printStackTrace();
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
