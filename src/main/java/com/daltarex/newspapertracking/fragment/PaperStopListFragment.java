/*
 * Shows the paper stops returned by the "fncGetPaperStopByCustomerAndDate" SOAP call as one flat,
 * checkable list with a header check box that selects or clears every row. onCreateView inflates
 * the layout and sets the column titles. onActivityCreated starts the request from the fragment
 * arguments and wires the header check box. A successful response, made of zone entries that each
 * carry a JSON-encoded array of rows, is flattened into two index-aligned static lists plus a list
 * of zone IDs; the selected count on PaperStopPOJO and the print button on
 * ConsolidatedPaperStopActivity are then updated. Tapping a row opens PaperStopDetailActivity with
 * that row's customer fields and the queried date range.
 */
package com.daltarex.newspapertracking.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.BaseActivity;
import com.daltarex.newspapertracking.ConsolidatedPaperStopActivity;
import com.daltarex.newspapertracking.PaperStopDetailActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.adapter.PaperStopSimpleAdapter;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.PaperStopPOJO;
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

public class PaperStopListFragment extends ListFragment implements Constants {

	private ListView listview;
	private PaperStopSimpleAdapter adapter;
	private UIHelper helper;
	private View progressViews;
	/**
	 * One map per row, in the same order as PaperStopPOJOList, so index i in both lists is the
	 * same stop; onListItemClick reads the customer fields from here.
	 */
	public static List<HashMap<String, String>> paperStopList = new ArrayList<HashMap<String, String>>();
	/**
	 * One zone ID per outer response entry, added even when the zone has no rows; its size decides
	 * whether the print button is shown.
	 */
	public static List<String> headerZoneList  = new ArrayList<String>();
	/**
	 * Backs the list adapter; cleared and refilled on each successful load.
	 */
	public static List<PaperStopPOJO> PaperStopPOJOList  = new ArrayList<PaperStopPOJO>();
	/**
	 * Static handle to the header check box of the most recently created view; the click listener
	 * reads its state.
	 */
	public  static  CheckBox AllcheckBox ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		helper = new UIHelper(getActivity());

		View v = inflater.inflate(R.layout.fragment_consolidated_paper_stop, container,
				false);
		progressViews = v.findViewById(R.id.progressViews);

		listview = (ListView) v.findViewById(android.R.id.list);
		// The empty view appears whenever the adapter has no rows, including before the first load
		// finishes.
		listview.setEmptyView(v.findViewById(android.R.id.empty));

		((TextView) v.findViewById(R.id.column1)).setText(R.string.mode);
		((TextView) v.findViewById(R.id.column2)).setText(R.string.block);
		((TextView) v.findViewById(R.id.column3)).setText(R.string.unit_no);
		((TextView) v.findViewById(R.id.column4)).setText(R.string.product_code);
		((TextView) v.findViewById(R.id.column5)).setText(R.string.date);

		AllcheckBox = (CheckBox) v.findViewById(R.id.checkBox);
		Util.showViews(true, v.findViewById(R.id.column4),
				v.findViewById(R.id.column5), v.findViewById(R.id.checkBox));
		// Starts checked because a successful load counts every row as selected.
		AllcheckBox.setChecked(true);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs arguments carrying the date range and filter keys; getView() is set here because
		// onCreateView has already returned a view.
		populatePaperStopDetails(getArguments(), getView());
		
		AllcheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				// Nothing is listed before the first load has succeeded.
				if (adapter == null) return;
	            if (checkBox.isChecked()) {
	            	adapter.selectAll(true);
	            	// Checking the box selects all rows, so the selected count equals the list
	            	// size, e.g. 12 loaded rows give 12.
	            	int size = PaperStopPOJOList.size();
	            	
	            	PaperStopPOJO.setSelectedcheckbox(size);
	            	Log.d("selected size", ""+size);
				}
	            else
	            {
	            	adapter.selectAll(false);
	            	// Unchecking clears every row, so the selected count drops to 0.
	            	int size = 0;
	            	
	            	PaperStopPOJO.setSelectedcheckbox(size);
	            	Log.d("selected size", ""+size);
	            }
				
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent detailIntent = new Intent(getActivity(),
				PaperStopDetailActivity.class);

