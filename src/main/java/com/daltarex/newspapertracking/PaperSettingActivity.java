/*
 * Shows one customer's paper settings. On creation it asks the SOAP service for the settings of
 * the customer code passed in the intent. It turns each returned JSON row into a PaperSetting and
 * fills the list with them. A progress view stays up until the call returns, and tapping a row
 * opens a PaperSettingDialog for that setting.
 */
package com.daltarex.newspapertracking;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.daltarex.newspapertracking.adapter.PaperSettingAdapter;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.PaperSetting;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.view.PaperSettingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class PaperSettingActivity extends BaseActivity {
	private ListView mListview;
	
	private PaperSettingAdapter adapter;
	private List<PaperSetting> paperSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_paper_setting, true);
		setTitle(R.string.paper_setting);
		
		mListview = (ListView) findViewById(R.id.paperSettingListView);
		
		showViews(true, R.id.progressViews);
		
		List<PropertyInfo> params = new ArrayList<PropertyInfo>();
		// The extra is read under the key "CustomerCode", with that capitalisation, as the caller
		// supplies it.
		params.add(newPropertyInfo("sCustomerCode", getIntent().getStringExtra("CustomerCode")));
		
		new SoapAccessTask(this, "fncGetPaperSettingByCustomerCode", params, new SoapAccessTask.CallbackInterface() {
			
			@Override
			public void onSuccess(JSONArray jArray) {
				// A fresh list is built on every success, so the adapter never holds rows from an
				// earlier response.
				paperSettings = new ArrayList<PaperSetting>();
				try {
				
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						PaperSetting setting = new PaperSetting();
						setting.setProductCode(json_data.getString("ProductCode"));
						setting.setDeliveryCharge(json_data.getDouble("DeliveryCharge"));
						// Only the text before the first space is kept, so a value such as "<date>
						// 00:00:00" becomes "<date>"; a value with no space is kept whole.
						setting.setStartDate(json_data.getString("StartDate").split(" ")[0]);
						setting.setEndDate(json_data.getString("EndDate").split(" ")[0]);
						// The order is fixed: index 0 is Monday through 6 for Sunday, and index 7
						// holds the PH count. Readers of the array depend on these positions.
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
					
				}
				catch (JSONException e) { 
					new UIHelper(getApplicationContext()).showErrorDialog(Log.getStackTraceString(e));
					Toast.makeText(getApplicationContext(), R.string.error_connecting_to_server, Toast.LENGTH_SHORT).show(); 
					finish();
				} 
				
				adapter = new PaperSettingAdapter(getApplicationContext(), paperSettings, R.layout.paper_setting_list_item); 
				showViews(false, R.id.progressViews);
				mListview.setAdapter(adapter);
			}
			
			@Override
			public void onFailure(SoapAccessTask.ErrorType errorType) {
				showViews(false, R.id.progressViews);
				// A missing network leaves the screen open with an empty list; any other error
				// closes the activity.
				if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
					Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.error_connecting_to_server, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}).execute();
		
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter is built from paperSettings on success, so a row position maps
				// straight to the matching setting.
				PaperSetting paperSetting = adapter.getItem(position);
				
				PaperSettingDialog newFragment = new PaperSettingDialog();
			    Bundle bundle = new Bundle();
			    // The setting travels as a Parcelable in the fragment arguments under the key
			    // "PaperSetting".
			    bundle.putParcelable("PaperSetting", paperSetting);	
			    newFragment.setArguments(bundle);
			    newFragment.show(getSupportFragmentManager(), "Paper Setting Dialog");
			}
		});
	}
}
