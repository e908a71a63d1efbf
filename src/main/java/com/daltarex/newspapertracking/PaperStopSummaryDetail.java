/*
 * Shows the paper stop detail rows for one zone, date and drop point. These three values come from
 * the launching intent's fromDate, zone and dropPoint extras. They fill the header texts and are
 * sent as the Zone, sDate and DropPoint parameters of a SOAP call. The success callback hides the
 * progress views, turns each returned object into a row map and binds the rows to the ListView
 * through a SimpleAdapter. A failure shows a toast and, unless the network is unavailable, closes
 * the screen.
 */
package com.daltarex.newspapertracking;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class PaperStopSummaryDetail extends BaseActivity {

	private ListView mListView;
	private TextView detail_droppoint;
	private TextView detail_zone;
	/**
	 * Row maps keyed block, unitNo, product_code, fromDate and toDate; the adapter is built over
	 * this list.
	 */
	private ArrayList<HashMap<String, String>> paperStopdetail;
	private SimpleAdapter adapter;
	private TextView mFromDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_paper_stop_summary_detail, true);
		setTitle(R.string.paper_stop_summary_detail);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setEmptyView(findViewById(android.R.id.empty));
		detail_droppoint = (TextView) findViewById(R.id.detail_droppoint);
		detail_zone = (TextView) findViewById(R.id.detail_zone);
		mFromDate = (TextView) findViewById(R.id.detail_Date);

		((TextView) findViewById(R.id.column1)).setText(R.string.block);
		((TextView) findViewById(R.id.column2)).setText(R.string.unit_no);
		((TextView) findViewById(R.id.column3)).setText(R.string.product_code);
		((TextView) findViewById(R.id.column4)).setText(R.string.from_date);
		((TextView) findViewById(R.id.column5)).setText(R.string.to_date);
		Util.showViews(true, findViewById(R.id.column4), findViewById(R.id.column5));
		CheckBox headerCheckBox = (CheckBox) findViewById(R.id.checkBox);
		Util.showViews(false, headerCheckBox);

		paperStopdetail = new ArrayList<HashMap<String, String>>();

		Intent intent = getIntent();
		mFromDate.setText(intent.getStringExtra("fromDate"));
		detail_zone.setText(intent.getStringExtra("zone"));
		detail_droppoint.setText(intent.getStringExtra("dropPoint"));

		// The progress views stay visible until one of the two callbacks hides them.
		showViews(true, R.id.progressViews);
		List<PropertyInfo> propInfos = new ArrayList<PropertyInfo>();
		propInfos.add(newPropertyInfo("Zone", intent.getStringExtra("zone")));
		propInfos.add(newPropertyInfo("sDate", intent.getStringExtra("fromDate")));
		propInfos.add(newPropertyInfo("DropPoint", intent.getStringExtra("dropPoint")));
		new SoapAccessTask(PaperStopSummaryDetail.this, "fncGetpaperTempStopDetailByDropPoint", propInfos,
				new SoapAccessTask.CallbackInterface() {

					@Override
					public void onSuccess(JSONArray result) {
						showViews(false, R.id.progressViews);
						// Cleared first so the list holds only this response's rows.
						paperStopdetail.clear();
						try {
							for (int i = 0; i < result.length(); i++) {
								JSONObject object = result.getJSONObject(i);
								HashMap<String, String> row = new HashMap<String, String>();
								row.put("block", object.getString("Block"));
								row.put("unitNo", object.getString("UnitNo"));
								row.put("product_code", object.getString("ProductCode"));
								// Keeps only the text before the first space, dropping a time part
								// such as " 00:00:00" when the server sends date and time
								// together.
								row.put("fromDate", object.getString("FromDate").split(" ")[0]);
								row.put("toDate", object.getString("Todate").split(" ")[0]);
								paperStopdetail.add(row);
							}
						} catch (JSONException e) {
							// A parse failure shows the trace and a toast, then finishes the
							// activity; the adapter below is still built from any rows parsed
							// before the error.
							new UIHelper(getApplicationContext()).showErrorDialog(Log.getStackTraceString(e));
							Toast.makeText(getApplicationContext(), R.string.error_connecting_to_server, Toast.LENGTH_SHORT)
									.show();
							finish();
						}
						// The five keys bind in order to the mode, block, unitNo, productCode and
						// date views of the shared item layout.
						adapter = new SimpleAdapter(PaperStopSummaryDetail.this, paperStopdetail,
								R.layout.consolidated_paper_stop_list_item, new String[] { "block", "unitNo",
										"product_code", "fromDate", "toDate" }, new int[] { R.id.mode, R.id.block,
										R.id.unitNo, R.id.productCode, R.id.date }) {

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View view = super.getView(position, convertView, parent);

								CheckBox rowCheckBox = (CheckBox) view.findViewById(R.id.singleCheckBox);
								// The shared item layout has a checkbox in each row; it is hidden
								// on every call, including for recycled views.
								rowCheckBox.setVisibility(View.GONE);

								return view;
							}
						};
						mListView.setAdapter(adapter);

					}

					@Override
					public void onFailure(SoapAccessTask.ErrorType error) {
						showViews(false, R.id.progressViews);
						// Without a network the screen stays open with its header filled; any
						// other error closes it.
						if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
							Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.error_connecting_to_server,
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}).execute();
	}
}
