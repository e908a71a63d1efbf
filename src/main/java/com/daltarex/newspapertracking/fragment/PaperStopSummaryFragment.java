/*
 * Shows per-drop-point quantities for one zone and date, fetched with
 * "fncGetpaperTempStopByDropPoint", in a five-column list that reuses the consolidated row layout
 * with its check boxes hidden. onCreateView builds a SimpleAdapter over a new static list and then
 * starts the request. On success the list is refilled in place and the adapter is notified.
 * Tapping a row opens PaperStopSummaryDetail with that row's values and the queried date.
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
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.BaseActivity;
import com.daltarex.newspapertracking.PaperStopSummaryDetail;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.helper.UIHelper;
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

public class PaperStopSummaryFragment extends ListFragment implements
		Constants {

	private ListView listview;
	private SimpleAdapter adapter;
	private UIHelper helper;
	private View progressViews;
	/**
	 * Replaced with a new instance in each onCreateView. The adapter holds that instance, so loads
	 * must clear and add in place rather than reassign it.
	 */
	public static List<HashMap<String, String>> paperStopList;
	/**
	 * The queried date, kept so it can be passed to the detail screen.
	 */
	private String sdate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		helper = new UIHelper(getActivity());

		View v = inflater.inflate(R.layout.fragment_paperstop_summary,
				container, false);
		progressViews = v.findViewById(R.id.progressViews);

		listview = (ListView) v.findViewById(android.R.id.list);
		listview.setEmptyView(v.findViewById(android.R.id.empty));

		((TextView) v.findViewById(R.id.column1)).setText(R.string.zone);
		((TextView) v.findViewById(R.id.column2)).setText(R.string.drop_point);
		((TextView) v.findViewById(R.id.column3)).setText(R.string.block);
		((TextView) v.findViewById(R.id.column4))
				.setText(R.string.product_code);
		((TextView) v.findViewById(R.id.column5)).setText(R.string.qty);

		Util.showViews(true, v.findViewById(R.id.column4),
				v.findViewById(R.id.column5));
		// The header check box is hidden because summary rows cannot be selected.
		Util.showViews(false, (CheckBox) v.findViewById(R.id.checkBox));
		paperStopList = new ArrayList<HashMap<String, String>>();

		// The row layout's view IDs are reused for other data: zone goes to mode, dropPoint to
		// block, block to unitNo, product_code to productCode and qty to date.
		adapter = new SimpleAdapter(getActivity(), paperStopList,
				R.layout.consolidated_paper_stop_list_item, new String[] {
						"zone", "dropPoint", "block", "product_code", "qty" },
				new int[] { R.id.mode, R.id.block, R.id.unitNo,
						R.id.productCode, R.id.date }) {

			// Recycled row views pass through here on every bind, so the per-row check box is
			// hidden each time.
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				CheckBox checkBox = (CheckBox) view
						.findViewById(R.id.singleCheckBox);
				checkBox.setVisibility(View.GONE);

				return view;
			}
		};

		setListAdapter(adapter);

		// The request starts before the view is returned, and the list stays hidden until it
		// succeeds.
		populatePaperStopDetails(getArguments());

		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Intent detailIntent = new Intent(getActivity(),
				PaperStopSummaryDetail.class);

		HashMap<String, String> map = paperStopList.get(position);

		detailIntent.putExtra("zone", map.get("zone"));
		detailIntent.putExtra("dropPoint", map.get("dropPoint"));
		detailIntent.putExtra("block", map.get("block"));
		detailIntent.putExtra("product_code", map.get("product_code"));
		detailIntent.putExtra("qty", map.get("qty"));
		detailIntent.putExtra("fromDate", sdate);

		startActivity(detailIntent);
	}

	/**
	 * Only the zone and fromDate arguments are sent; fromDate is also stored in sdate for
	 * onListItemClick.
	 */
	private void populatePaperStopDetails(final Bundle arg) {
		sdate = arg.getString("fromDate");

		Util.showViews(true, progressViews);
		// The list becomes visible again only in onSuccess; onFailure hides the progress view
		// alone.
		listview.setVisibility(View.GONE);

		List<PropertyInfo> params = new ArrayList<PropertyInfo>();
		params.add(BaseActivity.newPropertyInfo("Zone", arg.getString("zone")));
		params.add(BaseActivity.newPropertyInfo("sDate",
				arg.getString("fromDate")));

		SoapAccessTask task = new SoapAccessTask(getActivity(),
				"fncGetpaperTempStopByDropPoint", params,
				new SoapAccessTask.CallbackInterface() {

					@Override
					public void onSuccess(JSONArray response) {
						Util.showViews(false, progressViews);

						// Clearing first makes a reload replace the earlier rows.
						paperStopList.clear();

						try {
							for (int j = 0; j < response.length(); j++) {
								JSONObject object = response.getJSONObject(j);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("zone", object.getString("Zone"));
								map.put("dropPoint", object.getString("DropPoint"));
								map.put("block", object.getString("Block"));
								map.put("product_code",
										object.getString("ProductCode"));
								map.put("qty", object.getString("Qty"));
								paperStopList.add(map);
							}
							
							adapter.notifyDataSetChanged();

						} catch (JSONException e) {
							helper.showErrorDialog(Log.getStackTraceString(e));
						}

						// The list is shown even after a parse error, holding whatever rows were
						// added before it.
						listview.setVisibility(View.VISIBLE);
						return;
					}

					@Override
					public void onFailure(SoapAccessTask.ErrorType error) {
						Util.showViews(false, progressViews);

						// NETWORK_UNAVAILABLE gets its own message; every other error type gets a
						// generic one.
						if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
							helper.showLongToast(R.string.no_network);
						} else {
							helper.showLongToast(R.string.error_retriving_data);
						}
					}

				});
		task.execute();
	}
}
