/*
 * Lets the user pick a retail customer and a date, load that customer's products with the day's
 * price and standing quantity, edit quantity and price per product, then save the invoice and
 * optionally print it. Each data step has an online path, where a SoapAccessTask calls back into a
 * listener, and an offline path, where DBHelper returns JSON text that is parsed on the spot; both
 * paths feed the same load method. originalList is the working invoice shared by the edit fields,
 * the totals tab and save, while list is the spinner-filtered copy the adapter shows in the
 * ACTIVITY_HOME mode. The steps run in order: retail customers load in onCreate, a search loads
 * products and then paper settings, save sends header and detail strings, and printing waits until
 * both the outstanding-invoice and invoice-header lookups have finished, counted by functionCount.
 * In the ACTIVITY_INVOICE_SUMMARY mode the lines of an existing invoice are loaded by number
 * instead of by search.
 */
package com.daltarex.newspapertracking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daltarex.newspapertracking.adapter.ProductAdapter;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.Printer;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.Invoice;
import com.daltarex.newspapertracking.model.InvoiceHeader;
import com.daltarex.newspapertracking.model.Product;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.CustomEditText;
import com.daltarex.newspapertracking.view.DatePickerFragment;
import com.daltarex.newspapertracking.view.OnDrawableClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class InvoiceActivity extends BaseActivity implements View.OnClickListener, OnDrawableClickListener, TextView.OnEditorActionListener {

	/**
	 * KEY_PRODUCT_CODE and KEY_PRODUCT_NAME name the extras read back from the SEARCH_PRODUCT
	 * result in onActivityResult.
	 */
	private static final String KEY_PRODUCT_NAME = "ProductName";
	private static final String KEY_PRODUCT_CODE = "ProductCode";
	private static final String KEY_PRODUCT_TYPE = "ProductType";
	private static final String KEY_PRICE = "Price";

	/**
	 * Read from the "CallingActivity" extra, and 0 when that extra is absent. It selects the mode
	 * in onCreate and changes how the date picker, addQuantity, save and print behave.
	 */
	private int callingActivity;
	/**
	 * Recomputed from originalList each time the totals tab opens, so its value between openings
	 * only reflects the last time that tab was shown.
	 */
	private int totalQuantity = 0;
	/**
	 * commission is a percentage, not an amount. For example, with a subtotal of 200 and a
	 * commission of 10, showTotalTab deducts 20 and shows a net of 180. It is replaced at search,
	 * at save and by a customer search result, and becomes 0 when parsing fails.
	 */
	private double subTotal = 0, commission = 0;
	/**
	 * Becomes the first field of the saved header. It is empty for a new invoice, holds the edited
	 * number in the ACTIVITY_INVOICE_SUMMARY mode, and takes the number returned by a successful
	 * save so the header lookup can use it.
	 */
	private String invoiceNumber = "";
	/**
	 * True only when back triggered the save dialog, so that answering No closes the activity
	 * instead of just closing the dialog.
	 */
	private boolean isBackPressed;
	/**
	 * Initialised from settings in onCreate, then taken from the dialog's checkbox at save.
	 * onSaveInvoice reads it to choose between printing and resetting the screen.
	 */
	private boolean printEnabled;
	/**
	 * Taken from the customer's ShowOnlyOrderPaper value at search. When true,
	 * loadProductWithQuantity drops every product whose quantity for the day is 0.
	 */
	private boolean showOnlyOrderPaper = false;
	/**
	 * month is 1-based throughout. The date picker's 0-based month gets 1 added on set, and 1 is
	 * subtracted again when opening the picker or asking Util for the day of the week.
	 */
	private int date, month, year;
	private UIHelper helper;
	private DBHelper dbHelper;
	private TextView mInvoiceTab, mTotalTab, mDateSelector, mProductName, mTotalQuantity, mSubTotal, mCommission, mNetTotal;
	private Spinner mProductType;
	private ListView mListView;
	private EditText mQuantity, mPrice;
	private CustomEditText mProductCode, mCustomerCode;
	private ImageButton mAdd, mClear, mSave;
	private Button mFetch;
	/**
	 * originalList holds every product for the current invoice. list is the filtered copy shown by
	 * the adapter outside the ACTIVITY_INVOICE_SUMMARY mode. products holds the lines last sent to
	 * be saved.
	 */
	private List<Product> list, products, originalList;
	// Empty until the customer list arrives, so a save before then finds no customer.
	private List<HashMap<String, String>> retailCustomers = new ArrayList<HashMap<String, String>>();
	/**
	 * Both are filled by the two lookups that follow a printed save, and print() needs both to be
	 * non-null.
	 */
	private InvoiceHeader invoiceHeader;
	private List<InvoiceHeader> outstandingInvoices;
	private ProductAdapter adapter;
	/**
	 * Counts how many of the two print lookups have reached print(). Printing happens only on the
	 * second arrival.
	 */
	private int functionCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.activity_invoice, true);
		setTitle(R.string.invoice);

		// Closed in onDestroy, so it must not be used after the activity is destroyed.
		dbHelper = new DBHelper(getApplicationContext());
		helper = new UIHelper(this);

		// An empty zone is sent unless the filter setting is on; with the filter on, the
		// configured zone limits which customers come back.
		String zoneId = "";
		printEnabled = settings.isDefaultPrintEnabled();
		if (settings.isFilterEnabled()) {
			zoneId = settings.getZoneId();
		}
		// Online, the customer list arrives later through GetRetailCustomerListener. Offline, it
		// is parsed at once from the DB's JSON text. Until the list exists, a search or save finds
		// no customer.
		if (!settings.isDeviceOffline()) {
			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			params.add(newPropertyInfo("Zone", zoneId));
			new SoapAccessTask(this, "fncGetRetailCustomer", params, new GetRetailCustomerListener()).execute();
		} else {
			try {
				loadRetailCustomers(new JSONArray(dbHelper.getRetailCustomers(zoneId)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Intent intent = getIntent();
		callingActivity = intent.getIntExtra("CallingActivity", 0);

		mDateSelector = (TextView) findViewById(R.id.dateSelector);
		mCustomerCode = (CustomEditText) findViewById(R.id.customerCode);
		mProductCode = (CustomEditText) findViewById(R.id.productCode);
		mProductName = (TextView) findViewById(R.id.productName);
		mQuantity = (EditText) findViewById(R.id.quantity);
		mPrice = (EditText) findViewById(R.id.price);

		mAdd = (ImageButton) findViewById(R.id.add);
		mClear = (ImageButton) findViewById(R.id.clear);
		mSave = (ImageButton) findViewById(R.id.right_button);
		mFetch = (Button) findViewById(R.id.search);
		mListView = (ListView) findViewById(R.id.listview);
		mInvoiceTab = (TextView) findViewById(R.id.left_tab);
		mInvoiceTab.setText(R.string.invoice);
		mTotalTab = (TextView) findViewById(R.id.right_tab);
		mTotalQuantity = (TextView) findViewById(R.id.totalQuantity);
		mSubTotal = (TextView) findViewById(R.id.subTotal);
		mCommission = (TextView) findViewById(R.id.commission);
		mNetTotal = (TextView) findViewById(R.id.netTotal);
		mProductType = (Spinner) findViewById(R.id.product_type);

		mCustomerCode.setOnClickListener(this);
		mProductCode.setOnClickListener(this);
		mFetch.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mClear.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mInvoiceTab.setOnClickListener(this);
		mTotalTab.setOnClickListener(this);
		mQuantity.setOnClickListener(this);

		mCustomerCode.setDrawableClickListener(this);
		mProductCode.setDrawableClickListener(this);

		mCustomerCode.setOnEditorActionListener(this);
		mProductCode.setOnEditorActionListener(this);
		mQuantity.setOnEditorActionListener(this);
		mPrice.setOnEditorActionListener(this);

		// The date selector reacts to a touch rather than a click. loadProductWithQuantity later
		// swaps this listener for clearExisting, and onSaveInvoice or clearExisting swaps it back.
		mDateSelector.setOnTouchListener(dateListener);

		// When focus leaves the product code field, the typed code is looked up in originalList
		// ignoring case. A match fills the code in its stored case, the name, the quantity and the
		// price. Quantity and price are cleared first, so an unmatched code leaves them blank.
		mProductCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText) v;
				if (!hasFocus) {
					mQuantity.setText("");
					mPrice.setText("");
					if (!TextUtils.isEmpty(et.getText())) {
						for (Product p : originalList) {
							if (p.getCode().equalsIgnoreCase(et.getText().toString())) {
								mProductCode.setText(p.getCode());
								mProductName.setText(p.getName());
								// A zero quantity is shown blank so the user can type straight
								// into the field.
								mQuantity.setText(p.getQuantity() == 0 ? "" : String.valueOf(p.getQuantity()));
								mPrice.setText(String.valueOf(p.getPrice()));
								mQuantity.setSelection(mQuantity.getText().length());
								mPrice.setSelection(mPrice.getText().length());
								break;
							}
						}
					} else {
						mProductName.setText("");
					}
				}
			}

		});

		// Each spinner change rebuilds list from originalList, so the filter always works on the
		// full invoice.
		mProductType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onProductTypeSelection(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		// Tapping a row copies that product into the edit fields and puts the cursor at the end of
		// the quantity, with the keyboard open, ready for a new value.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				Product p = adapter.getItem(position);
				mProductCode.setText(p.getCode());
				mProductName.setText(p.getName());
				mQuantity.setText(p.getQuantity() == 0 ? "" : String.valueOf(p.getQuantity()));
				mPrice.setText(String.valueOf(p.getPrice()));
				mQuantity.setSelection(mQuantity.getText().length());
				mQuantity.requestFocus();
				showKeyboard(mQuantity);
			}

		});

		((TextView) findViewById(R.id.column1)).setText(R.string.code);
		((TextView) findViewById(R.id.column2)).setText(R.string.name);
		((TextView) findViewById(R.id.column3)).setText(R.string.quantity);
		((TextView) findViewById(R.id.column4)).setText(R.string.price);
		showViews(true, R.id.column4);

		((TextView) findViewById(R.id.subTotalLabel)).setText(((TextView) findViewById(R.id.subTotalLabel)).getText() + " : ");
		((TextView) findViewById(R.id.commissionLabel)).setText(((TextView) findViewById(R.id.commissionLabel)).getText() + " : ");
		((TextView) findViewById(R.id.netTotalLabel)).setText(((TextView) findViewById(R.id.netTotalLabel)).getText() + " : ");

		// The ACTIVITY_HOME mode starts on the server date. The ACTIVITY_INVOICE_SUMMARY mode edits
		// an existing invoice: the customer and date are locked, the type filter and fetch button
		// are hidden, and the invoice lines are loaded by invoice number.
		switch (callingActivity) {

			case ACTIVITY_HOME:
				// The date is shown as day/month/year with day and month passed through
				// Util.appendZeroIfNeeded, the same format that save sends in the header.
				mDateSelector.setText(Util.appendZeroIfNeeded(serverDate) + "/" + Util.appendZeroIfNeeded(serverMonth) + "/" + serverYear);
				date = serverDate;
				month = serverMonth;
				year = serverYear;
				break;
			case ACTIVITY_INVOICE_SUMMARY:
				mProductType.setVisibility(View.GONE);
				Invoice invoice = intent.getParcelableExtra("Invoice");
				invoiceNumber = invoice.getNumber();
				commission = invoice.getCommission();
				setTitle(getString(R.string.edit_invoice) + " " + invoiceNumber);

				mFetch.setVisibility(View.GONE);
				// With NEXT instead of search, onEditorAction moves on to the product code,
				// because the customer is locked in this mode.
				mCustomerCode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				mCustomerCode.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				mCustomerCode.setEnabled(false);
				mDateSelector.setEnabled(false);
				showViews(true, R.id.progressViews);
				// The invoice date is expected as day/month/year separated by "/", since each part
				// goes straight to Integer.parseInt.
				String[] edittedDateArray = invoice.getDate().split("/");
				date = Integer.parseInt(edittedDateArray[0]);
				month = Integer.parseInt(edittedDateArray[1]);
				year = Integer.parseInt(edittedDateArray[2]);
				mCustomerCode.setText(invoice.getCustomerCode());
				mDateSelector.setText(invoice.getDate());
				if (!settings.isDeviceOffline()) {
					List<PropertyInfo> parameters = new ArrayList<PropertyInfo>();
					parameters.add(newPropertyInfo("sInvoiceNo", invoiceNumber));
					new SoapAccessTask(this, "fncGetInvoiceDetailByInvoiceNo", parameters, new GetInvoiceDetailListener()).execute();
				} else {
					try {
						loadInvoiceDetail(new JSONArray(dbHelper.getInvoiceDetail(invoiceNumber)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;

		}

		// The list's empty view comes from android.R.id.empty in the layout.
		mListView.setEmptyView(findViewById(android.R.id.empty));

	}

	/**
	 * Position 0 shows every product, 1 keeps type "Paper" and 2 keeps type "Magazine", with an
	 * exact, case-sensitive match. list is the adapter's backing list, so it is cleared and
	 * refilled in place rather than replaced. The same Product objects sit in both lists, so edits
	 * made through originalList show in the filtered view too.
	 */
	private void onProductTypeSelection(int position) {
		list.clear();
		Iterator<Product> iterator = originalList.iterator();
		switch (position) {
			case 0:
				list.addAll(originalList);
				break;
			case 1:
				while (iterator.hasNext()) {
					Product product = iterator.next();
					if (product.getType().equals("Paper")) {
						list.add(product);
					}
				}
				break;
			case 2:
				while (iterator.hasNext()) {
					Product product = iterator.next();
					if (product.getType().equals("Magazine")) {
						list.add(product);
					}
				}
				break;
			default:
				break;
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Each field's action moves focus along customer code, product code, quantity and price.
		// DONE on price adds the line. Returning true marks the action as handled.
		switch (v.getId()) {
			case R.id.customerCode:
				// Search from the customer code runs only in the ACTIVITY_HOME mode. Returning
				// false lets the keyboard handle other actions as usual.
				if (callingActivity == ACTIVITY_HOME && actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch();
				} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mProductCode.requestFocus();
				} else {
					return false;
				}
				break;
			case R.id.productCode:
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mQuantity.requestFocus();
				} else {
					return false;
				}
				break;
			case R.id.quantity:
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mPrice.requestFocus();
				} else {
					return false;
				}
				break;
			case R.id.price:
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					addQuantity();
				} else {
					return false;
				}
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search:
				performSearch();
				break;
			case R.id.add:
				addQuantity();
				break;
			case R.id.clear:
				clearViews();
				break;
			case R.id.left_tab:
				showInvoiceTab();
				break;
			case R.id.right_tab:
				showTotalTab();
				break;
			case R.id.quantity:
				// A quantity of exactly "0" is cleared on tap so typing replaces it; any other
				// value just gets its cursor moved to the end.
				if (mQuantity.getText().toString().equals("0")) {
					mQuantity.setText("");
				} else {
					mQuantity.setSelection(mQuantity.getText().length());
				}
				break;
			case R.id.right_button:
				// A save from the button clears the back flag, so No in the dialog only closes the
				// dialog.
				isBackPressed = false;
				save();
				break;
			default:
				ALog.e("Unknown Button Clicked");
				break;
		}
	}

	/**
	 * The picker opens on the current date, month and year fields. It is shown as a fragment, and
	 * onDateSet writes the chosen date back to those fields and to the label.
	 */
	private void showDatePicker() {
		DatePickerFragment datePicker = createDatePicker(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				date = dayOfMonth;
				month = monthOfYear + 1;
				InvoiceActivity.this.year = year;
				mDateSelector.setText(Util.appendZeroIfNeeded(date) + "/" + Util.appendZeroIfNeeded(month) + "/" + InvoiceActivity.this.year);
				// In the ACTIVITY_INVOICE_SUMMARY and ACTIVITY_INVOICE_DETAIL modes, changing the
				// date alone is enough to show the save button.
				if (callingActivity == ACTIVITY_INVOICE_DETAIL || callingActivity == ACTIVITY_INVOICE_SUMMARY) {
					showViews(true, R.id.right_button);
				}
			}
		}, year, month - 1, date);
		datePicker.show(getSupportFragmentManager(), "Date Picker");
	}

	/**
	 * Totals come from originalList, so the spinner filter does not affect them. For example,
	 * lines of 3 at 1.50 and 2 at 4.00 give a quantity of 5 and a subtotal of 12.50; a commission
	 * of 10 takes off 1.25 and leaves a net of 11.25. The commission and subtotal rows are hidden
	 * when commission is 0.
	 */
	private void showTotalTab() {
		mCommission.setText("0.00");
		showViews(commission != 0, R.id.commissionLabel, R.id.commission, R.id.subTotalLabel, R.id.subTotal);
		mInvoiceTab.setBackgroundResource(R.drawable.tab_unselected);
		mTotalTab.setBackgroundResource(R.drawable.tab_selected);
		showViews(false, R.id.listview_with_header);
		showViews(true, R.id.bottomTabsContent);
		// Clears the entry fields and returns focus to the product code while the totals tab is
		// shown.
		clearViews();
		totalQuantity = 0;
		subTotal = 0;
		for (Product p : originalList) {
			totalQuantity += p.getQuantity();
			subTotal += (p.getQuantity() * p.getPrice());
		}
		mTotalQuantity.setText(String.valueOf(totalQuantity));
		mSubTotal.setText(String.format("%.2f", subTotal));
		double tempCommission = subTotal * (commission / 100);
		mCommission.setText(String.format("%.2f", tempCommission));
		mNetTotal.setText(String.format("%.2f", subTotal - tempCommission));
	}

	private void showInvoiceTab() {
		mInvoiceTab.setBackgroundResource(R.drawable.tab_selected);
		mTotalTab.setBackgroundResource(R.drawable.tab_unselected);
		showViews(true, R.id.listview_with_header);
		showViews(false, R.id.bottomTabsContent);
	}

	/**
	 * The customer code must be non-empty and must match a loaded retail customer ignoring case;
	 * IDs are stored lower-cased. The matching customer's commission is read again here, and
	 * becomes 0 when it fails to parse. A dialog with a print checkbox then asks for confirmation,
	 * and only Yes builds and sends the invoice.
	 */
	private void save() {
		if (!mCustomerCode.getText().toString().equals("")) {
			String customerCode = mCustomerCode.getText().toString();
			boolean customerExists = false;
			for (HashMap<String, String> map : retailCustomers) {
				if (map.get("ID").equalsIgnoreCase(customerCode)) {
					customerExists = true;
					try {
						commission = Double.parseDouble(map.get("Commission"));
					} catch (Exception e) {
						commission = 0;
					}
				}
			}
			if (!customerExists) {
				helper.showLongToast(R.string.invalid_customer_code);
				return;
			}
			View view = View.inflate(this, R.layout.print_checkbox, null);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			checkBox.setText(R.string.print_invoice);
			checkBox.setChecked(settings.isDefaultPrintEnabled());
			// The change listener fires only on later toggles, so the starting checked state is
			// copied here.
			printEnabled = checkBox.isChecked();
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					printEnabled = isChecked;
				}
			});

			// The dialog can be cancelled. Unlike No, cancelling never finishes the activity, even
			// when back opened it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.save).setMessage(R.string.que_save).setView(view)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// With no lines loaded, Yes does nothing.
							if (originalList != null && !originalList.isEmpty()) {
								StringBuilder productbuilder = new StringBuilder();
								double total = 0;
								// products keeps only the lines being saved, with their total
								// price set. The printer later receives this list.
								products = new ArrayList<Product>();
								for (Product p : originalList) {
									if (p.getQuantity() > 0) {
										p.setTotalPrice(p.getQuantity() * p.getPrice());
										products.add(p);
										// Each line is code^quantity^price followed by "!". For
										// example, A1 with 2 at 1.5, B2 with 0, and C3 with 1 at
										// 3.0 give "A1^2^1.5!C3^1^3.0" after the trailing "!" is
										// removed, and a total of 6.00. B2 is skipped because its
										// quantity is 0.
										productbuilder.append(p.getCode()).append("^").append(p.getQuantity()).append("^")
												.append(p.getPrice()).append("!");
										total += p.getQuantity() * p.getPrice();
									}
								}
								productbuilder.deleteCharAt(productbuilder.lastIndexOf("!"));
								// The header fields are joined with "^" in this order: invoice
								// number, date, customer code, total with two decimals, route,
								// user and device ANDROID_ID. The invoice number is empty for a
								// fresh search, and is the edited invoice's number in the
								// ACTIVITY_INVOICE_SUMMARY mode.
								StringBuilder headerbuilder = new StringBuilder(invoiceNumber).append("^")
										.append(mDateSelector.getText().toString()).append("^")
										.append(mCustomerCode.getText().toString()).append("^")
										.append(String.format("%.2f", total)).append("^").append(settings.getRouteId())
										.append("^").append(settings.getUserId()).append("^")
										.append(Settings.Secure.getString(InvoiceActivity.this.getContentResolver(),
												Settings.Secure.ANDROID_ID));
								// Online, the save is uploaded with a progress dialog. Offline,
								// DBHelper.saveInvoice returns JSON text in the same shape, and
								// the same handler processes it.
								if (!settings.isDeviceOffline()) {
									List<PropertyInfo> parameters = new ArrayList<PropertyInfo>();
									parameters.add(newPropertyInfo("sHeader", headerbuilder.toString()));
									parameters.add(newPropertyInfo("sDetail", productbuilder.toString()));
									SoapAccessTask.CallbackInterface listener = new SoapAccessTask.CallbackInterface() {

										@Override
										public void onSuccess(JSONArray jsonArray) {
											onSaveInvoice(jsonArray);
										}

										@Override
										public void onFailure(SoapAccessTask.ErrorType errorType) {
											if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
												helper.showLongToast(R.string.no_network);
											else
												helper.showLongToast(R.string.saving_error);
										}
									};
									new SoapAccessTask(InvoiceActivity.this, "fncSaveInvoice", parameters, listener).showProgressDialog(getString(R.string.uploading_to_server)).execute();
								} else {
									try {
										onSaveInvoice(new JSONArray(dbHelper.saveInvoice(headerbuilder.toString(), productbuilder.toString())));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When back opened the dialog, No discards the edits and closes with
							// RESULT_CANCELED.
							if (isBackPressed) {
								setResult(RESULT_CANCELED);
								finish();
							}
						}
					});
			builder.show();
		} else {
			helper.showLongToast(R.string.blank_customer_code);
		}
	}

	private void addQuantity() {
		// Nothing happens unless code, quantity and price are all filled. The code is matched
		// ignoring case with the English locale, so the user's locale cannot change the
		// comparison.
		if (!mProductCode.getText().toString().equals("") && !mQuantity.getText().toString().equals("") && !mPrice.getText().toString().equals("")) {
			String productCode = mProductCode.getText().toString().toLowerCase(Locale.ENGLISH);
			hideKeyboard();
			boolean found = false;
			for (Product p : originalList) {
				if (p.getCode().toLowerCase(Locale.ENGLISH).equals(productCode)) {
					found = true;
					try {
						// In the ACTIVITY_HOME mode, entering a quantity resets any return
						// quantity. The entered value becomes both the issued and the current
						// quantity.
						if (callingActivity == ACTIVITY_HOME)
							p.setReturnQuantity(0);
						p.setIssuedQuantity(Integer.parseInt(mQuantity.getText().toString()));
						p.setQuantity(Integer.parseInt(mQuantity.getText().toString()));
						p.setPrice(Double.parseDouble(mPrice.getText().toString()));
						// The spinner is visible only in the ACTIVITY_HOME mode, where the adapter
						// shows the filtered list, so only then is that list rebuilt to reflect
						// the edit.
						if (mProductType.getVisibility() == View.VISIBLE)
							onProductTypeSelection(mProductType.getSelectedItemPosition());
						adapter.notifyDataSetChanged();
						clearViews();
					} catch (NumberFormatException e) {
						helper.showLongToast(R.string.invalid_quantity_or_price);
					}
					break;
				}
			}
			if (!found) {
				helper.showLongToast(R.string.product_not_found);
			}
			// The save button stays visible only while at least one line has a quantity above 0.
			showViews(false, R.id.right_button);
			for (Product p : originalList) {
				if (p.getQuantity() > 0) {
					showViews(true, R.id.right_button);
					break;
				}
			}
		}
	}

	/**
	 * The customer code must match a loaded retail customer ignoring case. The match sets
	 * showOnlyOrderPaper, where any non-zero value means true, and the commission. If parsing
	 * throws, commission becomes 0 and showOnlyOrderPaper keeps whatever value it already held.
	 */
	private void performSearch() {
		if (TextUtils.isEmpty(mCustomerCode.getText())) {
			helper.showLongToast(R.string.enter_customer_code);
		} else {
			String customerCode = mCustomerCode.getText().toString();
			boolean customerExists = false;
			if (retailCustomers != null)
				for (HashMap<String, String> map : retailCustomers) {
					if (map.get("ID").equalsIgnoreCase(customerCode)) {
						customerExists = true;
						try {
							showOnlyOrderPaper = Integer.parseInt(map.get("ShowOnlyOrderPaper")) == 0 ? false : true;
							commission = Double.parseDouble(map.get("Commission"));
						} catch (Exception e) {
							commission = 0;
						}
					}
				}
			try {
				if (!customerExists) {
					helper.showLongToast(R.string.invalid_customer_code);
				} else {
					// The customer field stays disabled while products load; loadProductForInvoice
					// enables it again.
					mCustomerCode.setEnabled(false);
					hideKeyboard();
					// Clearing the number makes the next save create a new invoice rather than
					// update one.
					invoiceNumber = "";
					showViews(true, R.id.progressViews);
					// Every editing area is hidden until loadProductWithQuantity shows it again
					// after both product lookups.
					showViews(false, R.id.bottomTabsContent, R.id.productRow, R.id.quantityAndPriceRow, R.id.listview_with_header, R.id.bottomTabs,
							R.id.right_button, R.id.product_type);
					if (!settings.isDeviceOffline()) {
						List<PropertyInfo> parameters = new ArrayList<PropertyInfo>();
						parameters.add(newPropertyInfo("CustomerCode", mCustomerCode.getText().toString()));
						new SoapAccessTask(this, "fncGetProduct", parameters, new GetProductForInvoiceListener()).execute();
					} else {
						try {
							loadProductForInvoice(new JSONArray(dbHelper.getProductsForCustomer(mCustomerCode.getText().toString())));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (NullPointerException e) {
				helper.showLongToast(R.string.invalid_customer_code);
			}
		}
	}

	@Override
	public void onDrawableClick(View v, DrawablePosition target) {
		switch (v.getId()) {
			case R.id.customerCode:
				if (target == DrawablePosition.RIGHT) {
					Intent i = new Intent(this, SearchActivity.class);
					i.putExtra("RequestCode", SEARCH_RETAIL_CUSTOMER);
					startActivityForResult(i, SEARCH_RETAIL_CUSTOMER);
				}
				break;
			case R.id.productCode:
				if (target == DrawablePosition.RIGHT) {
					Intent i = new Intent(this, SearchActivity.class);
					i.putExtra("RequestCode", SEARCH_PRODUCT);
					startActivityForResult(i, SEARCH_PRODUCT);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The SEARCH_RETAIL_CUSTOMER result fills in the customer code and commission. The
	 * SEARCH_PRODUCT result fills in the product code and name and moves focus to quantity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are passed to the base class untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case SEARCH_RETAIL_CUSTOMER:
					mCustomerCode.setText(data.getStringExtra("CustomerCode"));
					try {
						// A missing or non-numeric commission falls back to 0 rather than keeping
						// the previous customer's value.
						commission = Double.parseDouble(data.getStringExtra("Commission"));
					} catch (Exception e) {
						e.printStackTrace();
						commission = 0;
					}
					break;
				case SEARCH_PRODUCT:
					// Focusing the product code first and then moving to quantity lets the product
					// code's focus listener fill quantity and price from originalList.
					mProductCode.requestFocus();
					mProductCode.setText(data.getStringExtra(KEY_PRODUCT_CODE));
					mProductName.setText(data.getStringExtra(KEY_PRODUCT_NAME));
					mQuantity.requestFocus();
					break;
				default:
					ALog.e("Unknown Request Code : " + requestCode);
					break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Empties the entry fields and returns focus to the product code, ready for the next line.
	 */
	private void clearViews() {
		hideKeyboard();
		mProductCode.setText("");
		mProductName.setText("");
		mQuantity.setText("");
		mPrice.setText("");
		mProductCode.requestFocus();
	}

	/**
	 * The first step after a search. It keeps only entries with ShowOnInvoice equal to 1 and reads
	 * each price from the field named by the day of the week followed by "Price", so a Monday date
	 * reads the Monday price field. It then requests the customer's paper settings, whose
	 * quantities are merged in by loadProductWithQuantity.
	 */
	private void loadProductForInvoice(JSONArray jsonArray) {
		mCustomerCode.setEnabled(true);
		originalList = new ArrayList<Product>();
		// final because the anonymous callback below uses it. Util receives the month as 0-based.
		final String dayOfTheWeek = Util.getDayOfTheWeek(date, month - 1, year);
		try {
			for (int i = 0, length = jsonArray.length(); i < length; i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				if (json.getInt("ShowOnInvoice") == 1) {
					Product product = new Product(json.getString("ProductCode"));
					product.setName(json.getString("ProductName"));
					product.setType(json.getString("ProductType"));
					product.setPrice(json.getDouble(dayOfTheWeek + "Price"));
					originalList.add(product);
				}
			}
			if (!settings.isDeviceOffline()) {
				List<PropertyInfo> parameters = new ArrayList<PropertyInfo>();
				parameters.add(newPropertyInfo("sCustomerCode", mCustomerCode.getText().toString()));
				SoapAccessTask.CallbackInterface listener = new SoapAccessTask.CallbackInterface() {

					@Override
					public void onSuccess(JSONArray jsonArray) {
						loadProductWithQuantity(dayOfTheWeek, jsonArray);
					}

					@Override
					public void onFailure(SoapAccessTask.ErrorType errorType) {
						loadProductWithQuantity(errorType);
					}
				};
				new SoapAccessTask(this, "fncGetPaperSettingByCustomerCode", parameters, listener).execute();
			} else {
				try {
					loadProductWithQuantity(dayOfTheWeek, new JSONArray(dbHelper.getPaperSettingByCustomerCode(mCustomerCode.getText().toString())));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			// A parse error here stops before the paper settings are requested.
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * A failed product request re-enables the customer field and hides progress, so the user can
	 * search again.
	 */
	private void loadProductForInvoice(SoapAccessTask.ErrorType errorType) {
		mCustomerCode.setEnabled(true);
		showViews(false, R.id.progressViews);
		if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
			helper.showLongToast(R.string.no_network);
		else
			helper.showLongToast(R.string.error_retriving_product_list);
	}

	/**
	 * For each setting row, the product with the same code, ignoring case, gets its issued and
	 * current quantity from the column named by the day of the week. Rows with no matching product
	 * are ignored. After that a fresh list and adapter are built and the editing areas are shown.
	 */
	private void loadProductWithQuantity(String dayOfTheWeek, JSONArray jsonArray) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				for (Product product : originalList) {
					if (product.getCode().equalsIgnoreCase(json.getString("ProductCode"))) {
						product.setIssuedQuantity(json.getInt(dayOfTheWeek));
						product.setQuantity(json.getInt(dayOfTheWeek));
						break;
					}
				}
			}
			if (showOnlyOrderPaper) {
				// Removal goes through the iterator, so originalList can shrink while it is being
				// walked.
				Iterator<Product> iterator = originalList.iterator();
				while (iterator.hasNext()) {
					Product product = iterator.next();
					if (product.getQuantity() == 0) {
						iterator.remove();
					}
				}
			}
			list = new ArrayList<Product>();
			list.addAll(originalList);
			adapter = new ProductAdapter(this, list, R.layout.invoice_list_item);
			showViews(true, R.id.productRow, R.id.quantityAndPriceRow, R.id.listview_with_header, R.id.bottomTabs, R.id.product_type);
			showViews(false, R.id.right_button);
			for (Product product : originalList) {
				if (product.getQuantity() > 0) {
					showViews(true, R.id.right_button);
					break;
				}
			}
			clearViews();
			// From now on, touching the date, the customer code or fetch asks whether to discard
			// the loaded invoice. Fetch loses its click listener, so only this touch listener
			// reacts.
			mDateSelector.setOnTouchListener(clearExisting);
			mCustomerCode.setOnTouchListener(clearExisting);
			mFetch.setOnClickListener(null);
			mFetch.setOnTouchListener(clearExisting);
			mListView.setAdapter(adapter);
		} catch (JSONException e) {
			new UIHelper(getApplicationContext()).showErrorDialog(Log.getStackTraceString(e));
			Toast.makeText(getApplicationContext(), R.string.error_connecting_to_server, Toast.LENGTH_SHORT).show();
		}
		finally{
			// The progress views are hidden whether or not parsing succeeded.
			showViews(false, R.id.progressViews);
		}
	}

	/**
	 * On a failed settings request, the products loaded so far are never shown, because list and
	 * adapter are built only on success.
	 */
	private void loadProductWithQuantity(SoapAccessTask.ErrorType errorType) {
		showViews(false, R.id.progressViews);
		if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
			Toast.makeText(getApplicationContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(getApplicationContext(), R.string.error_connecting_to_server, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the saved lines of an existing invoice using the keys Name, IssueQty, Qty, Price and
	 * Total, unlike the product lookup's keys. Every row is kept, whatever its quantity.
	 */
	private void loadInvoiceDetail(JSONArray jsonArray) {
		try {
			int length = jsonArray.length();
			originalList = new ArrayList<Product>();
			for (int i = 0; i < length; i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				Product product = new Product(json.getString("ProductCode"));
				product.setName(json.getString("Name"));
				product.setIssuedQuantity(json.getInt("IssueQty"));
				product.setQuantity(json.getInt("Qty"));
				product.setPrice(json.getDouble("Price"));
				product.setTotalPrice(json.getDouble("Total"));
				originalList.add(product);
			}
			// In the ACTIVITY_INVOICE_SUMMARY mode the adapter is bound straight to originalList.
			// The type spinner is hidden here, so the filter that rebuilds list never runs.
			adapter = new ProductAdapter(this, originalList, R.layout.invoice_list_item);
			showViews(false, R.id.progressViews);
			showViews(true, R.id.productRow, R.id.quantityAndPriceRow, R.id.listview_with_header, R.id.bottomTabs);
			clearViews();
			mListView.setAdapter(adapter);
		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * Replaces the customer list with a new one. IDs are lower-cased with the English locale for
	 * the case-insensitive matches. Commission and ShowOnlyOrderPaper are kept as strings and
	 * parsed when used. A bad entry stops the loop, and the entries read before it stay in the
	 * list.
	 */
	private void loadRetailCustomers(JSONArray jsonArray) {
		try {
			int length = jsonArray.length();
			retailCustomers = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < length; i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("ID", json.getString("ID").toLowerCase(Locale.ENGLISH));
				map.put("Commission", json.getString("Commission"));
				map.put("ShowOnlyOrderPaper", json.getString("ShowOnlyOrderPaper"));
				retailCustomers.add(map);
			}
		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * Only the no-network case is reported. Other failures leave the list empty with no message,
	 * and every code entered afterwards is rejected.
	 */
	private void loadRetailCustomers(SoapAccessTask.ErrorType errorType) {
		if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
			helper.showLongToast(R.string.no_network);
	}

	/**
	 * A non-empty Result in the first object means success and holds the invoice number. The touch
	 * and click listeners go back to their search-time state, so a new customer can be fetched.
	 */
	private void onSaveInvoice(JSONArray jsonArray) {
		try {
			if (!jsonArray.getJSONObject(0).getString("Result").toLowerCase(Locale.ENGLISH).equals("")) {
				invoiceNumber = jsonArray.getJSONObject(0).getString("Result");
				helper.showLongToast(R.string.saved_successfully);
				mDateSelector.setOnTouchListener(dateListener);
				mFetch.setOnTouchListener(null);
				mFetch.setOnClickListener(this);
				mCustomerCode.setOnTouchListener(null);
				// With printing on, the outstanding-invoice and invoice-header lookups run side by
				// side, and each ends by calling print().
				if (printEnabled) {
					helper.showProgressDialog(R.string.generating_invoice);
					// A print whose lookup failed before left its count behind.
					functionCount = 0;
					if (!settings.isDeviceOffline()) {

						List<PropertyInfo> parameters = new ArrayList<PropertyInfo>();
						parameters.add(newPropertyInfo("sCustCode", mCustomerCode.getText().toString()));
						new SoapAccessTask(InvoiceActivity.this, "fncGetOutstandingInvoiceList", parameters, new GetOutstandingInvoiceListener()).execute();

						parameters = new ArrayList<PropertyInfo>();
						parameters.add(newPropertyInfo("sInvoiceNo", invoiceNumber));
						new SoapAccessTask(InvoiceActivity.this, "fncGetInvoiceHeaderByInvoiceNo", parameters, new GetInvoiceHeaderListener()).execute();
					} else {
						// Offline, the two DB reads run on a background thread, and each result is
						// posted to the UI thread, so the loaders and print() touch views only
						// from the main thread.
						new Thread() {
							public void run() {
								try {
									final JSONArray outstandingInvoicesArray = new JSONArray(dbHelper.getOutstandingInvoices("", "", "", mCustomerCode.getText()
											.toString(), "", "", "", "", ""));
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											loadOutstandingInvoice(outstandingInvoicesArray);
										}

									});
									final JSONArray invoiceHeaderArray = new JSONArray(dbHelper.getInvoiceHeader(invoiceNumber));
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											loadInvoiceHeader(invoiceHeaderArray);
										}

									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							};
						}.start();
					}
				} else {
					// Without printing, the screen goes back to an empty search state at once.
					clearViews();
					mCustomerCode.setText("");
					showViews(false, R.id.right_button, R.id.productRow, R.id.quantityAndPriceRow, R.id.listview_with_header, R.id.bottomTabs, R.id.bottomTabsContent,
							R.id.product_type);
					// In the ACTIVITY_INVOICE_SUMMARY mode a save without printing ends the
					// activity with RESULT_OK. With printing, print() does this once the printer
					// finishes.
					if (callingActivity == ACTIVITY_INVOICE_SUMMARY) {
						setResult(RESULT_OK);
						finish();
					}
				}
			} else {
				helper.showLongToast(R.string.saving_error);
			}
		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * Builds the customer and header the printer needs from the first row. InvoiceDate keeps only
	 * the text before the first space, so a date followed by a time keeps just the date.
	 */
	private void loadInvoiceHeader(JSONArray jsonArray) {
		try {
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			Customer customer = new Customer(jsonObject.getString("CustomerCode"));
			customer.setName(jsonObject.getString("CustomerName"));
			customer.setBlock(jsonObject.getString("Block"));
			customer.setUnitNo(jsonObject.getString("UnitNo"));
			customer.setInvoiceFormat(jsonObject.getString("InvoiceFormat"));
			customer.setNoOfCopies(jsonObject.getInt("PrintCopies"));
			invoiceHeader = new InvoiceHeader(jsonObject.getString("InvoiceNo"));
			invoiceHeader.setCustomer(customer);
			invoiceHeader.setDate(jsonObject.getString("InvoiceDate").split(" ")[0]);
			invoiceHeader.setNetTotal(jsonObject.getDouble("InvoiceNetTotal"));
			invoiceHeader.setPaidAmount(jsonObject.getDouble("InvoicePaidAmt"));
			invoiceHeader.setBalanceAmount(jsonObject.getDouble("InvoiceBalanceAmt"));
			invoiceHeader.setSubTotal(jsonObject.getDouble("InvoiceSubTotal"));
			invoiceHeader.setDeliveryCharges(jsonObject.getDouble("InvoiceDeliveryCharges"));
			invoiceHeader.setSalesType(jsonObject.getString("SalesType"));
			invoiceHeader.setCommission(jsonObject.getDouble("Commission"));
			print();
		} catch (JSONException e) {
			helper.dismissProgressDialog();
			helper.showLongToast(R.string.error_retriving_invoice_header);
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * Keeps number, date and balance for each of the customer's outstanding invoices. An empty
	 * array gives an empty but non-null list, which still lets print() go ahead.
	 */
	private void loadOutstandingInvoice(JSONArray jsonArray) {
		try {
			int length = jsonArray.length();
			outstandingInvoices = new ArrayList<InvoiceHeader>();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				InvoiceHeader tempInvoiceHeader = new InvoiceHeader(jsonObject.getString("InvoiceNo"));
				tempInvoiceHeader.setDate(jsonObject.getString("InvoiceDate"));
				tempInvoiceHeader.setBalanceAmount(jsonObject.getDouble("InvoiceBalanceAmt"));
				outstandingInvoices.add(tempInvoiceHeader);
			}
			print();
		} catch (JSONException e) {
			helper.dismissProgressDialog();
			helper.showLongToast(R.string.error_retriving_outstanding_invoices);
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	// method called to print the invoice after data is loaded for
	// invoiceHeader and outStandingInvoices
	private void print() {
		// Acts only on the second call, which comes when both the header loader and the
		// outstanding-invoice loader have succeeded. If one lookup fails, the count stays at 1 and
		// nothing prints; onSaveInvoice resets the count before the next print.
		functionCount++;
		if (functionCount == 2) {
			helper.dismissProgressDialog();
			functionCount = 0;
			if (invoiceHeader != null && outstandingInvoices != null) {
				if (callingActivity == ACTIVITY_INVOICE_SUMMARY) {
					// RESULT_OK is set before printing, so the calling screen sees success even if
					// the printer cannot be configured.
					setResult(RESULT_OK);
				}
				try {
					// An IllegalArgumentException while setting up or printing is shown as a
					// printer configuration error.
					Printer printer = new Printer(this, settings.getPrinterMacAddress());
					if (callingActivity == ACTIVITY_INVOICE_SUMMARY) {
						// In the ACTIVITY_INVOICE_SUMMARY mode the activity finishes only once the
						// printer reports completion.
						printer.setOnCompletionListener(new Printer.OnCompletionListener() {
							@Override
							public void onCompleted() {
								finish();
							}
						});
					}
					printer.printInvoice(invoiceHeader, products, outstandingInvoices);
				} catch (IllegalArgumentException e) {
					helper.showLongToast(R.string.error_configure_printer);
				} finally {
					// The screen is reset whether printing started or failed.
					clearViews();
					mCustomerCode.setText("");
					showViews(false, R.id.right_button, R.id.productRow, R.id.quantityAndPriceRow, R.id.listview_with_header, R.id.bottomTabs, R.id.bottomTabsContent,
							R.id.product_type);
				}
			} else {
				helper.showLongToast(R.string.error_in_generating_invoice);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// A visible save button means there are unsaved lines, so back first asks to save. No then
		// closes the activity through the save dialog.
		if (mSave.getVisibility() == View.VISIBLE) {
			isBackPressed = true;
			save();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Installed after products load. On ACTION_UP it asks whether to discard the invoice. Yes
	 * resets the date to the server date, clears the customer and lines, restores the search-time
	 * listeners and hides the editing areas. Returning true for every event keeps the touched view
	 * from taking focus or receiving a click.
	 */
	private View.OnTouchListener clearExisting = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				AlertDialog.Builder builder = new AlertDialog.Builder(InvoiceActivity.this).setCancelable(true).setTitle(R.string.save)
						.setMessage(R.string.clear_existing_data).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDateSelector.setText(Util.appendZeroIfNeeded(serverDate) + "/" + Util.appendZeroIfNeeded(serverMonth) + "/" + serverYear);
								date = serverDate;
								month = serverMonth;
								year = serverYear;
								mCustomerCode.setText("");
								if (originalList != null) {
									originalList.clear();
									adapter.notifyDataSetChanged();
								}
								mDateSelector.setOnTouchListener(dateListener);
								mFetch.setOnClickListener(InvoiceActivity.this);
								mFetch.setOnTouchListener(null);
								mCustomerCode.setOnTouchListener(null);
								mSave.setVisibility(View.GONE);
								clearViews();
								showInvoiceTab();
								showViews(false, R.id.productRow, R.id.quantityAndPriceRow, R.id.listview_with_header, R.id.bottomTabs, R.id.bottomTabsContent,
										R.id.product_type);
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
			return true;
		}
	};

	/**
	 * Opens the date picker on ACTION_UP only. Other touch events return false, so the view still
	 * gets them.
	 */
	private View.OnTouchListener dateListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (MotionEvent.ACTION_UP == event.getAction()) {
				showDatePicker();
				return true;
			}
			return false;
		}

	};

	/**
	 * Handles the first product request of a search, sending success and failure to the two
	 * loadProductForInvoice overloads.
	 */
	private class GetProductForInvoiceListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadProductForInvoice(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType errorType) {
			loadProductForInvoice(errorType);
		}

	}

	/**
	 * Handles the invoice-line request in the ACTIVITY_INVOICE_SUMMARY mode.
	 */
	private class GetInvoiceDetailListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadInvoiceDetail(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType errorType) {
			showViews(false, R.id.progressViews);
			if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
				helper.showLongToast(R.string.no_network);
			else
				helper.showLongToast(R.string.error_retriving_product_list);
			// Without the invoice lines the ACTIVITY_INVOICE_SUMMARY mode cannot continue, so the
			// activity closes.
			finish();
		}

	}

	/**
	 * Handles the customer request started in onCreate.
	 */
	private class GetRetailCustomerListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadRetailCustomers(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType errorType) {
			loadRetailCustomers(errorType);
		}
	}

	/**
	 * A failure dismisses the progress dialog, and print() never reaches its second call, so
	 * nothing is printed.
	 */
	private class GetOutstandingInvoiceListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadOutstandingInvoice(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType errorType) {
			helper.dismissProgressDialog();
			if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_outstanding_invoices);
			}
		}
	}

	/**
	 * Like the outstanding-invoice listener, a failure here stops printing after dismissing the
	 * progress dialog.
	 */
	private class GetInvoiceHeaderListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadInvoiceHeader(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType errorType) {
			helper.dismissProgressDialog();
			if (errorType == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_invoice_header);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Releases the database opened in onCreate before the base class tears down the activity.
		dbHelper.closeDB();
		super.onDestroy();
	}
}
