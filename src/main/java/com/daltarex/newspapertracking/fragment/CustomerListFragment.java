/*
 * Shows the customers that match filter values passed in the fragment's arguments. The rows come
 * from the "fncGetCustomer" SOAP call when the device is online, or from a local database query on
 * a background thread when it is offline. Both paths end in loadCustomerList, which refills the
 * single customerList that the adapter wraps. onCreateView must run before onActivityCreated,
 * because populateCustomerDetails uses the views and settings set up there. Tapping a row opens
 * the customer's details. A long press offers an info screen and, when the settings allow it and
 * the device is online, a paper stop screen.
 */
package com.daltarex.newspapertracking.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.BaseActivity;
import com.daltarex.newspapertracking.CustomerDetailActivity;
import com.daltarex.newspapertracking.CustomerInfoActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.SavePaperStopActivity;
import com.daltarex.newspapertracking.adapter.CustomerAdapter;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class CustomerListFragment extends ListFragment implements View.OnCreateContextMenuListener, Constants {
	private UIHelper helper;
	private DBHelper dbHelper;
	private SettingsManager settings;
	private CustomerAdapter adapter;
	private ListView listView;
	/**
	 * This is the same list instance handed to the adapter in onCreateView. loadCustomerList
	 * clears and refills it in place, so the adapter sees new rows after notifyDataSetChanged;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private List<Customer> customerList;
	private View progressViews;
	

	public CustomerListFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		helper = new UIHelper(getActivity());
		settings = new SettingsManager(getActivity());
		dbHelper = new DBHelper(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_customer_content, container, false);		
		progressViews = rootView.findViewById(R.id.progressViews);
		listView = (ListView)rootView.findViewById(android.R.id.list);
		// While the adapter holds no rows, the list shows the android.R.id.empty view instead.
		listView.setEmptyView(rootView.findViewById(android.R.id.empty));
		
		((TextView)rootView.findViewById(R.id.column1)).setText(R.string.code);
		((TextView)rootView.findViewById(R.id.column2)).setText(R.string.name);
		((TextView)rootView.findViewById(R.id.column3)).setText(R.string.block);
		((TextView)rootView.findViewById(R.id.column4)).setText(R.string.unit_no);
		// Shows the fourth header column, which this list uses for the unit number.
		Util.showViews(true, rootView.findViewById(R.id.column4));
		
		customerList = new ArrayList<Customer>();
		adapter = new CustomerAdapter(getActivity(), customerList, R.layout.customer_list_item);
		
		setListAdapter(adapter);
		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this registration, long-pressing a row would never reach onCreateContextMenu.
		registerForContextMenu(getListView());
		// The arguments must be set and carry the filter keys; a missing key gives null, which is
		// then sent as that filter's value.
		populateCustomerDetails(getArguments());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId()==android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Customer customer = adapter.getItem(info.position);
			menu.setHeaderTitle(customer.getCode());
			String[] menuItems = getResources().getStringArray(R.array.customer_context_menu);
			// Item ids 0 and 1 must match the cases in onContextItemSelected, and the string array
			// must hold at least two entries.
			menu.add(Menu.NONE, 0, 0, menuItems[0]);
			// The paper stop item is added only when temporary stops are allowed and the device is
			// online, so id 1 cannot be picked offline.
			if (settings.isAddTempStopAllowed()&&(!settings.isDeviceOffline()))
				menu.add(Menu.NONE, 1, 1, menuItems[1]);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Customer customer = adapter.getItem(info.position);
		Intent intent;
		switch (item.getItemId()) {
		case 0:
			intent = new Intent(getActivity(),CustomerInfoActivity.class);
			intent.putExtra("Customer", customer);
			startActivity(intent);
			break;
		case 1:
			intent = new Intent(getActivity(),SavePaperStopActivity.class);
			intent.putExtra("Customer", customer);
			startActivity(intent);
			break;
		default:
			ALog.e("Unknown Context Menu Button Clicked");
			break;
		}			
		// Returns true for every id, including unknown ones, so the menu event is always consumed.
		return true;
	}
	
	private void populateCustomerDetails(final Bundle arguments) {
		// Hides the list and shows progress until loadCustomerList or onFailure brings the list
		// back.
		Util.showViews(true, progressViews);
		listView.setVisibility(View.GONE);
		if (!settings.isDeviceOffline()) {
			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			// Seven filter values are sent, each under its web-method parameter name.
			params.add(BaseActivity.newPropertyInfo("CustomerType", arguments.getString("customerType")));
			params.add(Util.newPropertyInfo("CustomerGroup", arguments.getString("customerGroup")));
			params.add(Util.newPropertyInfo("Zone", arguments.getString("zone")));
			params.add(Util.newPropertyInfo("Block", arguments.getString("block")));
			params.add(Util.newPropertyInfo("Route", arguments.getString("route")));
			params.add(Util.newPropertyInfo("DropPoint", arguments.getString("dropPoint")));
			params.add(Util.newPropertyInfo("Address1", arguments.getString("address1")));
			SoapAccessTask soap = new SoapAccessTask(getActivity().getApplicationContext(),
					"fncGetCustomer", 
					params, 
					new SoapAccessTask.CallbackInterface() {
						
						@Override
						public void onSuccess(JSONArray jsonArray) {
							loadCustomerList(jsonArray);
						}
						
						@Override
						public void onFailure(SoapAccessTask.ErrorType error) {
							// On failure the list is shown again, with its empty view if no rows
							// were ever loaded, so the screen does not stay on the progress views.
							Util.showViews(false, progressViews);
							listView.setVisibility(View.VISIBLE);
							if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
								helper.showLongToast(R.string.no_network);
							} else {
								helper.showLongToast(R.string.error_retriving_data);
							}
						}
					});
			soap.execute();
		} else {
			// The database read runs off the UI thread; the result is handed back through
			// runOnUiThread because loadCustomerList touches views.
			new Thread() {
				public void run() {
					try {
						// The database query takes the filters in a different order from the web
						// call, and its fourth argument is always an empty string.
						final JSONArray jsonArray = new JSONArray(dbHelper.getCustomers(arguments.getString("zone"), 
								arguments.getString("block"), arguments.getString("route"), "", arguments.getString("customerType"), 
								arguments.getString("customerGroup"), arguments.getString("dropPoint"), arguments.getString("address1")));
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								loadCustomerList(jsonArray);
							};
						});
					} catch (JSONException e) {
						// A parse failure is only printed, so loadCustomerList does not run on
						// this path.
						e.printStackTrace();
					}
				};		
			}.start();
		}
	}

	/**
	 * Each JSON object must have CustomerCode, CustomerName, Block and UnitNo. If object k lacks
	 * one of these, the customers already read from objects 0 to k-1 are kept and shown, and an
	 * error dialog follows.
	 */
	private void loadCustomerList(JSONArray jsonArray) {
		Util.showViews(false, progressViews);
		int i = 0;
		customerList.clear();
		JSONObject object;
		Customer customer;
		try {
			for (i = 0; i < jsonArray.length(); i++) {
				object = jsonArray.getJSONObject(i);
				customer = new Customer(object.getString("CustomerCode"));
				// An empty name is shown as "-"; for example, {"CustomerName":""} is shown as "-".
				customer.setName("".equals(object.getString("CustomerName")) ? "-" : object.getString("CustomerName"));
				customer.setBlock(object.getString("Block"));
				customer.setUnitNo(object.getString("UnitNo"));
				customerList.add(customer);
			}
			adapter.notifyDataSetChanged();		
		} catch (JSONException e) {
			// The adapter is notified even on error, so the rows parsed before the bad object
			// appear.
			adapter.notifyDataSetChanged();
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
		// The list is made visible again on both the success path and the error path.
		listView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), CustomerDetailActivity.class);
		// Only the code is passed on; the detail screen gets nothing else about the customer.
		intent.putExtra("CustomerCode", adapter.getItem(position).getCode());
		startActivity(intent);
	}
}
