/*
 * Shows one customer's details, picked by the "CustomerCode" intent extra, in a set of read-only
 * text views. When the device is online, onCreate asks the SOAP method fncGetCustomer for the
 * record. When it is offline, it queries the local database on a worker thread and posts the
 * result back to the UI thread. Both paths end in onLoadCustomer, which copies the first JSON
 * object into the views. The database helper opened in onCreate is closed in onDestroy.
 */
package com.daltarex.newspapertracking;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.util.SoapAccessTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class CustomerDetailActivity extends BaseActivity {

	private UIHelper			helper;
	private DBHelper			dbHelper;

	private TextView			mCustomerCode;
	private TextView			mCustomerName;
	private TextView			mCustomerType;
	private TextView			mCustomerGroup;
	private TextView			mZone;
	private TextView			mRoute;
	private TextView			mBlock;
	private TextView			mUnitNo;
	private TextView			mAddress1;
	private TextView			mAddress2;
	private TextView			mPostalCode;
	private TextView			mContactNo;
	private TextView			mRemarks;
	private TextView			mDeliveryRemarks;
	private TextView			mDropPoint;
	private TextView			mDeliveryCharges;
	private TextView			mDriverCode;
	private TextView			mDeliveryManCode;
	private TextView			mVendorCode;
	private TextView			mPriceCode;
	private TextView			mCommission;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_customer_detail, true);
		setTitle(R.string.customer);

		// The helpers are built before any load starts, because the failure callback and
		// onLoadCustomer use helper, and the offline branch uses dbHelper.
		helper = new UIHelper(getApplicationContext());
		settings = new SettingsManager(getApplicationContext());
		dbHelper = new DBHelper(getApplicationContext());

		mCustomerCode = (TextView) findViewById(R.id.customerCode);
		mCustomerName = (TextView) findViewById(R.id.customerName);
		mCustomerType = (TextView) findViewById(R.id.customerType);
		mCustomerGroup = (TextView) findViewById(R.id.customerGroup);
		mZone = (TextView) findViewById(R.id.zone);
		mRoute = (TextView) findViewById(R.id.route);
		mBlock = (TextView) findViewById(R.id.block);
		mUnitNo = (TextView) findViewById(R.id.unitNo);
		mAddress1 = (TextView) findViewById(R.id.address1);
		mAddress2 = (TextView) findViewById(R.id.address2);
		mPostalCode = (TextView) findViewById(R.id.postalCode);
		mContactNo = (TextView) findViewById(R.id.contactNo);
		mRemarks = (TextView) findViewById(R.id.remarks);
		mDeliveryRemarks = (TextView) findViewById(R.id.deliveryRemarks);
		mDropPoint = (TextView) findViewById(R.id.dropPoint);
		mDeliveryCharges = (TextView) findViewById(R.id.deliveryCharges);
		mDriverCode = (TextView) findViewById(R.id.driverCode);
		mDeliveryManCode = (TextView) findViewById(R.id.deliveryManCode);
		mVendorCode = (TextView) findViewById(R.id.vendorCode);
		mPriceCode = (TextView) findViewById(R.id.priceCode);
		mCommission = (TextView) findViewById(R.id.commission);

		// The online or offline choice is made once per creation. The customer code is read from
		// the intent in both branches, so a missing extra reaches the server call or the query as
		// null.
		if (!settings.isDeviceOffline()) {
			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			params.add(newPropertyInfo("CustomerCode", getIntent().getStringExtra("CustomerCode")));
	
			// On failure only a toast is shown, and the views keep whatever the layout gave them.
			new SoapAccessTask(getApplicationContext(), "fncGetCustomer", params,
					new SoapAccessTask.CallbackInterface() {
						@Override
						public void onSuccess(JSONArray jsonArray) {
							onLoadCustomer(jsonArray);
						}
	
						@Override
						public void onFailure(SoapAccessTask.ErrorType error) {
							// NETWORK_UNAVAILABLE gets its own message; every other error type
							// shares the generic retrieval message.
							if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
								helper.showLongToast(R.string.no_network);
							}
							else {
								helper.showLongToast(R.string.error_retriving_data);
							}
						};
					}).execute();
		}
		else {
			// Only the database read runs off the main thread. The view updates are posted back
			// with runOnUiThread, since views may only be touched from the thread that created
			// them.
			new Thread() {
				public void run() {
					try {
						// The customer code is the fourth argument and every other filter is an
						// empty string. The returned string must parse as a JSON array; a parse
						// failure is only printed, so nothing is shown and no message appears.
						final JSONArray jsonArray = new JSONArray(dbHelper.getCustomers("", "", "",
							getIntent().getStringExtra("CustomerCode"), "", "", "", ""));
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onLoadCustomer(jsonArray);
							}
						});
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	/**
	 * Fills the views from the first element of jsonArray only. Later elements are ignored, and an
	 * empty array leaves every view untouched.
	 */
	private void onLoadCustomer(JSONArray jsonArray) {
		try {
			if (jsonArray.length() != 0) {
				JSONObject customer = jsonArray.getJSONObject(0);

				// Code, zone and route are shown as received. Every other field turns an empty
				// string into "-", so an empty name displays as "-".
				mCustomerCode.setText(customer.getString("CustomerCode"));
				mCustomerName.setText("".equals(customer.getString("CustomerName")) ? "-" : customer
					.getString("CustomerName"));
				mCustomerType.setText("".equals(customer.getString("CustomerType")) ? "-" : customer
					.getString("CustomerType"));
				mCustomerGroup.setText("".equals(customer.getString("CustomerGroup")) ? "-" : customer
					.getString("CustomerGroup"));
				mZone.setText(customer.getString("CustZone"));
				// The key is spelled "CustomreRoute" and must match what both data sources return,
				// since getString throws when a key is absent.
				mRoute.setText(customer.getString("CustomreRoute"));
				mBlock.setText("".equals(customer.getString("Block")) ? "-" : customer.getString("Block"));
				mUnitNo.setText("".equals(customer.getString("UnitNo")) ? "-" : customer.getString("UnitNo"));
				mAddress1.setText("".equals(customer.getString("CustAddress1")) ? "-" : customer
					.getString("CustAddress1"));
				mAddress2.setText("".equals(customer.getString("CustAddress2")) ? "-" : customer
					.getString("CustAddress2"));
				mPostalCode.setText("".equals(customer.getString("CustPostalCode")) ? "-" : customer
					.getString("CustPostalCode"));
				mContactNo.setText("".equals(customer.getString("CustContactNo")) ? "-" : customer
					.getString("CustContactNo"));
				mRemarks.setText("".equals(customer.getString("CustRemarks")) ? "-" : customer
					.getString("CustRemarks"));
				mDeliveryRemarks.setText("".equals(customer.getString("CustDeliveryRemarks")) ? "-" : customer
					.getString("CustDeliveryRemarks"));
				mDropPoint.setText("".equals(customer.getString("DropPoint")) ? "-" : customer
					.getString("DropPoint"));
				mDeliveryCharges.setText("".equals(customer.getString("DeliveryCharges")) ? "-" : customer
					.getString("DeliveryCharges"));
				mDriverCode.setText("".equals(customer.getString("DriverCode")) ? "-" : customer
					.getString("DriverCode"));
				mDeliveryManCode.setText("".equals(customer.getString("DeliveryManCode")) ? "-" : customer
					.getString("DeliveryManCode"));
				mVendorCode.setText("".equals(customer.getString("VendorCode")) ? "-" : customer
					.getString("VendorCode"));
				mPriceCode.setText("".equals(customer.getString("PriceCode")) ? "-" : customer
					.getString("PriceCode"));
				mCommission.setText("".equals(customer.getString("Commission")) ? "-" : customer
					.getString("Commission"));
			}
		}
		catch (JSONException e) {
			// A missing key throws part way through, so fields set before it keep their new text
			// while this dialog shows the stack trace.
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database opened through dbHelper, after the base class has torn down.
		dbHelper.closeDB();
	}
}
