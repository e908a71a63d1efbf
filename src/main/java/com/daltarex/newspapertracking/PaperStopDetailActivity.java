/*
 * Shows a customer's temporary paper stops within a chosen date range, together with that
 * customer's paper settings. Customer details and an optional range arrive as intent extras. When
 * a date is empty, the end falls back to the server date and the start to two months before the
 * end. One SOAP call runs on each press of Fetch, which is also fired once at the end of onCreate,
 * and loads the stops between the dates shown in the two labels. A second call loads the settings
 * list once. The picker callbacks keep the date fields and labels in step, and tapping a setting
 * opens a PaperSettingDialog.
 */
package com.daltarex.newspapertracking;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daltarex.newspapertracking.adapter.PaperSettingAdapter;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.PaperSetting;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.DatePickerFragment;
import com.daltarex.newspapertracking.view.PaperSettingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class PaperStopDetailActivity extends BaseActivity {
	private TextView mCustomerCode, mCustomerName, mBlock, mUnitNo, mAddress1;
	private TextView mFromDate, mToDate;
	private Button mFetch;
	private ListView mListView, mSettingListView;
	
	private List<HashMap<String, String>> list;
	private SimpleAdapter adapter;
	
	private List<PaperSetting> paperSettings;
	private PaperSettingAdapter settingsAdapter;
	
	/**
	 * These hold the day, 1-based month and year for each end of the range. Months are converted
	 * to and from zero-based form only when passed to Calendar or a date picker.
	 */
	private int fromDate, fromMonth, fromYear, toDate, toMonth, toYear;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_paper_stop_detail, true);
		setTitle(R.string.paper_stop);
		
		mCustomerCode = (TextView) findViewById(R.id.customerCode);
		mCustomerName = (TextView) findViewById(R.id.customerName);
		mBlock = (TextView) findViewById(R.id.block);
		mUnitNo = (TextView) findViewById(R.id.unitNo);
		mAddress1 = (TextView) findViewById(R.id.address1);
		mFromDate = (TextView) findViewById(R.id.fromDateSelector);
		mToDate = (TextView) findViewById(R.id.toDateSelector);
		mListView = (ListView) findViewById(R.id.listview);
		mFetch = (Button) findViewById(R.id.fetch);
		mSettingListView = (ListView) findViewById(R.id.paperSettingListView);
		
		mListView.setEmptyView(findViewById(android.R.id.empty));
		
		final Intent intent = getIntent();
		mCustomerCode.setText(intent.getStringExtra("customerCode"));
		mCustomerName.setText(intent.getStringExtra("customerName"));
		mBlock.setText(intent.getStringExtra("block"));
		mUnitNo.setText(intent.getStringExtra("unitNo"));
		mAddress1.setText(intent.getStringExtra("address1"));
		
		// Both the "toDate" and "fromDate" extras are read with equals, so the caller has to
		// supply both. An empty string means no date; otherwise the value is in day/month/year
		// order.
		if (intent.getStringExtra("toDate").equals("")) {
			// Falls back to the inherited server date, treated as a 1-based month just like the
			// parsed form.
			toDate = serverDate;
			toMonth = serverMonth;
			toYear = serverYear;
		} else {
			// The parts are day, month and year in that order, so "5/3/2021" gives toDate 5,
			// toMonth 3 and toYear 2021. A part that is not a number throws NumberFormatException.
			String[] dateParts = intent.getStringExtra("toDate").split("/");
			
			toDate = Integer.parseInt(dateParts[0]);
			toMonth = Integer.parseInt(dateParts[1]);
			toYear = Integer.parseInt(dateParts[2]);
		}
		
		if (intent.getStringExtra("fromDate").equals("")) {
			// Default range starts two months before the end date; Calendar months are zero-based
			Calendar calendar = Calendar.getInstance();
			calendar.set(toYear, toMonth - 1, toDate);
			// Calendar clamps the day when the target month is shorter. An end of 30/04 in a
			// non-leap year gives a start of 28/02, 15/03 gives 15/01, and 15/01 rolls back to
			// 15/11 of the year before.
			calendar.add(Calendar.MONTH, -2);
			
			fromDate = calendar.get(Calendar.DATE);
			fromMonth = calendar.get(Calendar.MONTH) + 1;
			fromYear = calendar.get(Calendar.YEAR);
		} else {
			String[] dateParts = intent.getStringExtra("fromDate").split("/");
			
			fromDate = Integer.parseInt(dateParts[0]);
			fromMonth = Integer.parseInt(dateParts[1]);
			fromYear = Integer.parseInt(dateParts[2]);
		}
		
		// The labels show day/month/year, the same order the extras are parsed in. Fetch sends
		// these label texts to the service, not the int fields.
		mFromDate.setText(Util.appendZeroIfNeeded(fromDate) + "/" + Util.appendZeroIfNeeded(fromMonth) + "/" + fromYear);
		mToDate.setText(Util.appendZeroIfNeeded(toDate) + "/" + Util.appendZeroIfNeeded(toMonth)  + "/" + toYear);
		
		mFromDate.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false; 
				// The picker opens only when the finger lifts, and only that event is reported as
				// handled.
				if (MotionEvent.ACTION_UP == event.getAction()) {
					showFromDatePicker();
					
					handled = true;	
				}
				return handled;
			}
		});
		
		mToDate.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false; 
				if (MotionEvent.ACTION_UP == event.getAction()) {
					showToDatePicker();
					
					handled = true;	
				}
				return handled;
			}
		});
		
		((TextView) findViewById(R.id.column1)).setText(R.string.product_code);
		((TextView) findViewById(R.id.column2)).setText(R.string.from_date);
		((TextView) findViewById(R.id.column3)).setText(R.string.to_date);
		
		mFetch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The results are hidden while loading; both the success and the failure paths
				// show them again.
				showViews(true, R.id.progressViews);
				showViews(false, R.id.listview_with_header);
				
				List<PropertyInfo> params = new ArrayList<PropertyInfo>();
				// The range sent is whatever the two labels hold right now, so a date picked after
				// the last fetch takes effect only on the next press.
				params.add(newPropertyInfo("sCustomerCode", intent.getStringExtra("customerCode")));
				params.add(newPropertyInfo("sFromDate", mFromDate.getText().toString()));
				params.add(newPropertyInfo("sTodate", mToDate.getText().toString()));
				
				new SoapAccessTask(PaperStopDetailActivity.this, "fncGetpaperTempStop", params, new SoapAccessTask.CallbackInterface() {
					@Override
					public void onSuccess(JSONArray jArray) {
						// Each fetch replaces both the list and the adapter, so rows from an
						// earlier range do not linger.
						list = new ArrayList<HashMap<String,String>>();
						try {
							
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject json_data = jArray.getJSONObject(i);
								HashMap<String, String> item = new HashMap<String, String>();
								item.put("ProductCode", json_data.getString("ProductCode"));
								// Only the part before the first space is kept, which drops any
								// time portion of the server value.
								item.put("FromDate", json_data.getString("FromDate").split(" ")[0]);
								item.put("ToDate", json_data.getString("ToDate").split(" ")[0]);
								list.add(item);
							}
							
							// The row layout's code, name and quantity views are reused to show
							// the product code, from date and to date, matching the column headers
							// set above.
							adapter = new SimpleAdapter(
								    getApplicationContext(),
								    list,
								    R.layout.paper_receive_list_item,
								    new String[] { "ProductCode", "FromDate", "ToDate", },
								    new int[] { R.id.code, R.id.name, R.id.quantity,});
							
							mListView.setAdapter(adapter);
							
							showViews(true, R.id.listview_with_header);
							showViews(false, R.id.progressViews);
							
						} catch (JSONException e) {
							new UIHelper(getApplicationContext()).showErrorDialog(Log.getStackTraceString(e));
						} 
					}
					
					@Override
					public void onFailure(SoapAccessTask.ErrorType errorType) {
						showViews(true, R.id.listview_with_header);
						showViews(false, R.id.progressViews);
						// With no network the screen stays open so the user can press Fetch again;
						// other errors close the activity.
						if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
							Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), R.string.error_connecting_to_server, Toast.LENGTH_SHORT).show(); 
							finish();
						}
					}
				}).execute();
			}
		});
		
		// The settings list is loaded once per creation, independent of the date range. This call
		// and the fetch both show or hide the same progress views.
		List<PropertyInfo> params = new ArrayList<PropertyInfo>(); 
		params.add(newPropertyInfo("sCustomerCode", intent.getStringExtra("customerCode"))); 
		
		new SoapAccessTask(this, "fncGetPaperSettingByCustomerCode", params, new SoapAccessTask.CallbackInterface() {
			
			@Override
			public void onSuccess(JSONArray jArray) {
				showViews(false, R.id.progressViews);
				
				paperSettings = new ArrayList<PaperSetting>();
				try {
				
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						PaperSetting setting = new PaperSetting();
						setting.setProductCode(json_data.getString("ProductCode"));
						setting.setDeliveryCharge(json_data.getDouble("DeliveryCharge"));
						setting.setStartDate(json_data.getString("StartDate").split(" ")[0]);
						setting.setEndDate(json_data.getString("EndDate").split(" ")[0]);
						// Index 0 is Monday up to 6 for Sunday, and the PH count sits at index 7,
						// the same layout PaperSettingActivity builds.
						setting.setPaperCount(new int[] {
								json_data.getInt("Monday"),
								json_data.getInt("Tuesday"),
								json_data.getInt("Wednesday"),
								json_data.getInt("Thursday"),
								json_data.getInt("Friday"),
								json_data.getInt("Saturday"),
								json_data.getInt("Sunday"),
								json_data.getInt("PH"),
						});
						paperSettings.add(setting);
					}
					
				settingsAdapter = new PaperSettingAdapter(getApplicationContext(), paperSettings, R.layout.paper_setting_list_item); 
				mSettingListView.setAdapter(settingsAdapter);
				
				} catch (JSONException e) { 
					new UIHelper(getApplicationContext()).showErrorDialog(Log.getStackTraceString(e));
					Toast.makeText(getApplicationContext(), R.string.error_connecting_to_server, Toast.LENGTH_SHORT).show(); 
					finish();
				} 
			}
			
			@Override
			public void onFailure(SoapAccessTask.ErrorType errorType) {
				showViews(false, R.id.progressViews);
				if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
					Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.error_connecting_to_server, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}).execute();
		
		mSettingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) { 
				// Positions map directly into paperSettings through the adapter built on success.
				PaperSetting paperSetting = settingsAdapter.getItem(position);
				
				PaperSettingDialog newFragment = new PaperSettingDialog();
			    Bundle bundle = new Bundle();
			    bundle.putParcelable("PaperSetting", paperSetting);	
			    newFragment.setArguments(bundle);
			    newFragment.show(getSupportFragmentManager(), "Paper Setting Dialog"); 
			}
		});
		
		// Runs the first fetch with the default or passed-in range, after every listener above is
		// in place.
		mFetch.performClick();
	}
	
	private void showFromDatePicker() {
		DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				fromDate = dayOfMonth;
				// DatePickerDialog reports a zero-based month, so 1 is added to keep fromMonth
				// 1-based; for example, monthOfYear 0 stores 1.
				fromMonth = monthOfYear+1;
				fromYear = year;
				mFromDate.setText(Util.appendZeroIfNeeded(fromDate) + "/" + Util.appendZeroIfNeeded(fromMonth) + "/" + fromYear);
			}
		};
		// The picker opens on the current from date, with the month turned back into zero-based
		// form.
		DatePickerFragment frag = createDatePicker(callback, fromYear, fromMonth-1, fromDate);
		frag.show(getSupportFragmentManager(), "From Date Picker");
	}
	
	private void showToDatePicker() {
		DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year,
					int monthOfYear, int dayOfMonth) {
				toDate = dayOfMonth;
				toMonth = monthOfYear+1;
				toYear = year;
				// The label is rewritten together with the fields, so the next Fetch sends the
				// picked end date.
				mToDate.setText(Util.appendZeroIfNeeded(toDate) + "/" + Util.appendZeroIfNeeded(toMonth) + "/" + toYear);
			}
		};
		// The picker opens on the current to date, with the month turned back into zero-based
		// form.
		DatePickerFragment frag = createDatePicker(callback, toYear, toMonth-1, toDate);
		frag.show(getSupportFragmentManager(), "To Date Picker");
	}
}
