/*
 * Lets a user record cash and credit payments against one customer's outstanding invoices, then
 * save them as receipts and optionally print them. Startup first loads the payment modes from the
 * SOAP service or the local database; only then is the content layout built, because the spinner
 * needs that adapter. The first invoice search runs next, and its result fills a date-sorted
 * invoice list. The list and the adapter share the same Invoice objects, so amounts set by manual
 * entry or by splitting show in the rows at once and are what save() serialises. A saved receipt
 * reports its receipt numbers, which drive an optional receipt fetch and Bluetooth-style print
 * through Printer before the activity finishes.
 */
package com.daltarex.newspapertracking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltarex.newspapertracking.adapter.CashInvoiceAdapter;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.Printer;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.Invoice;
import com.daltarex.newspapertracking.model.PrintableReceipt;
import com.daltarex.newspapertracking.model.Product;
import com.daltarex.newspapertracking.util.ALog;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.DatePickerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * One onClick switch handles every button that loadContentView registers with this activity as
 * listener.
 */
public class CashCollectionActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read from the "Invoice" intent extra; only its customer code, block and unit number are
	 * used, and loadContentView requires it to be non-null.
	 */
	private Invoice passedInvoice;

	/**
	 * Payment mode names taken from the "Paymode" field of each row; position 0 is the mode
	 * clearViews and select-all fall back to.
	 */
	private List<String> paymodeList;

	private TextView mCustomerCode;
	private TextView mBlock;
	private TextView mUnitNo;
	private TextView mFromDate;
	private TextView mToDate;
	private EditText mAmount;
	private EditText mCredit;
	private EditText mNetAmount;
	private Spinner mPaymentMode;
	private ImageButton mSave;
	private ImageButton mAdd;
	private ImageButton mClear;
	private Button mSplit;
	private ListView mListView;
	private TextView mInvoiceTab;
	private TextView mTotalTab;
	private TextView mTotalAmount;
	private TextView mOutstandingAmount;
	private TextView mReturnAmount;
	private Button mSearch;
	private CheckBox mSelectAll;

	/**
	 * Day, 1-based month and year of the filter range; DatePicker months are 0-based, so the
	 * pickers subtract 1 when opening and add 1 when a date is set.
	 */
	private int fromDate;
	private int fromMonth;
	private int fromYear;
	private int toDate;
	private int toMonth;
	private int toYear;

	/**
	 * Replaced on every search; holds the same Invoice objects the adapter shows, so adapter
	 * positions index straight into it.
	 */
	private List<Invoice> list;
	private CashInvoiceAdapter adapter;

	/**
	 * Recomputed from the selected invoices each time the total tab is shown.
	 */
	private double totalPaidAmount = 0;
	private double totalOutstandingAmount = 0;

	private ArrayAdapter<String> paymentModeAdapter;

	private UIHelper helper = new UIHelper(this);
	/**
	 * True only when the save dialog was opened by Back, so that answering No leaves the screen;
	 * the Save button resets it to false.
	 */
	private boolean isBackPressed;
	/**
	 * Starts from the settings default, is overwritten by the print checkbox in the save dialog,
	 * and is read by onSaveReceipt to decide whether to fetch and print receipts.
	 */
	private boolean printEnabled;
	/**
	 * Detail and summary printing are kept mutually exclusive by the save dialog's radio handlers;
	 * onLoadReceipt prints detail if printDetail, otherwise summary if printSummary.
	 */
	private boolean printDetail = false;
	private boolean printSummary = false;
	/**
	 * These three views are inflated afresh on each save() call, replacing any earlier dialog's
	 * views.
	 */
	private View radiobttonView;
	private DBHelper dbHelper;
	private RadioButton radio_detail;
	private RadioButton radio_summary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The progress spinner stays up until the pay modes arrive; loadContentView later swaps in
		// the real layout.
		setContentView(savedInstanceState, R.layout.progess_spinner, true);
		showViews(true, R.id.progressViews);
		setTitle(R.string.cash_collection);
		printEnabled = settings.isDefaultPrintEnabled();
		dbHelper = new DBHelper(getApplicationContext());
		passedInvoice = getIntent().getParcelableExtra("Invoice");
		// Online the load is asynchronous and returns through GetPaymodeListener; offline it reads
		// the database on the UI thread, and a JSONException there is only logged, leaving the
		// spinner showing.
		if (!settings.isDeviceOffline()) {
			new SoapAccessTask(this, "fncGetPaymode", null, new GetPaymodeListener()).execute();
		} else {
			try {
				loadPayMode(new JSONArray(dbHelper.getPayMode()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the whole layout with an error view whose Retry repeats the same online or offline
	 * pay mode load as onCreate.
	 */
	private void loadErrorView() {
		setContentView(R.layout.error_view);
		findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!settings.isDeviceOffline()) {
					new SoapAccessTask(CashCollectionActivity.this, "fncGetPaymode", null, new GetPaymodeListener())
							.execute();
				} else {
					try {
						loadPayMode(new JSONArray(dbHelper.getPayMode()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Must run only after paymentModeAdapter is built; it binds the views, shows the customer
	 * details, starts both dates at the server date, wires listeners and triggers the first
	 * search.
	 */
	private void loadContentView() {
		setContentView(R.layout.activity_cash_collection);

		mListView = (ListView) findViewById(R.id.listview);
		mCustomerCode = (TextView) findViewById(R.id.customerCode);
		mBlock = (TextView) findViewById(R.id.block);
		mUnitNo = (TextView) findViewById(R.id.unit);
		mFromDate = (TextView) findViewById(R.id.fromDate);
		mToDate = (TextView) findViewById(R.id.toDate);

		mCustomerCode.setText(passedInvoice.getCustomerCode());
		mBlock.setText(passedInvoice.getBlock());
		mUnitNo.setText(passedInvoice.getUnitNo());

		mAmount = (EditText) findViewById(R.id.amount);
		mCredit = (EditText) findViewById(R.id.credit);
		mNetAmount = (EditText) findViewById(R.id.netAmount);
		mSplit = (Button) findViewById(R.id.split);
		mPaymentMode = (Spinner) findViewById(R.id.paymentMode);
		mSave = (ImageButton) findViewById(R.id.right_button);
		mAdd = (ImageButton) findViewById(R.id.add);
		mClear = (ImageButton) findViewById(R.id.clear);

		mListView = (ListView) findViewById(R.id.listview);
		mInvoiceTab = (TextView) findViewById(R.id.left_tab);
		mInvoiceTab.setText(R.string.invoice);
		mTotalTab = (TextView) findViewById(R.id.right_tab);

		mTotalAmount = (TextView) findViewById(R.id.totalAmount);
		mOutstandingAmount = (TextView) findViewById(R.id.outstandingAmount);
		mReturnAmount = (TextView) findViewById(R.id.returnAmount);
		mSearch = (Button) findViewById(R.id.search);
		mSelectAll = (CheckBox) findViewById(R.id.checkBox);

		mPaymentMode.setAdapter(paymentModeAdapter);

		// serverDate, serverMonth and serverYear come from the base class; the month is shown as
		// is and the pickers subtract 1 from it, so it is treated as 1-based.
		fromDate = toDate = serverDate;
		fromMonth = toMonth = serverMonth;
		fromYear = toYear = serverYear;

		mFromDate.setText(new StringBuilder().append(Util.appendZeroIfNeeded(fromDate)).append("/")
				.append(Util.appendZeroIfNeeded(fromMonth)).append("/").append(fromYear).toString());
		mToDate.setText(new StringBuilder().append(Util.appendZeroIfNeeded(toDate)).append("/")
				.append(Util.appendZeroIfNeeded(toMonth)).append("/").append(toYear).toString());

		mReturnAmount.setText("0.00");

		mSplit.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mClear.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mInvoiceTab.setOnClickListener(this);
		mTotalTab.setOnClickListener(this);
		mSearch.setOnClickListener(this);
		mSelectAll.setOnClickListener(this);

		// The picker opens on finger-up and the event is consumed then; every other action returns
		// false so normal touch handling still happens.
		mFromDate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showFromDatePicker();
				} else {
					consumed = false;
				}
				return consumed;
			}
		});

		mToDate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showToDatePicker();
				} else {
					consumed = false;
				}
				return consumed;
			}
		});

		// Only invoices already marked selected can be edited; recording the position in the
		// adapter is what tells addAmountToInvoice which invoice the typed amounts belong to.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedView, int position, long id) {
				Invoice invoice = list.get(position);
				if (invoice.isSelected()) {
					adapter.setSelectedPosition(position);
					// Existing non-zero amounts are prefilled with two decimals so the user edits
					// rather than retypes them; zero amounts leave the field as it was.
					if (invoice.getPaidAmount() != 0) {
						mAmount.setText(String.format("%.2f", invoice.getPaidAmount()));
					}
					if (invoice.getCreditAmount() != 0) {
						mCredit.setText(String.format("%.2f", invoice.getCreditAmount()));
					}
					mAmount.requestFocus();
					mAmount.setSelection(mAmount.length());
					showKeyboard(mAmount);
				}
			}
		});

		((TextView) findViewById(R.id.column1)).setText(R.string.date);
		((TextView) findViewById(R.id.column2)).setText(R.string.net_total);
		((TextView) findViewById(R.id.column3)).setText(R.string.credit);
		((TextView) findViewById(R.id.column4)).setText(R.string.paid);
		((TextView) findViewById(R.id.column5)).setText(R.string.balance);

		showViews(true, R.id.column4, R.id.column5);
		findViewById(R.id.checkBox).setVisibility(View.VISIBLE);
		mListView.setEmptyView(findViewById(android.R.id.empty));

		// The first search sends no date filter, so it fetches every outstanding invoice for the
		// customer.
		performSeach(false);
	}

	/**
	 * Online, the customer code and, when addDates is true, the displayed date texts go to the
	 * service behind a progress view. Offline, the database is queried on a background thread with
	 * empty strings for unused filters, and the result is posted back to the UI thread. Both paths
	 * end in loadOutstandingInvoices; an offline JSONException is only logged and the old list
	 * stays.
	 */
	private void performSeach(boolean addDates) {
		mSelectAll.setChecked(false);
		if (!settings.isDeviceOffline()) {
			List<PropertyInfo> params = new ArrayList<PropertyInfo>();
			params.add(newPropertyInfo("sCustCode", passedInvoice.getCustomerCode()));
			if (addDates) {
				params.add(newPropertyInfo("Fromdate", mFromDate.getText().toString()));
				params.add(newPropertyInfo("Todate", mToDate.getText().toString()));
			}
			showViews(true, R.id.progressViews);
			new SoapAccessTask(this, "fncGetOutstandingInvoiceList", params, new GetOutstandingInvoiceListListener())
					.execute();
		} else {
			String from = "";
			String to = "";
			if (addDates) {
				from = mFromDate.getText().toString();
				to = mToDate.getText().toString();
			}
			// Final copies are needed because the anonymous Thread below captures them.
			final String fromDate = from;
			final String toDate = to;
			new Thread() {
				public void run() {
					try {
						final JSONArray jsonArray = new JSONArray(dbHelper.getOutstandingInvoices("", "", "",
								passedInvoice.getCustomerCode(), "", "", "", fromDate, toDate));
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadOutstandingInvoices(jsonArray);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			}.start();

		}

	}

	/**
	 * Opens on the current from-date; choosing a date only changes the field text, and the new
	 * range takes effect on the next Search.
	 */
	private void showFromDatePicker() {
		DatePickerFragment datePicker = createDatePicker(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDate) {
				fromDate = selectedDate;
				fromMonth = selectedMonth + 1;
				fromYear = selectedYear;
				mFromDate.setText(new StringBuilder().append(Util.appendZeroIfNeeded(fromDate)).append("/")
						.append(Util.appendZeroIfNeeded(fromMonth)).append("/").append(fromYear).toString());
			}
		}, fromYear, fromMonth - 1, fromDate);
		datePicker.show(getSupportFragmentManager(), "Date Picker");
	}

	/**
	 * Same as the from-date picker, but for the upper bound of the range.
	 */
	private void showToDatePicker() {
		DatePickerFragment datePicker = createDatePicker(new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDate) {
				toDate = selectedDate;
				toMonth = selectedMonth + 1;
				toYear = selectedYear;
				mToDate.setText(new StringBuilder().append(Util.appendZeroIfNeeded(toDate)).append("/")
						.append(Util.appendZeroIfNeeded(toMonth)).append("/").append(toYear).toString());
			}
		}, toYear, toMonth - 1, toDate);
		datePicker.show(getSupportFragmentManager(), "Date Picker");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			performSeach(true);
			break;
		case R.id.split:
			// An empty net amount is ignored; text that does not parse resets the field to "0" and
			// shows an invalid-amount toast.
			if (!mNetAmount.getText().toString().equals("")) {
				try {
					splitAmount(Double.valueOf(mNetAmount.getText().toString()));
				} catch (NumberFormatException e) {
					mNetAmount.setText("0");
					helper.showShortToast(R.string.invalid_amount);
					e.printStackTrace();
				}
			}
			break;
		case R.id.add:
			addAmountToInvoice();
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
		// Clears the input fields, selects or deselects every row through the adapter, and shows
		// Save only while the box is checked.
		case R.id.checkBox:
			mAmount.setText("");
			mCredit.setText("");
			mNetAmount.setText("");
			mPaymentMode.setSelection(0);
			mAmount.requestFocus();
			adapter.selectAll(mSelectAll.isChecked());
			Util.showViews(mSelectAll.isChecked(), mSave);
			break;
		// Clearing isBackPressed makes a No in the dialog keep the screen open.
		case R.id.right_button:
			isBackPressed = false;
			save();
			break;
		}
	}

	/**
	 * Spreads one net amount over the selected invoices in the order getSelectedItems returns
	 * them. Paid and credit on every selected invoice are reset first, so earlier manual entries
	 * are discarded. Only positive balances count. For example, balances 30 and 50 with net 100
	 * give a total of 80, a return of 20.00 and net 80. The first invoice then gets 30, leaving
	 * 50; the second takes the else branch and gets 50.
	 */
	private void splitAmount(double netAmount) {
		if (list != null && !list.isEmpty()) {
			mReturnAmount.setText("0.00");
			double totalOutstandingAmount = 0.0;
			for (Invoice invoice : adapter.getSelectedItems()) {
				invoice.setPaidAmount(0.0);
				invoice.setCreditAmount(0.0);
				totalOutstandingAmount += (invoice.getNewBalanceAmount() > 0 ? invoice.getNewBalanceAmount() : 0);
			}

			// Anything above the total positive balance is shown as change to return and is not
			// allocated.
			if (netAmount > totalOutstandingAmount) {
				mReturnAmount.setText(String.format("%.2f", netAmount - totalOutstandingAmount));
				netAmount = totalOutstandingAmount;
			}

			for (Invoice invoice : adapter.getSelectedItems()) {
				if (netAmount > 0) {
					// The comparison is strict, so a remainder exactly equal to a balance goes to
					// the else branch, pays that invoice in full and ends the allocation.
					if (invoice.getNewBalanceAmount() > 0 && netAmount > invoice.getNewBalanceAmount()) {
						netAmount -= invoice.getNewBalanceAmount();
						invoice.setPaidAmount(invoice.getPaidAmount() + invoice.getNewBalanceAmount());
					} else if (invoice.getNewBalanceAmount() > 0) {
						invoice.setPaidAmount(invoice.getPaidAmount() + netAmount);
						netAmount = 0.0;
					}
					// The current spinner mode is stamped on each invoice reached while money
					// remains, including ones with no positive balance.
					invoice.setPaymentType(mPaymentMode.getSelectedItem().toString());
				} else {
					// Once the net amount is used up, later selected invoices keep the zero
					// amounts set above.
					break;
				}
			}

			clearViews();
			// Save is hidden and then shown again only if some selected invoice ended with a
			// positive paid or credit amount.
			showViews(false, R.id.right_button);

			for (Invoice selectedInvoice : adapter.getSelectedItems()) {
				if (selectedInvoice.getPaidAmount() > 0 || selectedInvoice.getCreditAmount() > 0) {
					showViews(true, R.id.right_button);
					break;
				}
			}

			adapter.setClearList(true);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Applies the typed amount and credit to the row chosen by an item click. Without a selected
	 * position it only shows a toast; with both fields empty it does nothing. That invoice's paid
	 * and credit amounts are zeroed before the new values are applied.
	 */
	private void addAmountToInvoice() {
		if (adapter != null && adapter.getSelectedPosition() != -1) {
			if (!TextUtils.isEmpty(mAmount.getText()) || !TextUtils.isEmpty(mCredit.getText())) {
				Invoice invoice = list.get(adapter.getSelectedPosition());
				invoice.setCreditAmount(0.0);
				invoice.setPaidAmount(0.0);
				double creditAmount = 0.0;
				if (!TextUtils.isEmpty(mCredit.getText())) {
					try {
						// Unparseable credit counts as 0. Credit above the invoice's new balance
						// shows a toast and returns, leaving both its amounts at the zero set
						// above.
						creditAmount = Double.valueOf(mCredit.getText().toString());
					} catch (NumberFormatException e) {
						creditAmount = 0.0;
					} finally {
						if (creditAmount > invoice.getNewBalanceAmount()) {
							helper.showLongToast(R.string.invalid_credit_amount);
							return;
						} else {
							invoice.setCreditAmount(creditAmount);
						}
					}
				}

				double paidAmount = 0;
				if (!TextUtils.isEmpty(mAmount.getText())) {
					try {
						paidAmount = Double.valueOf(mAmount.getText().toString());
					} catch (NumberFormatException e) {
						paidAmount = 0.0;
					} finally {
						// Paid amounts above the balance are capped at it and the excess is shown
						// as change; for example, balance 40 and amount 50 give paid 40 and a
						// return of 10.00.
						if (paidAmount > invoice.getNewBalanceAmount()) {
							double returnAmount = paidAmount - invoice.getNewBalanceAmount();
							paidAmount = invoice.getNewBalanceAmount();
							try {
								mReturnAmount.setText(String.format("%.2f", returnAmount));
							} catch (NumberFormatException e) {

							}
						}
						invoice.setPaidAmount(paidAmount);
					}
				}

				// The payment type is set from the spinner even when only credit was entered.
				invoice.setPaymentType(mPaymentMode.getSelectedItem().toString());
				adapter.notifyDataSetChanged();

				// Save is visible only while at least one selected invoice has a non-zero paid or
				// credit amount.
				showViews(false, R.id.right_button);

				for (Invoice selectedInvoice : adapter.getSelectedItems()) {
					if (selectedInvoice.getPaidAmount() != 0 || selectedInvoice.getCreditAmount() != 0) {
						showViews(true, R.id.right_button);
						break;
					}
				}
				clearViews();
			}
		} else {
			helper.showLongToast(R.string.select_invoice);
		}
	}

	/**
	 * Resets only the input area (keyboard, three fields, spinner to the first mode); invoice
	 * amounts and the return amount are left untouched.
	 */
	private void clearViews() {
		hideKeyboard();
		mAmount.setText("");
		mCredit.setText("");
		mNetAmount.setText("");
		mPaymentMode.setSelection(0);
		mAmount.requestFocus();
	}

	private void showInvoiceTab() {
		mInvoiceTab.setBackgroundResource(R.drawable.tab_selected);
		mTotalTab.setBackgroundResource(R.drawable.tab_unselected);
		showViews(true, R.id.listview_with_header);
		showViews(false, R.id.bottomTabsContent);
	}

	/**
	 * Outstanding counts only positive balances; for example, selected invoices paid 30 and 50
	 * with balances 30, 50 and -5 show 80.00 and 80.00.
	 */
	private void showTotalTab() {
		mInvoiceTab.setBackgroundResource(R.drawable.tab_unselected);
		mTotalTab.setBackgroundResource(R.drawable.tab_selected);
		showViews(false, R.id.listview_with_header);
		showViews(true, R.id.bottomTabsContent);

		totalPaidAmount = 0;
		totalOutstandingAmount = 0;
		for (Invoice invoice : adapter.getSelectedItems()) {
			totalPaidAmount += invoice.getPaidAmount();
			totalOutstandingAmount += (invoice.getNewBalanceAmount() > 0 ? invoice.getNewBalanceAmount() : 0);
		}
		mTotalAmount.setText(String.format("%.2f", totalPaidAmount));
		mOutstandingAmount.setText(String.format("%.2f", totalOutstandingAmount));

	}

	/**
	 * Builds a confirmation dialog with a print checkbox and detail/summary radio buttons. Yes
	 * serialises the amounts and saves them either through fncSaveReceipt online or through the
	 * database on a background thread offline. Both paths finish in onSaveReceipt.
	 */
	private void save() {
		View checkBoxView = View.inflate(this, R.layout.print_checkbox, null);
		final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		checkBox.setText(R.string.print_receipt);
		checkBox.setChecked(settings.isDefaultPrintEnabled());
		// printEnabled follows the checkbox from the moment the dialog opens, even if the user
		// never touches it.
		printEnabled = checkBox.isChecked();

		// This listener uses radiobttonView and the radio buttons assigned further down; that
		// works because it only runs after a user tap, once those views exist.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				printEnabled = isChecked;
				if (printEnabled) {
					radiobttonView.setVisibility(View.VISIBLE);
					radio_detail.setChecked(true);
					radio_summary.setChecked(false);
					printDetail = true;
					printSummary = false;
				} else {
					if (!printEnabled) {
						printDetail = false;
						printSummary = false;
						radiobttonView.setVisibility(View.GONE);
					}
				}
			}
		});

		radiobttonView = View.inflate(this, R.layout.print_radiobutton, null);
		radio_detail = (RadioButton) radiobttonView.findViewById(R.id.radio_detail);
		radio_summary = (RadioButton) radiobttonView.findViewById(R.id.radio_summary);

		// Detail is the default print choice for each new dialog.
		radio_detail.setChecked(true);
		printDetail = true;
		// The two radio buttons are handled by hand so that the flags and both checked states
		// always change together; a click normally leaves the tapped button checked, which selects
		// the first branch.
		radio_detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RadioButton detailButton = (RadioButton) v;
				if (detailButton.isChecked() == true) {
					printDetail = true;
					printSummary = false;
					radio_detail.setChecked(true);
					radio_summary.setChecked(false);
				} else {
					printDetail = false;
					printSummary = true;
					radio_detail.setChecked(false);
					radio_summary.setChecked(true);
				}

			}
		});
		radio_summary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RadioButton summaryButton = (RadioButton) v;
				if (summaryButton.isChecked() == true) {
					printDetail = false;
					printSummary = true;
					radio_detail.setChecked(false);
					radio_summary.setChecked(true);
				} else {
					printDetail = true;
					printSummary = false;
					radio_detail.setChecked(true);
					radio_summary.setChecked(false);
				}

			}
		});

		// The dialog is cancelable, so dismissing it with Back or an outside tap neither saves nor
		// finishes.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setTitle(R.string.save);
		dialog.setMessage(R.string.que_save);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(checkBoxView);
		ll.addView(radiobttonView);
		dialog.setView(ll);

		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				final StringBuilder data = new StringBuilder();
				// The record date comes from the stored server date rather than the device clock;
				// invoices with neither paid nor credit amount are skipped.
				HashMap<String, Integer> date = settings.getServerDate();
				// One record per invoice with an amount: ^date^customer^invoice^net^paid^credit^paymode, ended by '!'
				for (Invoice invoice : adapter.getSelectedItems()) {
					if (invoice.getPaidAmount() == 0 && invoice.getCreditAmount() == 0) {
						continue;
					}
					data.append("^").append(date.get("server_date")).append("/")
							.append(date.get("server_month")).append("/")
							.append(date.get("server_year")).append("^").append(mCustomerCode.getText())
							.append("^").append(invoice.getNumber()).append("^").append(invoice.getNetTotal())
							.append("^").append(invoice.getPaidAmount()).append("^").append(invoice.getCreditAmount())
							.append("^").append(invoice.getPaymentType()).append("!");
				}
				// The trailing '!' is dropped so that '!' only separates records, for example
				// "^a!^b!" becomes "^a!^b". With no records, nothing is saved and the dialog
				// simply closes.
				int lastSeparator = data.lastIndexOf("!");
				if (lastSeparator == -1) {
					return;
				}
				data.deleteCharAt(lastSeparator);

				if (!settings.isDeviceOffline()) {
					List<PropertyInfo> params = new ArrayList<PropertyInfo>();
					params.add(newPropertyInfo("sRouteCode", settings.getRouteId()));
					// The device is identified by its Android ID from the system secure settings.
					params.add(newPropertyInfo("sDeviceID",
							Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
					params.add(newPropertyInfo("sUser", settings.getUserId()));
					params.add(newPropertyInfo("Data", data.toString()));

					ALog.d("Data : %s", data.toString());

					new SoapAccessTask(CashCollectionActivity.this, "fncSaveReceipt", params,
							new SoapAccessTask.CallbackInterface() {

								@Override
								public void onSuccess(JSONArray jsonArray) {
									onSaveReceipt(jsonArray);
								}

								@Override
								public void onFailure(SoapAccessTask.ErrorType error) {
									if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
										helper.showLongToast(R.string.no_network);
									} else {
										helper.showLongToast(R.string.unable_to_save);
									}
								}
							}).showProgressDialog("Uploading to server...").execute();
				} else {
					// The offline save runs off the UI thread and posts its result back; a
					// JSONException there is only logged.
					new Thread() {
						public void run() {
							try {
								final JSONArray jsonArray = new JSONArray(dbHelper.saveReceipt(settings.getRouteId(),
										settings.getUserId(), data.toString()));
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										onSaveReceipt(jsonArray);
									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						};
					}.start();

				}
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No closes the screen only when the dialog came from Back; otherwise the user
				// keeps editing.
				if (isBackPressed) {
					finish();
				}
			}
		}).show();
	}

	@Override
	public void onBackPressed() {
		// A visible Save means amounts are pending, so back asks to save them instead of leaving
		// at once. Before the pay modes load there is no Save yet.
		if (mSave != null && mSave.getVisibility() == View.VISIBLE) {
			isBackPressed = true;
			save();
		} else {
			super.onBackPressed();
		}
	};

	/**
	 * Each row becomes an Invoice whose other two amounts start at 0, and the list is sorted by
	 * ascending invoice calendar date. A new adapter replaces the old one, so earlier selections
	 * and amounts are lost. A parse error shows the stack trace in an error dialog.
	 */
	private void loadOutstandingInvoices(JSONArray jsonArray) {
		try {
			int len = jsonArray.length();
			list = new ArrayList<Invoice>();

			for (int i = 0; i < len; i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				list.add(new Invoice(object.getString("InvoiceNo"), object.getString("InvoiceDate"), object
						.getDouble("InvoiceNetTotal"), 0, 0, object.getDouble("InvoiceBalanceAmt"), object
						.getDouble("Commission")));
			}

			Collections.sort(list, new Comparator<Invoice>() {

				@Override
				public int compare(Invoice first, Invoice second) {
					return first.getCalendar().compareTo(second.getCalendar());
				}
			});

			adapter = new CashInvoiceAdapter(this, list, R.layout.cash_collection_list_item);
			showViews(false, R.id.progressViews);
			showViews(true, R.id.listview_with_header, R.id.bottomTabs);
			mListView.setAdapter(adapter);

		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * A non-empty "Result" in the first row means success and holds the comma-separated receipt
	 * numbers; an empty one shows a saving-error toast and keeps the form. On success the input
	 * area is hidden and RESULT_OK is set. Without printing the activity finishes at once;
	 * otherwise the receipts are fetched for printing.
	 */
	private void onSaveReceipt(JSONArray jsonArray) {
		try {
			if (!jsonArray.getJSONObject(0).getString("Result").toLowerCase(Locale.ENGLISH).equals("")) {
				final String receiptNos = jsonArray.getJSONObject(0).getString("Result");
				helper.showShortToast(R.string.saved_successfully);
				showViews(false, R.id.right_button, R.id.inputForm, R.id.listview_with_header, R.id.bottomTabs,
						R.id.bottomTabsContent);
				setResult(RESULT_OK);
				if (printEnabled) {
					helper.showProgressDialog(R.string.generating_receipt);
					if (!settings.isDeviceOffline()) {
						List<PropertyInfo> params = new ArrayList<PropertyInfo>();
						// The online service gets the numbers quoted by appendQuotes, while the
						// offline database call receives the raw comma-separated string.
						params.add(newPropertyInfo("ReceiptNo", appendQuotes(receiptNos)));
						new SoapAccessTask(CashCollectionActivity.this, "fncGetMultipleReceipt", params,
								new SoapAccessTask.CallbackInterface() {

									@Override
									public void onSuccess(JSONArray jsonArray) {
										onLoadReceipt(jsonArray);
									}

									@Override
									public void onFailure(SoapAccessTask.ErrorType error) {
										helper.dismissProgressDialog();
										if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
											helper.showShortToast(R.string.no_network);
										} else {
											helper.showShortToast(R.string.error_in_generating_invoice);
										}
									}
								}).execute();
					} else {
						new Thread() {
							public void run() {
								try {
									final JSONArray array = new JSONArray(dbHelper.getMultipleReceipts(receiptNos));
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											onLoadReceipt(array);
										}
									});
								} catch (JSONException e) {
									e.printStackTrace();
								}
							};
						}.start();

					}
				} else {
					finish();
				}
			} else {
				helper.showLongToast(R.string.saving_error);
			}
		} catch (JSONException e) {
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	/**
	 * Turns the receipt rows into PrintableReceipt objects and sends them to the printer,
	 * finishing when printing completes. Dates keep only the text before their first space.
	 */
	private void onLoadReceipt(JSONArray jsonArray) {
		try {
			int len = jsonArray.length();
			List<PrintableReceipt> receipts = new ArrayList<PrintableReceipt>();
			for (int i = 0; i < len; i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				PrintableReceipt receipt = new PrintableReceipt();
				receipt.setNumber(object.getString("ReceiptNo"));
				receipt.setDate(object.getString("ReceiptDate").split(" ")[0]);
				receipt.setInvoiceNumber(object.getString("InvoiceNo"));
				receipt.setInvoiceDate(object.getString("InvoiceDate").split(" ")[0]);
				receipt.setBalanceAmount(object.getDouble("TotalBalance"));
				receipt.setCreditAmount(object.getDouble("CreditAmount"));
				receipt.setTotalAmount(object.getDouble("InvoiceTotal"));
				receipt.setDeliveryCharges(object.getDouble("DeliveryCharges"));
				receipt.setPaidAmount(object.getDouble("PaidAmount"));
				receipt.setPayMode(object.getString("PayMode"));
				receipt.setSalesType(object.getString("SalesType"));
				receipt.setCommission(object.getDouble("Commission"));
				receipt.setSubTotal(object.getDouble("SubTotal"));
				receipt.setTotalPaidAmount(object.getDouble("TotalPaid"));
				receipt.setCustomer(new Customer(object.getString("CustomerCode"), object.getString("CustomerName"),
						object.getString("Block"), object.getString("UnitNo"), ""));

				JSONArray array;
				// Online, "Paper" arrives as JSON text that must be parsed; offline it is already
				// an embedded array.
				if (!settings.isDeviceOffline()) {
					array = new JSONArray(object.getString("Paper"));
				} else {
					array = object.getJSONArray("Paper");
				}
				List<Product> products = new ArrayList<Product>();
				for (int j = 0; j < array.length(); j++) {
					JSONObject paper = array.getJSONObject(j);
					Product product;
					// The two sources use different field names for the product code, name and
					// return quantity, so each is read with its own keys.
					if (!settings.isDeviceOffline()) {
						product = new Product(paper.getString("PaperCode"));
						product.setName(paper.getString("ProductName"));
						product.setReturnQuantity(paper.getInt("RetutnQty"));
					} else {
						product = new Product(paper.getString("ProductCode"));
						product.setName(paper.getString("Name"));
						product.setReturnQuantity(paper.getInt("ReturnQty"));
					}
					product.setPrice(paper.getDouble("Price"));
					product.setQuantity(paper.getInt("Qty"));
					product.setIssuedQuantity(paper.getInt("IssueQty"));
					product.setAddQuantity(paper.getInt("AddQty"));
					product.setTotalPrice(paper.getDouble("Total"));
					products.add(product);
				}
				receipt.setProducts(products);
				receipts.add(receipt);
			}

			try {
				helper.dismissProgressDialog();
				// An IllegalArgumentException from setting up or using the printer is treated as
				// an unconfigured printer: toast, then finish.
				Printer printer = new Printer(this, settings.getPrinterMacAddress());
				printer.setOnCompletionListener(new Printer.OnCompletionListener() {

					@Override
					public void onCompleted() {
						finish();
					}
				});

				if (printDetail) {
					printer.printReceipt(receipts, true);
				}

				else if (printSummary) {
					printer.printReceiptSummary(receipts, true);
				}

			} catch (IllegalArgumentException e) {
				helper.dismissProgressDialog();
				helper.showLongToast(R.string.error_configure_printer);
				finish();
			}

		} catch (JSONException e) {
			helper.dismissProgressDialog();
			helper.showShortToast(R.string.error_in_generating_invoice);
			helper.showErrorDialog(Log.getStackTraceString(e));
			e.printStackTrace();
		} catch (Exception e) {
			helper.dismissProgressDialog();
			helper.showShortToast(R.string.error_in_generating_invoice);
			helper.showErrorDialog(Log.getStackTraceString(e));
			e.printStackTrace();
		}
	}

	/**
	 * Splits on commas, trims each part and wraps it in single quotes; for example, "R1, R2"
	 * becomes "'R1','R2'" and an empty input becomes "''".
	 */
	private String appendQuotes(String input) {
		String[] values = input.split(",");
		StringBuilder builder = new StringBuilder();
		for (String string : values) {
			builder.append("'" + string.trim() + "',");
		}
		// Removes the comma after the last quoted value; there is always one, because split
		// returns at least one element.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	/**
	 * The spinner adapter must be built before loadContentView, which attaches it; a malformed row
	 * shows the retry error view and the stack trace instead.
	 */
	private void loadPayMode(JSONArray jsonArray) {
		try {
			int len = jsonArray.length();
			paymodeList = new ArrayList<String>();
			for (int i = 0; i < len; i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				paymodeList.add(object.getString("Paymode"));
			}

			paymentModeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, paymodeList);
			loadContentView();
		} catch (JSONException e) {
			loadErrorView();
			helper.showErrorDialog(Log.getStackTraceString(e));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database helper opened in onCreate.
		dbHelper.closeDB();
	}

	/**
	 * On failure the progress view is hidden and a toast shown, with no retry; the previous list,
	 * if any, stays.
	 */
	private class GetOutstandingInvoiceListListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadOutstandingInvoices(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			showViews(false, R.id.progressViews);
			if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
				helper.showLongToast(R.string.no_network);
			} else {
				helper.showLongToast(R.string.error_retriving_invoice_list);
			}
		}
	}

	/**
	 * Any failure, whatever its type, leads to the error view with Retry, because the screen
	 * cannot be built without pay modes.
	 */
	private class GetPaymodeListener implements SoapAccessTask.CallbackInterface {

		@Override
		public void onSuccess(JSONArray jsonArray) {
			loadPayMode(jsonArray);
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			loadErrorView();
		}
	}

}