		// Valid only because both lists are filled together in loadPaperStopList and the adapter is
		// built on PaperStopPOJOList.
		HashMap<String, String> map = paperStopList.get(position);

		detailIntent.putExtra("customerCode", map.get("customerCode"));
		detailIntent.putExtra("customerName", map.get("customerName"));
		detailIntent.putExtra("block", map.get("block"));
		detailIntent.putExtra("unitNo", map.get("unitNo"));
		detailIntent.putExtra("address1", map.get("address1"));

		// The same date range that was sent with the query, taken from the fragment arguments.
		detailIntent.putExtra("fromDate", getArguments().getString("fromDate"));
		detailIntent.putExtra("toDate", getArguments().getString("toDate"));

		startActivity(detailIntent);
	}

	/**
	 * Builds the eight SOAP parameters from the arguments and starts the request; the progress
	 * view stays visible until one of the callbacks hides it. A key missing from the Bundle is
	 * sent with a null value.
	 */
	private void populatePaperStopDetails(final Bundle arg, final View view) {

		Util.showViews(true, progressViews);
		Util.showViews(true, view.findViewById(R.id.progressViews));

		List<PropertyInfo> params = new ArrayList<PropertyInfo>();
		params.add(BaseActivity.newPropertyInfo("sFromDate",
				arg.getString("fromDate")));
		params.add(BaseActivity.newPropertyInfo("sToDate",
				arg.getString("toDate")));
		params.add(BaseActivity.newPropertyInfo("Zone", arg.getString("zone")));
		params.add(BaseActivity.newPropertyInfo("Route",
				arg.getString("route")));
		params.add(BaseActivity.newPropertyInfo("Block",
				arg.getString("block")));
		params.add(BaseActivity.newPropertyInfo("DropPoint",
				arg.getString("dropPoint")));
		params.add(BaseActivity.newPropertyInfo("Driver",
				arg.getString("driver")));
		params.add(BaseActivity.newPropertyInfo("DeliveryMan",
				arg.getString("deliveryMan")));

		// The callbacks receive the outcome: a JSON array on success, an ErrorType on failure, and
		// each is routed to the matching loadPaperStopList overload.
		SoapAccessTask task = new SoapAccessTask(getActivity(),
				"fncGetPaperStopByCustomerAndDate", params,
				new SoapAccessTask.CallbackInterface() {

					@Override
					public void onSuccess(JSONArray responses) {
						// A view destroyed while the request ran has no list left to fill.
						if (getView() != null)
							loadPaperStopList(view, responses);
						return;
					}

					@Override
					public void onFailure(SoapAccessTask.ErrorType error) {
						loadPaperStopList(view, error);
						return;
					}

				});
		task.execute();
	}

	/**
	 * Hides the progress view and shows a toast: a network message for NETWORK_UNAVAILABLE and a
	 * generic one for any other error type. The lists and the adapter are left untouched.
	 */
	private void loadPaperStopList(View view, SoapAccessTask.ErrorType error) {
		Util.showViews(false, view.findViewById(R.id.progressViews));

		if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
			helper.showLongToast(R.string.no_network);
		} else {
			helper.showLongToast(R.string.error_retriving_zone_list);
		}
		return;
	}

	/**
	 * Rebuilds every static list from the response, creates a new adapter over PaperStopPOJOList,
	 * and sets the print button and selected count.
	 */
	private void loadPaperStopList(View view, JSONArray responses) {
		// All three lists are cleared first, so a reload replaces the earlier rows instead of
		// appending to them.
		paperStopList.clear();
		PaperStopPOJOList.clear();
		headerZoneList.clear();
		getListView().setEmptyView(view.findViewById(android.R.id.empty));

		try {
			int rowsOuter = responses.length();
			for (int i = 0; i < rowsOuter; i++) {
				JSONObject data = responses.getJSONObject(i);
				// Each outer entry is one zone; its "Name" field holds a row array encoded as a
				// string, so it is parsed a second time here.
				JSONArray response = new JSONArray(data.getString("Name"));
				String zoneId = data.getString("ID");
				headerZoneList.add(zoneId);
				Log.i("headerZoneList", ""+headerZoneList);
				String bgColor;
				// An empty color code falls back to white; otherwise a '#' is prepended, e.g.
				// "FF0000" becomes "#FF0000", and every row of that zone uses it.
				if (data.getString("ColorCode") == null || data.getString("ColorCode").equals("")) {
					bgColor = "#FFFFFF";
				} else {
					bgColor = "#" + data.getString("ColorCode");
				}

				int rowsInner = response.length();
				for (int j = 0; j < rowsInner; j++) {
					JSONObject row = response.getJSONObject(j);
					HashMap<String, String> map = new HashMap<String, String>();
					// Position counts within its own zone, not across the flattened list, so the
					// first row of the second zone is also "0".
					map.put("Position", String.valueOf(j));
					map.put("customerCode", row.getString("CustomerCode"));
					map.put("customerName", row.getString("CustomerName"));
					map.put("address1", row.getString("Address1"));
					map.put("zone", zoneId);
					map.put("BGColor", bgColor);
					
					map.put("Mode", row.getString("Mode"));
					map.put("block", row.getString("Block"));
					map.put("unitNo", row.getString("UnitNo"));
					map.put("ProductCode", row.getString("ProductCode"));
					// Only the text before the first space is kept, which drops a trailing time
					// part from the server date.
					map.put("Date", row.getString("sDate").split(" ")[0]);

					PaperStopPOJO paperstop_pojo = new PaperStopPOJO();

					paperstop_pojo.setPosition(String.valueOf(j));

					paperstop_pojo.setZone(zoneId);

					paperstop_pojo.setMode(row.getString("Mode"));

					paperstop_pojo.setBlock(row.getString("Block"));

					paperstop_pojo.setUnitNo(row.getString("UnitNo"));

					paperstop_pojo.setProductCode(row.getString("ProductCode"));
					
					paperstop_pojo.setDate(row.getString("sDate").split(" ")[0]);
					
					paperstop_pojo.setBgColor(bgColor);
					
					// The POJO and the map are appended together so both lists stay aligned by
					// index.
					PaperStopPOJOList.add(paperstop_pojo);
					paperStopList.add(map);
				}
			}
			
			 // A fresh adapter is built on each successful load, over the refilled
			 // PaperStopPOJOList.
			 adapter =  new PaperStopSimpleAdapter(getActivity(), PaperStopPOJOList,
					R.layout.consolidated_paper_stop_list_item);
			setListAdapter(adapter);

			// Print is offered whenever at least one zone came back, even if none of its zones had
			// rows; mPrint is a static view on the activity.
			if(headerZoneList.size()>0)
			{
				ConsolidatedPaperStopActivity.mPrint.setVisibility(View.VISIBLE);  
			}
			else
			{
				ConsolidatedPaperStopActivity.mPrint.setVisibility(View.GONE);
			}
			
			Log.d("PaperStopPOJO -->", ""+PaperStopPOJOList.size());
			// Every loaded row starts out counted as selected.
			PaperStopPOJO.setSelectedcheckbox(PaperStopPOJOList.size());

			Util.showViews(false, progressViews);

		} catch (JSONException e) {
			// A parse error midway leaves the lists partly filled; an adapter from an earlier load
			// still points at PaperStopPOJOList, so it is told to redraw.
			if (adapter != null) adapter.notifyDataSetChanged();
			Util.showViews(false, progressViews);
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
		return;
	}
}
