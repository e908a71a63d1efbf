/*
 * Lists outstanding invoices that match the search values in the fragment's arguments, and lets
 * the user print one, open its details or act on it from a long-press menu. The list comes from a
 * SOAP service when the device is online, or from the local database on a background thread when
 * offline; both paths end in loadInvoiceList, which builds a new adapter. Printing starts three
 * separate loads (outstanding invoices, header and detail lines). Each load stores its result in a
 * field and calls print(), which counts the calls and prints only on the third. Screens started
 * for a result make the host's search button reload the list when they return OK.
 */
package com.daltarex.newspapertracking.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.BaseActivity;
import com.daltarex.newspapertracking.CashCollectionActivity;
import com.daltarex.newspapertracking.InvoiceActivity;
import com.daltarex.newspapertracking.InvoiceDetailActivity;
import com.daltarex.newspapertracking.PaperReturnActivity;
import com.daltarex.newspapertracking.PaperSettingActivity;
import com.daltarex.newspapertracking.PaperStopDetailActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.adapter.InvoiceAdapter;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.Printer;
import com.daltarex.newspapertracking.helper.SettingsManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.Invoice;
import com.daltarex.newspapertracking.model.InvoiceHeader;
import com.daltarex.newspapertracking.model.Product;
import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class InvoiceSummaryFragment extends ListFragment implements Constants {

	private UIHelper helper;
	private List<Invoice> list;
	private DBHelper dbHelper;
	private Button mSearch;
	private ImageButton mPrint;
	/**
	 * Null until the first list load succeeds. The print click handler checks for null; the
	 * context menu and item clicks use it directly, since they need rows that this adapter
	 * supplies.
	 */
	private InvoiceAdapter adapter;
	/**
	 * Invoice chosen for deletion, kept in a field so the confirm dialog and DeleteInvoiceListener
	 * act on the same item. It is cleared when the delete fails.
	 */
	private Invoice deleteInvoice = null;
	/**
	 * Number of print loads that finished successfully in the current print run. print() acts when
	 * it reaches 3 and sets it back to 0.
	 */
	private int functionCount;
	/**
	 * Fields filled by the three print loaders and read together by print().
	 */
	private List<Product> products;
	private InvoiceHeader invoiceHeader;
	private View progressViews;
	private List<InvoiceHeader> outstandingInvoices;
	private SettingsManager settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Rebuilt with each new view. Used for toasts, the progress dialog and error dialogs.
		helper = new UIHelper(getActivity());

		// One helper for the fragment's life: its view may be made again, the fragment is destroyed once.
		if (dbHelper == null) dbHelper = new DBHelper(getActivity());

		// Settings decide online or offline data access, whether prices are printed, which menu
		// entries appear and the printer address.
		settings = new SettingsManager(getActivity());

		final View rootView = inflater.inflate(
				R.layout.fragment_invoice_summary, container, false);

		progressViews = rootView.findViewById(R.id.progressViews);

		((TextView) rootView.findViewById(R.id.column1))
				.setText(R.string.date);
		((TextView) rootView.findViewById(R.id.column2))
				.setText(R.string.block);
		((TextView) rootView.findViewById(R.id.column3)).setText(R.string.unit);
		((TextView) rootView.findViewById(R.id.column4))
				.setText(R.string.net_total);
		((TextView) rootView.findViewById(R.id.column5))
				.setText(R.string.balance);
		((TextView) rootView.findViewById(R.id.column6))
				.setText(R.string.address1);

		// Net total and balance columns are always shown; the address column only in landscape.
		Util.showViews(true, rootView.findViewById(R.id.column4),
				rootView.findViewById(R.id.column5));
		// The same orientation test runs again in onConfigurationChanged, so the column follows
		// rotation when the activity handles the change itself.
		Util.showViews(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
				rootView.findViewById(R.id.column6));
		// INVISIBLE rather than GONE keeps the space the check box takes in the layout.
		rootView.findViewById(R.id.checkBox).setVisibility(View.INVISIBLE);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registering the list makes a long press call onCreateContextMenu.
		registerForContextMenu(getListView());
		// getView() is the view that onCreateView returned. The arguments bundle must be present,
		// because both load paths read their filters from it.
		populateOutstandingInvoiceList(getArguments(), getView());

		// Both buttons belong to the host activity's layout, not to this fragment's view. mSearch
		// is clicked again in onActivityResult.
		mPrint = (ImageButton) getActivity().findViewById(R.id.right_button);
		mSearch = (Button) getActivity().findViewById(R.id.search);

		// Print Invoice
		mPrint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (adapter != null) {

					int count = adapter.getCount();

					// The limit applies only when the adapter reports every row selected. For
					// example, 31 rows all selected gives the toast and no print, while a single
					// selected row among 31 goes on.
					if (adapter.isAllSelected()) {

						if (count > 30) {// At most 30 invoices per print run
							helper.showLongToast(R.string.print_limit);
							return;
						}
					}

					try {

						// -1 means no row is selected, which leads to the select-invoice toast
						// below.
						final int position = adapter.getSelectedPosition();

						if (position != -1) {

							final Invoice invoice = adapter.getItem(adapter
									.getSelectedPosition());

							// The dialog is dismissed either by print() on the third successful
							// load or by any loader's error path.
							helper.showProgressDialog(R.string.generating_invoice);
							// A print whose load failed before left its count behind.
							functionCount = 0;

							// Online, all three SOAP tasks start at once. Their callbacks can
							// arrive in any order, which is why print() counts calls instead of
							// relying on order.
							if (!settings.isDeviceOffline()) {

								// Get Outstanding Invoices
								List<PropertyInfo> params = new ArrayList<PropertyInfo>();
								params.add(Util.newPropertyInfo("sCustCode",
										invoice.getCustomerCode()));
								new SoapAccessTask(getActivity(),
										"fncGetOutstandingInvoiceList",
										params,
										new GetOutstandingInvoiceForPrinting())
										.execute();

								// Get Invoice Header
								params = new ArrayList<PropertyInfo>();
								params.add(Util.newPropertyInfo("sInvoiceNo",
										invoice.getNumber()));
								new SoapAccessTask(getActivity(),
										"fncGetInvoiceHeaderByInvoiceNo",
										params, new GetInvoiceHeaderListener())
										.execute();

								// Get Invoice Detail
								if (settings.getPrintPricingForHH()
										|| invoice.getSalesType().equals(
												"RSSA")) {
									new SoapAccessTask(
											getActivity(),
											"fncGetInvoiceDetailByInvoiceNoForPrint",
											params,
											new GetInvoiceDetailForPrinting())
											.execute();
								} else {
									new SoapAccessTask(
											getActivity(),
											"fncGetInvoiceDetailByInvoiceNoForPrintWithoutPrice",
											params,
											new GetInvoiceDetailForPrinting())
											.execute();
								}

							} else {

								// Offline, one background thread runs the three database queries
								// in order. It posts each parsed result to the UI thread, so the
								// loaders and print() run on the main thread.
								new Thread() {
									public void run() {

										try {

											// Only the customer code is used as a filter; the
											// other criteria are passed as empty strings.
											final JSONArray outstandingArray = new JSONArray(
													dbHelper.getOutstandingInvoices(
															"",
															"",
															"",
															invoice.getCustomerCode(),
															"", "", "", "", ""));

											getActivity()
													.runOnUiThread(
															new Runnable() {

																@Override
																public void run() {
																	loadOutstandingInvoiceForPrinting(outstandingArray);
																}
															});

											final JSONArray headerArray = new JSONArray(
													dbHelper.getInvoiceHeader(invoice
															.getNumber()));

											getActivity()
													.runOnUiThread(
															new Runnable() {

																@Override
																public void run() {
																	loadInvoiceHeader(headerArray);
																}
															});

											final JSONArray array;

											if (settings.getPrintPricingForHH()
													|| invoice
															.getSalesType()
															.equals("RSSA")) {
												array = new JSONArray(
														dbHelper.getInvoiceDetailForPrinting(invoice
																.getNumber()));
											} else {
												array = new JSONArray(
														dbHelper.getInvoiceDetailWithoutPriceForPrinting(invoice
																.getNumber()));
											}

											getActivity().runOnUiThread(
													new Runnable() {

														@Override
														public void run() {
															loadInvoiceDetailForPrinting(array);
														}
													});

										} catch (JSONException e) {
											// A JSONException on this thread is only printed.
											// Loads after the failing query are not posted.
											e.printStackTrace();
										}

									}
								}.start();
							}
						} else {
							helper.showLongToast(R.string.select_invoice_print);
						}
					} catch (IllegalArgumentException e) {
						// An IllegalArgumentException raised anywhere in this block shows the
						// invalid-MAC-address toast.
						helper.showLongToast(R.string.invalid_mac_address);
					}
				}
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Shows the address column only in landscape, matching the rule applied when the view was
		// created.
		Util.showViews(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, getView().findViewById(
				R.id.column6));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Only the invoice list builds a menu; other registered views get none.
		if (v.getId() == android.R.id.list) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			Invoice invoice = adapter.getItem(info.position);

			menu.setHeaderTitle(invoice.getNumber());

			// Each item id is also its index into this string array and its case in
			// onContextItemSelected. For example, id 3 shows menuItems[3] and runs the delete
			// case.
			String[] menuItems = getResources().getStringArray(
					R.array.list_context_menu);

			// Cash collection is offered in every state, including offline, when the setting
			// allows it.
			if (settings.isCashCollectionAllowed()) {
				menu.add(Menu.NONE, 0, 0, menuItems[0]);
			}

			// Paper setting (4) and paper stop (5) appear only online.
			if (!settings.isDeviceOffline()) {
				menu.add(Menu.NONE, 4, 4, menuItems[4]);
			}

			if (!settings.isDeviceOffline()) {
				menu.add(Menu.NONE, 5, 5, menuItems[5]);
			}

			// Edit, delete and paper return are offered only for RSSA invoices.
			if (invoice.getSalesType().equals("RSSA")) {

				// Edit and delete need a paid amount of exactly 0. Any payment hides both.
				if (invoice.getPaidAmount() == 0) {

					if (settings.isEditInvoiceAllowed()) {

						// Online, edit is always offered. Offline, it is offered only when the
						// local database has no paper return for this invoice number.
						if (!settings.isDeviceOffline() || settings.isDeviceOffline() && !dbHelper.isPaperReturned(invoice.getNumber())) {
							menu.add(Menu.NONE, 2, 2, menuItems[2]);
						}
					}

					if (settings.isDeleteInvoiceAllowed()) {
						
						// Delete goes through the SOAP service, so it is offered only online.
						if (!settings.isDeviceOffline()) {
							menu.add(Menu.NONE, 3, 3, menuItems[3]);
						}
					}
				}

				if (settings.isPaperReturnAllowed()) {
					menu.add(Menu.NONE, 1, 1, menuItems[1]);
				}
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// info.position indexes the adapter that filled the list the menu was opened on.
		final Invoice invoice = adapter.getItem(info.position);

		Intent intent;

		switch (item.getItemId()) {
		case 0:
			intent = new Intent(getActivity(), CashCollectionActivity.class);
			intent.putExtra("Invoice", invoice);
			// The request codes ACTIVITY_CASH_COLLECTION, ACTIVITY_PAPER_RETURN and ACTIVITY_INVOICE
			// are matched in onActivityResult to refresh the list.
			startActivityForResult(intent, ACTIVITY_CASH_COLLECTION);
			break;
		case 1:
			intent = new Intent(getActivity(), PaperReturnActivity.class);
			intent.putExtra("Invoice", invoice);
			startActivityForResult(intent, ACTIVITY_PAPER_RETURN);
			break;
		case 2:
			intent = new Intent(getActivity(), InvoiceActivity.class);
			intent.putExtra("CallingActivity", ACTIVITY_INVOICE_SUMMARY);
			intent.putExtra("Invoice", invoice);
			startActivityForResult(intent, ACTIVITY_INVOICE);
			break;
		case 3:

			// Held in a field because the dialog's click handler and the delete callback run later
			// and read it from there.
			deleteInvoice = invoice;

			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.delete_invoice)
					.setMessage(R.string.delete_invoice_alert)
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									List<PropertyInfo> params = new ArrayList<PropertyInfo>();
									params.add(BaseActivity.newPropertyInfo(
											"InvoiceNo",
											deleteInvoice.getNumber()));
									params.add(BaseActivity.newPropertyInfo(
											"User", settings.getUserId()));
									// On success, DeleteInvoiceListener removes the invoice from
									// the list. No reload through the search button takes place.
									new SoapAccessTask(getActivity(),
											"fncInvoiceDelete",
											params, new DeleteInvoiceListener())
											.showProgressDialog(
													getString(R.string.deleting_the_invoice)
															+ " "
															+ deleteInvoice
																	.getNumber())
											.execute();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		case 4:
			intent = new Intent(getActivity(), PaperSettingActivity.class);
			intent.putExtra("CallingActivity", ACTIVITY_PAPER_SETTING);
			intent.putExtra("CustomerCode", invoice.getCustomerCode());
			// Started without a result, so returning from this screen does not reload the list.
			startActivity(intent);
			break;
		case 5:
			intent = new Intent(getActivity(), PaperStopDetailActivity.class);
			intent.putExtra("CallingActivity", ACTIVITY_PAPER_STOP);
			intent.putExtra("customerCode", invoice.getCustomerCode());
			// Empty dates leave the stop-detail screen without a date range.
			intent.putExtra("fromDate", "");
			intent.putExtra("toDate", "");
			intent.putExtra("block", invoice.getBlock());
			intent.putExtra("unitNo", invoice.getUnitNo());
			intent.putExtra("customerName", invoice.getCustomerName());
			intent.putExtra("address1", invoice.getAddress1());
			startActivity(intent);
			break;
		}

		// Returns true for every id, so the event counts as handled even for ids with no case.
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Opens read-only details; no result is awaited and the list is not reloaded.
		Intent intent = new Intent(getActivity(), InvoiceDetailActivity.class);
		intent.putExtra("Invoice", adapter.getItem(position));
		startActivity(intent);
	}

	/**
	 * Reads only the first row. An empty array throws JSONException, which takes the error path:
	 * the dialog is dismissed and print() is not called, so this run never reaches three.
	 */
	private void loadInvoiceHeader(JSONArray jsonArray) {
		try {

			final JSONObject object = jsonArray.getJSONObject(0);

			Customer customer = new Customer(object.getString("CustomerCode"));
			customer.setName(object.getString("CustomerName"));
			customer.setBlock(object.getString("Block"));
			customer.setUnitNo(object.getString("UnitNo"));
			customer.setInvoiceFormat(object.getString("InvoiceFormat"));
			customer.setNoOfCopies(object.getInt("PrintCopies"));

			invoiceHeader = new InvoiceHeader(object.getString("InvoiceNo"));
			invoiceHeader.setCustomer(customer);
			invoiceHeader.setSalesType(object.getString("SalesType"));
			// Keeps the text before the first space, so a value like "D T" becomes "D" and the
			// time part is dropped.
			invoiceHeader.setDate(object.getString("InvoiceDate").split(" ")[0]);
			invoiceHeader.setNetTotal(object.getDouble("InvoiceNetTotal"));
			invoiceHeader.setPaidAmount(object.getDouble("InvoicePaidAmt"));
			invoiceHeader.setBalanceAmount(object.getDouble("InvoiceBalanceAmt"));
			invoiceHeader.setSubTotal(object.getDouble("InvoiceSubTotal"));
			invoiceHeader.setDeliveryCharges(object.getDouble("InvoiceDeliveryCharges"));
			// Commission may be missing or non-numeric; either case falls back to 0.
			try {
				invoiceHeader.setCommission(object.getDouble("Commission"));
			} catch (Exception e) {
				invoiceHeader.setCommission(0);
			}

			print();

		} catch (JSONException e) {
			helper.dismissProgressDialog();
			helper.showLongToast(R.string.error_retriving_invoice_header);
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * Each call replaces products. An empty array gives an empty list that still counts toward
	 * print().
	 */
	private void loadInvoiceDetailForPrinting(JSONArray jsonArray) {
		try {

			final int len = jsonArray.length();

			products = new ArrayList<Product>();

			for (int i = 0; i < len; i++) {

				JSONObject object = jsonArray.getJSONObject(i);

				Product product = new Product(object.getString("ProductCode"));
				product.setName(object.getString("Name"));
				product.setIssuedQuantity(object.getInt("IssueQty"));
				product.setQuantity(object.getInt("Qty"));
				product.setReturnQuantity(object.getInt("ReturnQty"));
				product.setAddQuantity(object.getInt("AddQty"));
				product.setPrice(object.getDouble("Price"));
				product.setTotalPrice(object.getDouble("Total"));

				products.add(product);
			}

			print();

		} catch (JSONException e) {
			helper.dismissProgressDialog();
			helper.showLongToast(R.string.error_retriving_invoice_detail);
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * Unlike the header, the date here is kept whole. Each row supplies only the number, date,
	 * balance and remarks.
	 */
	private void loadOutstandingInvoiceForPrinting(JSONArray jsonArray) {
		try {
			final int length = jsonArray.length();

			outstandingInvoices = new ArrayList<InvoiceHeader>();

			for (int i = 0; i < length; i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				InvoiceHeader invoiceHeader = new InvoiceHeader(
						object.getString("InvoiceNo"));
				invoiceHeader.setDate(object.getString("InvoiceDate"));
				invoiceHeader.setBalanceAmount(object
						.getDouble("InvoiceBalanceAmt"));
				invoiceHeader.setRemarks(object.getString("Remarks"));
				outstandingInvoices.add(invoiceHeader);
			}

			print();

		} catch (JSONException e) {
			helper.dismissProgressDialog();
			helper.showLongToast(R.string.error_retriving_outstanding_invoices);
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	// Prints once header, details and outstanding invoices have all been loaded
	private void print() {

		// Each successful loader calls this once. Failures never call it, so the third call means
		// three successes were recorded since the last reset.
		functionCount++;

		if (functionCount == 3) {

			functionCount = 0;

			helper.dismissProgressDialog();

			// Products are not checked here; the header and the outstanding list are required, and
			// the else branch shows a generic error.
			if (invoiceHeader != null && outstandingInvoices != null) {

				try {

					// Building the printer or printing can throw IllegalArgumentException, which
					// is reported as an unconfigured printer.
					Printer printer = new Printer(getActivity(),
							settings.getPrinterMacAddress());
					printer.printInvoice(invoiceHeader, products,
							outstandingInvoices);
					
				} catch (IllegalArgumentException e) {
					helper.showLongToast(R.string.error_configure_printer);
				}
			} else {
				helper.showLongToast(R.string.error_in_generating_invoice);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {

			// Edit, cash collection and paper return can change balances, so a successful result
			// re-runs the search to reload the list. OK results with other request codes are
			// ignored.
			switch (requestCode) {

			case ACTIVITY_INVOICE:
			case ACTIVITY_CASH_COLLECTION:
			case ACTIVITY_PAPER_RETURN:

				mSearch.performClick();
				break;
			}

		} else {
			// Results that are not OK are passed to the superclass unchanged.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Get Invoice List
	private void populateOutstandingInvoiceList(final Bundle args, final View rootView) {

		// The progress views stay visible until loadInvoiceList hides them, in its finally block
		// or in the failure overload.
		Util.showViews(true, progressViews);
		Util.showViews(true, rootView.findViewById(R.id.progressViews));

		if (!settings.isDeviceOffline()) {

			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			// Each argument key maps to a named SOAP parameter. Missing keys give null values.
			params.add(Util.newPropertyInfo("sCustCode",
					args.getString("customerCode")));
			params.add(Util.newPropertyInfo("sCustType",
					args.getString("customerType")));
			params.add(Util.newPropertyInfo("sCustGroup",
					args.getString("customerGroup")));
			params.add(Util.newPropertyInfo("sBlock", args.getString("block")));
			params.add(Util.newPropertyInfo("sUnitNo", args.getString("unitNo")));
			params.add(Util.newPropertyInfo("sZone", args.getString("zone")));
			params.add(Util.newPropertyInfo("Address1", args.getString("address1")));
			new SoapAccessTask(getActivity(),
					"fncGetOutstandingInvoiceList", params,
					new SoapAccessTask.CallbackInterface() {

						@Override
						public void onSuccess(JSONArray jsonArray) {
							loadInvoiceList(rootView, jsonArray);
						}

						@Override
						public void onFailure(SoapAccessTask.ErrorType error) {
							loadInvoiceList(rootView, error);
						}
					}).execute();

		} else {

			new Thread() {

				public void run() {
					try {
						// The same filters are passed by position in a different order, followed
						// by two empty strings. A JSONException here is only printed, so the
						// progress views stay shown.
						final JSONArray jsonArray = new JSONArray(
								dbHelper.getOutstandingInvoices(args
										.getString("zone"), args
										.getString("block"), args
										.getString("unitNo"), args
										.getString("customerCode"), args
										.getString("customerType"), args
										.getString("customerGroup"), args
										.getString("address1"), "", ""));

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadInvoiceList(rootView, jsonArray);
							}

						});

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}.start();
		}
	}

	private void loadInvoiceList(View rootView, JSONArray jsonArray) {

		// Set before parsing, so an empty result shows the empty placeholder instead of a blank
		// list.
		getListView().setEmptyView(rootView.findViewById(android.R.id.empty));

		try {

			final int len = jsonArray.length();

			// The list and adapter are rebuilt on every load, replacing any previous rows.
			list = new ArrayList<Invoice>();

			for (int i = 0; i < len; i++) {
				JSONObject object = jsonArray.getJSONObject(i);

				Invoice invoice = new Invoice(object.getString("InvoiceNo"));
				// Drops the time part after the first space, as the header loader does.
				invoice.setDate(object.getString("InvoiceDate").split(" ")[0]);
				invoice.setCustomerCode(object.getString("CustomerCode"));
				invoice.setCustomerName(object.getString("CustomerName"));
				invoice.setBlock(object.getString("Block"));
				invoice.setUnitNo(object.getString("UnitNo"));
				invoice.setContactNo(object.getString("ContactNo"));
				invoice.setAddress1(object.getString("Address1"));
				invoice.setAddress2(object.getString("Address2"));
				invoice.setNetTotal(object.getDouble("InvoiceNetTotal"));
				invoice.setPaidAmount(object.getDouble("InvoicePaidAmt"));
				invoice.setBalanceAmount(object.getDouble("InvoiceBalanceAmt"));
				// Commission falls back to 0 when it is missing or non-numeric.
				try {
					invoice.setCommission(object.getDouble("Commission"));
				} catch (Exception e) {
					invoice.setCommission(0);
				}
				invoice.setSalesType(object.getString("SalesType"));
				invoice.setCreditAmount(object.getDouble("InvoiceCreditAmount"));
				invoice.setSubTotal(object.getDouble("SubTotal"));
				invoice.setDeliveryCharges(object.getDouble("DeliveryCharges"));

				list.add(invoice);
			}

			adapter = new InvoiceAdapter(getActivity(), list,
					R.layout.invoice_summary_list_item);

			// Once the adapter is set, printing, the context menu and item clicks can use it.
			setListAdapter(adapter);

		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
			helper.showLongToast(R.string.error_retriving_invoice_list);
		} finally {
			// Runs on success and on a parse error, so the progress views are always hidden after
			// a response.
			Util.showViews(false, rootView.findViewById(R.id.progressViews));
		}
	}

	/**
	 * Failure overload: hides the progress views and separates a missing network from other
	 * errors.
	 */
	private void loadInvoiceList(View rootView, SoapAccessTask.ErrorType error) {
		Util.showViews(false, rootView.findViewById(R.id.progressViews));

		if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
			helper.showLongToast(R.string.no_network);
		} else {
			helper.showLongToast(R.string.error_retriving_invoice_list);
		}
	}

	/**
	 * Handles the reply to fncInvoiceDelete. The first row's Result is compared case-insensitively
	 * with "true", so "True" counts as success.
	 */
	class DeleteInvoiceListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			try {
				JSONObject object = jsonArray.getJSONObject(0);
				if (object.getString("Result").toLowerCase(Locale.ENGLISH)
						.equals("true")) {
					// Removes the invoice from the backing list and refreshes the adapter, without
					// reloading from the source.
					list.remove(deleteInvoice);
					helper.showLongToast(R.string.invoice_deleted_successfully);
					adapter.notifyDataSetChanged();
				} else {
					// Any other Result value, or a failed call, clears the stored invoice. A
					// JSONException only reports the error.
					deleteInvoice = null;
					helper.showLongToast(R.string.error_deleting);
				}
			} catch (JSONException e) {
				helper.showErrorDialog(Log.getStackTraceString(e));
				helper.showLongToast(R.string.error_deleting);
			}
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			deleteInvoice = null;
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_deleting);
			}
		}
	}

	/**
	 * Each print listener forwards success to its loader. On failure it dismisses the dialog and
	 * shows a toast without calling print().
	 */
	private class GetInvoiceDetailForPrinting implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadInvoiceDetailForPrinting(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {

			helper.dismissProgressDialog();

			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_invoice_detail);
			}
		}

	}

	private class GetInvoiceHeaderListener implements SoapAccessTask.CallbackInterface {
		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadInvoiceHeader(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {

			helper.dismissProgressDialog();

			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_invoice_header);
			}
		}
	}
	
	private class GetOutstandingInvoiceForPrinting implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadOutstandingInvoiceForPrinting(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {

			helper.dismissProgressDialog();

			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_outstanding_invoices);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The database is opened in the first onCreateView and closed only here.
		dbHelper.closeDB();
	}
}
