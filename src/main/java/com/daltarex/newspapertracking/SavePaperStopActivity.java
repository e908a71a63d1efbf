/*
 * Loads the customer's papers from the server, collects stop dates for them and uploads the
 * finished rows. onCreate starts fncGetPaperSettingByCustomerCode; onLoadPapers turns its reply
 * into one PaperStop per paper in paperStops. PaperStopAdapter edits those rows in place as dates
 * are picked, and save later reads the same objects. onClick sends stop all to the adapter and
 * Save to save. SavePaperStopListener handles the upload reply and closes the screen only when the
 * server returns "True".
 */
package com.daltarex.newspapertracking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.adapter.PaperStopAdapter;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.PaperStop;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Adds temporary paper stops for the customer in the "Customer" extra. Each paper the customer
 * gets by its paper settings is a row with a from and a to date; Save (the title bar's
 * right_button, shown by PaperStopAdapter once a row has both dates) sends the rows with both
 * dates to fncSavePaperStop in mode "A", in the format TempStopFragment's delete (mode "D") uses.
 */
public class SavePaperStopActivity extends BaseActivity implements View.OnClickListener {
	private ListView mListView;
	private PaperStopAdapter adapter;
	/**
	 * One row per distinct product code, in the order the server first returned them; the adapter
	 * writes dates into these objects.
	 */
	private List<PaperStop> paperStops;
	private Customer customer;

	/**
	 * Made in a field initialiser, before the activity is attached; UIHelper only keeps the
	 * reference until a method is called.
	 */
	private UIHelper helper = new UIHelper(SavePaperStopActivity.this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_save_paper_stop, true);
		setTitle(R.string.add_temp_stop);

		// The caller must supply a Customer under "Customer"; its code and name are read straight
		// away below.
		customer = getIntent().getParcelableExtra("Customer");

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setEmptyView(findViewById(android.R.id.empty));

		((TextView) findViewById(R.id.customer)).setText(customer.getCode() + " - " + customer.getName());
		((TextView) findViewById(R.id.column1)).setText(R.string.product_code);
		((TextView) findViewById(R.id.column2)).setText(R.string.from_date);
		((TextView) findViewById(R.id.column3)).setText(R.string.to_date);

		findViewById(R.id.right_button).setOnClickListener(this);
		findViewById(R.id.stopAll).setOnClickListener(this);

		// Filled only by onLoadPapers; the adapter built next keeps this same list.
		paperStops = new ArrayList<PaperStop>();
		// The adapter casts its context to this activity, so it gets the activity itself.
		adapter = new PaperStopAdapter(this, paperStops, R.layout.paper_stop_list_item);
		mListView.setAdapter(adapter);

		// Save appears once a row has both dates; stop all once there are rows to copy to.
		showViews(false, R.id.right_button, R.id.stopAll);
		// The progress views stay up until one of the load callbacks hides them.
		showViews(true, R.id.progressViews);

		List<PropertyInfo> params = new ArrayList<PropertyInfo>();
		// The server looks up the settings by customer code alone.
		params.add(newPropertyInfo("sCustomerCode", customer.getCode()));

		new SoapAccessTask(this, "fncGetPaperSettingByCustomerCode", params, new SoapAccessTask.CallbackInterface() {

			@Override
			public void onSuccess(JSONArray jsonArray) {
				onLoadPapers(jsonArray);
			}

			@Override
			public void onFailure(SoapAccessTask.ErrorType error) {
				showViews(false, R.id.progressViews);
				// With no network the screen stays open. Any other failure closes it.
				if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
					helper.showLongToast(R.string.no_network);
				} else {
					helper.showLongToast(R.string.error_connecting_to_server);
					finish();
				}
			}
		}).execute();
	}

	/**
	 * One row per paper: a customer may have several settings for the same paper, and its stop
	 * is one record per paper.
	 */
	private void onLoadPapers(JSONArray jsonArray) {
		// Hidden before parsing so that the spinner is gone even when the reply cannot be parsed.
		showViews(false, R.id.progressViews);
		try {
			List<String> productCodes = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				// A row without ProductCode throws JSONException and ends in the error dialog. For
				// example, codes P1, P2, P1 give two rows, P1 then P2.
				String productCode = jsonArray.getJSONObject(i).getString("ProductCode");
				// skip duplicate papers
				if (!productCodes.contains(productCode)) {
					productCodes.add(productCode);
					paperStops.add(new PaperStop(productCode));
				}
			}
			adapter.notifyDataSetChanged();
			// Stop all has something to copy to only when at least one paper was loaded.
			showViews(!paperStops.isEmpty(), R.id.stopAll);
		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stopAll:
			// The first paper's dates go to every paper; they must be picked first.
			if (!adapter.stopAll()) {
				helper.showLongToast(R.string.select_dates_of_first_paper);
			}
			break;
		case R.id.right_button:
			save();
			break;
		default:
			ALog.e("Unknown Button Clicked");
			break;
		}
	}

	/**
	 * Asks before uploading. On "Yes", every row with both dates is sent as
	 * customer^product^from^to, the records joined by "!".
	 */
	private void save() {
		new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(R.string.save)
				.setMessage(R.string.que_save)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rows missing either date are left out. For example, customer C1 with P1
						// dated F1 to T1, P2 undated and P3 dated F3 to T3 gives
						// "C1^P1^F1^T1!C1^P3^F3^T3".
						StringBuilder data = new StringBuilder();
						for (PaperStop paperStop : paperStops) {
							if (!TextUtils.isEmpty(paperStop.getFromDate())
									&& !TextUtils.isEmpty(paperStop.getToDate())) {
								// The separator goes only between records, so the string never
								// starts with "!".
								if (data.length() > 0) {
									data.append("!");
								}
								data.append(customer.getCode()).append("^")
										.append(paperStop.getProductCode()).append("^")
										.append(paperStop.getFromDate()).append("^")
										.append(paperStop.getToDate());
							}
						}

						List<PropertyInfo> params = new ArrayList<PropertyInfo>();
						// settings is BaseActivity's; its user id is the "user_id" that
						// SessionManager stores.
						params.add(newPropertyInfo("sUser", settings.getUserId()));
						params.add(newPropertyInfo("sMode", "A"));
						params.add(newPropertyInfo("Data", data.toString()));

						// The progress dialog covers the upload; the task itself is expected to
						// close it.
						new SoapAccessTask(SavePaperStopActivity.this, "fncSavePaperStop", params,
								new SavePaperStopListener())
								.showProgressDialog(getString(R.string.uploading_to_server))
								.execute();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private class SavePaperStopListener implements SoapAccessTask.CallbackInterface {
		@Override
		public void onSuccess(JSONArray jsonArray) {
			try {
				// The same check as the delete in TempStopFragment: "True" exactly.
				JSONObject result = jsonArray.getJSONObject(0);
				if (result.getString("Result").equals("True")) {
					helper.showShortToast(R.string.saved_successfully);
					// The screen closes only on "True"; any other Result keeps it open with the
					// dates kept, so Save can be pressed again.
					finish();
				} else {
					helper.showLongToast(R.string.saving_error);
				}
			} catch (JSONException e) {
				helper.showErrorDialog(Log.getStackTraceString(e));
			}
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			// Unlike a failed load, a failed upload never closes the screen, so nothing entered is
			// lost.
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.unable_to_save);
			}
		}
	}
}
