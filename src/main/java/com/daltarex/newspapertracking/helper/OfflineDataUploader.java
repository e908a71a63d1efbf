/*
 * Asks the user to confirm, then pushes locally modified invoices and receipts to a SOAP service,
 * wipes the local tables and either opens the home screen or starts a fresh silent download. The
 * steps chain through callbacks: invoices first, then receipts if any are still modified, then
 * removal, so each step starts only after the previous server call reports success. A single
 * progress dialog held by the UIHelper is opened by the first step and relabeled by later ones. A
 * failure dismisses it and stops the chain.
 */
package com.daltarex.newspapertracking.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.daltarex.newspapertracking.HomeActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class OfflineDataUploader implements Constants {

	private Activity context;
	private DBHelper dbHelper;
	private UIHelper helper;
	private SettingsManager settings;

	public OfflineDataUploader(Activity context, DBHelper dbHelper) {
		this.context = context;
		this.dbHelper = dbHelper;

		helper = new UIHelper(this.context);
		settings = new SettingsManager(this.context);
	}

	/**
	 * switchToOnline is passed unchanged through every step and only decides what happens after
	 * the local data is removed. With no pending changes the upload is skipped and removal starts
	 * at once.
	 */
	public void start(final boolean switchToOnline) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.upload);
		dialog.setMessage(switchToOnline ? R.string.do_you_want_to_upload_data_to_server_and_switch_to_offline
				: R.string.do_you_want_to_upload_data_to_server);
		dialog.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!dbHelper.isDBModified()) {
							removeOfflineData(switchToOnline);
						} else {
							uploadOfflineDataToServer(switchToOnline);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Invoices go first when any are modified. Receipts are sent from here only when no invoice
	 * needs uploading; otherwise the invoice callback sends them. With neither count above zero
	 * nothing is sent and no dialog appears.
	 */
	private void uploadOfflineDataToServer(boolean switchToOnline) {

		if (!Util.isNetworkReachable(context)) {
			helper.showLongToast(R.string.no_network);
		} else {

			if (dbHelper.getModifiedDataCount("invoice") > 0) {
				uploadInvoices(switchToOnline);
			} else if (dbHelper.getModifiedDataCount("receipt") > 0) {
				uploadReceipts(switchToOnline);
			}
		}
	}

	private void uploadInvoices(final boolean switchToOnline) {
		helper.showProgressDialog(R.string.uploading_invoices_to_server);

		List<PropertyInfo> params = new ArrayList<PropertyInfo>();
		params.add(Util.newPropertyInfo("RouteCode", settings.getRouteId()));
		params.add(Util.newPropertyInfo("sHeader", dbHelper.getModifiedInvoiceHeaders()));
		params.add(Util.newPropertyInfo("sDetail", dbHelper.getModifiedInvoiceDetails()));
		params.add(Util.newPropertyInfo("DeviceID", Util.getDeviceId(context)));
		params.add(Util.newPropertyInfo("NextInvoiceNo", dbHelper.getNextInvoiceNumber(false)));

		new SoapAccessTask(context, "fncUploadOfflineInvoice", params,
				new SoapAccessTask.CallbackInterface() {

					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							JSONObject jo = jsonArray.getJSONObject(0);
							// A Result of false, in any letter case, counts as a server rejection.
							// Any other value marks the invoices as uploaded before the chain
							// continues.
							if (jo.getString("Result").equalsIgnoreCase("false")) {
								helper.dismissProgressDialog();
								helper.showLongToast(R.string.error_in_uploading_invoices);
							} else {
								dbHelper.invoicesUploaded();
								if (dbHelper.getModifiedDataCount("receipt") > 0) {
									uploadReceipts(switchToOnline);
								} else {
									removeOfflineData(switchToOnline);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(SoapAccessTask.ErrorType error) {
						helper.dismissProgressDialog();
						if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
							helper.showLongToast(R.string.no_network);
						else
							helper.showLongToast(R.string.error_in_uploading_invoices);
					}
				}).execute();
	}

	private void uploadReceipts(final boolean switchToOnline) {
		// This step is reached either from the invoice callback, with the dialog already up, or
		// directly with none shown. It relabels or opens the dialog to match.
		if (helper.isProgressDialogShown()) {
			helper.updateProgressDialog(R.string.uploading_receipts_to_server);
		} else {
			helper.showProgressDialog(R.string.uploading_receipts_to_server);
		}

		List<PropertyInfo> params = new ArrayList<PropertyInfo>();
		params.add(Util.newPropertyInfo("sRouteCode", settings.getRouteId()));
		params.add(Util.newPropertyInfo("Data", dbHelper.getModifiedReceipts()));
		params.add(Util.newPropertyInfo("DeviceID", Util.getDeviceId(context)));
		params.add(Util.newPropertyInfo("NextReceiptNo", dbHelper.getNextReceiptNumber(false)));

		new SoapAccessTask(context, "fncUploadOfflineReceipt", params,
				new SoapAccessTask.CallbackInterface() {

					@Override
					public void onSuccess(JSONArray jsonArray) {
						try {
							JSONObject jo = jsonArray.getJSONObject(0);
							if (jo.getString("Result").equalsIgnoreCase("false")) {
								helper.dismissProgressDialog();
								helper.showLongToast(R.string.error_in_uploading_receipts);
							} else {
								dbHelper.receiptsUploaded();
								removeOfflineData(switchToOnline);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(SoapAccessTask.ErrorType error) {
						helper.dismissProgressDialog();
						if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
							helper.showLongToast(R.string.no_network);
						else
							helper.showLongToast(R.string.error_in_uploading_receipts);
					}
				}).execute();
	}

	private void removeOfflineData(final boolean switchToOnline) {
		if (helper.isProgressDialogShown()) {
			helper.updateProgressDialog(R.string.removing_offline_data);
		} else {
			helper.showProgressDialog(R.string.removing_offline_data);
		}

		// Truncation and the offline flag run off the UI thread. Dismissing the dialog and
		// navigating go back through runOnUiThread because views may only be touched there.
		Thread t = new Thread() {
			@Override
			public void run() {
				dbHelper.truncateTables();
				settings.setDeviceOffline(false);

				context.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						helper.dismissProgressDialog();
						// Switching online opens HomeActivity and finishes this activity.
						// Otherwise the emptied tables are refilled by a silent download.
						if (switchToOnline) {
							new SettingsManager(context).setDeviceOffline(false);
							context.startActivity(new Intent(context, HomeActivity.class));
							context.finish();
						} else {
							OfflineDataDownloader downloader = new OfflineDataDownloader(context,
									dbHelper);
							downloader.startDownloadSilently(true);
						}
					}
				});
			}
		};
		t.start();
	}
}
