/*
 * Lets the user record paper returns and extra deliveries against one invoice passed in the
 * Intent, then save the new totals and optionally print an updated invoice. onCreate loads the
 * invoice lines into list, either through a SOAP call or through DBHelper when the device is
 * offline. addQuantity writes the typed add and return counts into those Product objects, and
 * showTotalTab sums them. save builds a caret-and-bang detail string plus a new subtotal,
 * commission and net total, and sends them to the server or to the local database. After a
 * successful save with printing on, onSavePaperReturn starts three loads: header, reloaded detail
 * and outstanding invoices. Each load reports to print(), which prints only once all three have
 * arrived.
 */
package com.daltarex.newspapertracking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Every click on the screen comes back to this activity through onClick. The settings field and
 * the helpers showViews, newPropertyInfo, showKeyboard and hideKeyboard are used here but come
 * from BaseActivity.
 */
public class PaperReturnActivity extends BaseActivity implements View.OnClickListener {

    private DBHelper dbHelper;
    /**
     * Built at field initialisation with this activity as its context, before onCreate runs. Every
     * toast, error dialog and progress dialog on the screen goes through it.
     */
    private UIHelper helper = new UIHelper(this);

    /**
     * Invoice taken from the "Invoice" Intent extra. It supplies the number used in every request,
     * the date written into each detail row, and the subtotal and commission rate that save
     * recalculates from.
     */
    private Invoice invoice;
    /**
     * Invoice lines as loaded in onCreate. The adapter shows this list, addQuantity edits it in
     * place, and showTotalTab and save read it.
     */
    private List<Product> list;
    /**
     * Second copy of the invoice lines, reloaded after the save by loadInvoiceDetailPrinting. It
     * holds the stored return, add and total values and is what gets printed. It is filled only
     * when printing.
     */
    private List<Product> products;
    /**
     * Outstanding invoices of this customer for the printout, filled by loadOutstandingInvoice.
     * print() treats null as a failed load.
     */
    private List<InvoiceHeader> outstandingInvoices;
    /**
     * Header read back after the save for the printout. print() treats null as a failed load.
     */
    private InvoiceHeader invoiceHeader;

    private ProductAdapter adapter;
    private ImageButton mAdd;
    private ImageButton mClear;
    private ImageButton mSave;
    private TextView mCustomerCode;
    private TextView mInvoiceDate;
    private TextView mProductCode;
    private TextView mProductName;
    private TextView mQuantity;
    private TextView mIssuedQuantity;
    private TextView mIssuedPrice;
    private TextView mReturnQuantity;
    private TextView mAddQuantity;
    private TextView mTotalQuantity;
    private TextView mReturnPrice;
    private TextView mAddPrice;
    private TextView mTotalPrice;
    private TextView mInvoiceTab;
    private TextView mTotalTab;
    private EditText mReturnQty;
    private EditText mAddQty;
    private ListView mListView;

    /**
     * True only while the save dialog was opened by the back key. If the user then answers No, the
     * screen closes with RESULT_CANCELED instead of staying open.
     */
    private boolean isBackPressed = false;
    /**
     * Whether the save is followed by printing. It starts from the setting, and the checkbox in
     * the save dialog overwrites it.
     */
    private boolean printEnabled;
    /**
     * Counts how many of the three print loads have reported to print() so far. It goes back to 0
     * once the third arrives.
     */
    private int functionCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(savedInstanceState, R.layout.activity_paper_return, true);

        setTitle(R.string.paper_return);

        // This value is replaced again each time save opens its dialog, so it matters only until
        // the first save.
        printEnabled = settings.isDefaultPrintEnabled();
        dbHelper = new DBHelper(getApplicationContext());
        // The extra must be present. invoice is dereferenced unconditionally further down in
        // onCreate.
        invoice = getIntent().getParcelableExtra("Invoice");
        mCustomerCode = (TextView) findViewById(R.id.customerCode);
        mInvoiceDate = (TextView) findViewById(R.id.date);
        mProductCode = (TextView) findViewById(R.id.productCode);
        mProductName = (TextView) findViewById(R.id.productName);
        mListView = (ListView) findViewById(R.id.listview);
        mQuantity = (TextView) findViewById(R.id.quantity);
        mReturnQty = (EditText) findViewById(R.id.returnQty);
        mAddQty = (EditText) findViewById(R.id.addQty);
        mInvoiceTab = (TextView) findViewById(R.id.left_tab);
        mTotalTab = (TextView) findViewById(R.id.right_tab);
        mIssuedQuantity = (TextView) findViewById(R.id.issuedQuantity);
        mIssuedPrice = (TextView) findViewById(R.id.issuedPrice);
        mReturnQuantity = (TextView) findViewById(R.id.returnQuantity);
        mReturnPrice = (TextView) findViewById(R.id.returnPrice);
        mAddQuantity = (TextView) findViewById(R.id.addQuantity);
        mAddPrice = (TextView) findViewById(R.id.addPrice);
        mTotalQuantity = (TextView) findViewById(R.id.totalQuantity);
        mTotalPrice = (TextView) findViewById(R.id.totalPrice);
        mAdd = (ImageButton) findViewById(R.id.add);
        mClear = (ImageButton) findViewById(R.id.clear);
        mSave = (ImageButton) findViewById(R.id.right_button);

        // The progress views stay visible until loadInvoiceDetail fills the list, or until the
        // online load fails.
        showViews(true, R.id.progressViews);
        mAdd.setOnClickListener(this);
        mClear.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mInvoiceTab.setOnClickListener(this);
        mTotalTab.setOnClickListener(this);
        // Tapping a line copies it into the edit area so that its counts can be changed with the
        // add button. The row is found again later by its product code, not by its position.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Product p = adapter.getItem(position);
                // Clearing first means fields left over from an earlier product never carry into
                // this one.
                clearViews();
                mProductCode.setText(p.getCode());
                mProductName.setText(p.getName());
                mQuantity.setText(String.valueOf(p.getQuantity()));
                // A count of zero is shown as an empty field, not "0". Nothing entered and nothing
                // changed therefore look the same to the user.
                if (p.getAddQuantity() != 0) {
                    mAddQty.setText(String.valueOf(p.getAddQuantity()));
                    // Puts the cursor after the existing digits, so typing adds to the end of the
                    // number.
                    mAddQty.setSelection(mAddQty.getText().length());
                } else {
                    mAddQty.setText("");
                }
                if (p.getReturnQuantity() != 0) {
                    mReturnQty.setText(String.valueOf(p.getReturnQuantity()));
                    mReturnQty.setSelection(mReturnQty.getText().length());
                } else {
                    mReturnQty.setText("");
                }
                // The add field gets focus and the keyboard, so the user can type the add count
                // straight after tapping.
                mAddQty.requestFocus();
                showKeyboard(mAddQty);
            }
        });

        mCustomerCode.setText(invoice.getCustomerCode());
        mInvoiceDate.setText(invoice.getDate());
        ((TextView) findViewById(R.id.column1)).setText(R.string.code);
        ((TextView) findViewById(R.id.column2)).setText(R.string.name);
        ((TextView) findViewById(R.id.column3)).setText(R.string.quantity);
        ((TextView) findViewById(R.id.column4)).setText(R.string.add);
        ((TextView) findViewById(R.id.column5)).setText(R.string.return_str);
        ((TextView) findViewById(R.id.column6)).setText(R.string.price);

        // Columns 4 to 6 are made visible here; the layout's list header presumably has more
        // columns than are otherwise shown.
        showViews(true, R.id.column4, R.id.column5 ,R.id.column6);
        // Until loadInvoiceDetail sets an adapter, the list shows this empty view.
        mListView.setEmptyView(findViewById(android.R.id.empty));

        // Both branches end in loadInvoiceDetail on the UI thread. The online one gets there
        // through the SoapAccessTask callback, the offline one through runOnUiThread from a worker
        // thread.
        if (!settings.isDeviceOffline()) {
            List<PropertyInfo> params = new ArrayList<>();
            params.add(newPropertyInfo("sInvoiceNo", invoice.getNumber()));
            new SoapAccessTask(this, "fncGetInvoiceDetailByInvoiceNo", params, new SoapAccessTask.CallbackInterface() {
                @Override
                public void onSuccess(JSONArray jsonArray) {
                    loadInvoiceDetail(jsonArray);
                }

                @Override
                public void onFailure(SoapAccessTask.ErrorType error) {
                    // A failed load hides the spinner but never shows the list or tabs. The screen
                    // is left with nothing to edit.
                    showViews(false, R.id.progressViews);
                    if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
                        helper.showLongToast(R.string.no_network);
                    else
                        helper.showLongToast(R.string.error_retriving_invoice_detail);
                }
            }).execute();
        } else {
            Thread offline = new Thread() {
                @Override
                public void run() {
                    try {
                        // The database read happens off the UI thread. Only the JSON result is
                        // handed back to the UI thread, because loadInvoiceDetail touches views.
                        final JSONArray jsonArray = new JSONArray(dbHelper.getInvoiceDetail(invoice.getNumber()));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadInvoiceDetail(jsonArray);
                            }
                        });
                    } catch (JSONException e) {
                        // A parse failure here is only logged. The progress views then stay on
                        // screen.
                        e.printStackTrace();
                    }
                }
            };
            offline.start();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                addQuantity();
                break;
            case R.id.clear:
                clearViews();
                break;
            case R.id.left_tab:
                showPaperTab();
                break;
            case R.id.right_tab:
                showTotalTab();
                break;
            case R.id.right_button:
                // Pressing save on purpose clears the back-key flag, so answering No just
                // dismisses the dialog.
                isBackPressed = false;
                save();
                break;
            default: ALog.e("Unknown Button Clicked");
        }
    }

    /**
     * Copies the typed counts into the list entry whose code matches the shown product code,
     * ignoring case. Only the first match is updated. It does nothing when no product is selected.
     * An empty field leaves that product's earlier value unchanged, so clearing a field does not
     * reset it to zero. A non-numeric value would make Integer.parseInt throw
     * NumberFormatException; that cannot happen when the fields accept digits only.
     */
    private void addQuantity() {
        if (!TextUtils.isEmpty(mProductCode.getText())) {
            if (!TextUtils.isEmpty(mReturnQty.getText())) {
                int returnQty = Integer.parseInt(mReturnQty.getText().toString());
                for (Product p : list) {
                    if (p.getCode().equalsIgnoreCase(mProductCode.getText().toString())) {
                        p.setReturnQuantity(returnQty);
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(mAddQty.getText())) {
                int addQty = Integer.parseInt(mAddQty.getText().toString());
                for (Product p : list) {
                    if (p.getCode().equalsIgnoreCase(mProductCode.getText().toString())) {
                        p.setAddQuantity(addQty);
                        break;
                    }
                }
            }
            // Clearing the fields and refreshing the adapter shows the new counts in the row, and
            // the edit area is left blank for the next product.
            clearViews();
            adapter.notifyDataSetChanged();
            showViews(false, R.id.right_button);
            // show the save button only when there is at least one product
            for (Product p : list) {
                showViews(true, R.id.right_button);
                break;
            }
        }
    }

    /**
     * Asks for confirmation, with a checkbox for printing, before anything is sent. On Yes, each
     * line becomes one record "date^code^return^add^price". Records are joined by "!", and the
     * trailing "!" is removed. For example, two lines with date D give
     * "D^A1^2^1^1.5!D^B2^0^0^3.0". The same string is sent to the server or to the local database.
     */
    private void save() {
        View view = View.inflate(this, R.layout.print_checkbox, null);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setText(R.string.print_new_invoice);
        // The checkbox always starts from the setting, and printEnabled with it; toggling the box
        // changes both.
        checkBox.setChecked(settings.isDefaultPrintEnabled());
        printEnabled = checkBox.isChecked();
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                printEnabled = isChecked;
            }
        });
        (new AlertDialog.Builder(this)).setCancelable(true).setTitle(R.string.save).setMessage(R.string.que_save)
                .setView(view)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder invoiceDetail = new StringBuilder();
                        double returnAmount = 0;
                        double addAmount = 0;
                        for (Product p : list) {
                            Log.d("Return", p.getReturnQuantity() + "");
                            invoiceDetail.append(invoice.getDate()).append("^").append(p.getCode()).append("^")
                                    .append(p.getReturnQuantity()).append("^")
                                    .append(p.getAddQuantity()).append("^").append(p.getPrice()).append("!");
                            // Each line's return and add values are priced at its own unit price.
                            // Lines with both counts at zero add nothing.
                            returnAmount += p.getPrice() * p.getReturnQuantity();
                            addAmount += p.getPrice() * p.getAddQuantity();
                        }
                        invoiceDetail.deleteCharAt(invoiceDetail.lastIndexOf("!"));
                        // Only the change is applied to the invoice's stored subtotal, not a sum
                        // rebuilt from the lines. The commission is treated as a percentage of the
                        // new subtotal. For example, subtotal 100 with 2 returned at 1.50 and 1
                        // added at 1.50 gives 100 - 3 + 1.5 = 98.50. A commission of 10 then gives
                        // 9.85 and a net of 88.65.
                        final double newSubTotal = invoice.getSubTotal() - returnAmount + addAmount;
                        final double newCommission = invoice.getCommission() * newSubTotal / 100;
                        final double newNetTotal = newSubTotal - newCommission;

                        if (!settings.isDeviceOffline()) {
                            List<PropertyInfo> params = new ArrayList<>();
                            params.add(newPropertyInfo("sInvoiceNo", invoice.getNumber()));
                            // Amounts are sent as text with two decimals, formatted with the
                            // device's default locale.
                            params.add(newPropertyInfo("nNewSubTotal", String.format("%.2f", newSubTotal)));
                            params.add(newPropertyInfo("nNewCommission", String.format("%.2f", newCommission)));
                            params.add(newPropertyInfo("nNewNetTotal", String.format("%.2f", newNetTotal)));
                            params.add(newPropertyInfo("sUser", settings.getUserId()));
                            params.add(newPropertyInfo("DetailArray", invoiceDetail.toString()));
                            new SoapAccessTask(PaperReturnActivity.this, "fncSavePaperReturn", params, new SoapAccessTask.CallbackInterface() {
                                @Override
                                public void onSuccess(JSONArray jsonArray) {
                                    onSavePaperReturn(jsonArray);
                                }

                                @Override
                                public void onFailure(SoapAccessTask.ErrorType error) {
                                    if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
                                        helper.showLongToast(R.string.no_network);
                                    else
                                        helper.showLongToast(R.string.unable_to_save);
                                }
                            }).showProgressDialog(R.string.uploading_to_server).execute();

                        } else {
                            // The builder is turned into a final String so that the worker thread
                            // can capture it.
                            final String detail = invoiceDetail.toString();
                            Thread offline = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The argument order here is invoice number, net,
                                        // subtotal, commission, then detail. This differs from the
                                        // order of the server parameters above.
                                        final JSONArray jsonArray = new JSONArray(
                                                dbHelper.savePaperReturn(invoice.getNumber(),
                                                        String.format("%.2f", newNetTotal),
                                                        String.format("%.2f", newSubTotal),
                                                        String.format("%.2f", newCommission), detail));
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onSavePaperReturn(jsonArray);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            offline.start();
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No after the back key means "discard and leave". No after the save
                        // button only closes the dialog.
                        if (isBackPressed) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                }).show();
    }

    /**
     * Shows the editable product list and hides the totals panel.
     */
    private void showPaperTab() {
        mInvoiceTab.setBackgroundResource(R.drawable.tab_selected);
        mTotalTab.setBackgroundResource(R.drawable.tab_unselected);
        showViews(true, R.id.listview_with_header);
        showViews(false, R.id.bottomTabsContent);
    }

    /**
     * Switches to the totals panel and recalculates it from list each time it is opened, so it
     * always reflects the latest addQuantity.
     */
    private void showTotalTab() {
        mInvoiceTab.setBackgroundResource(R.drawable.tab_unselected);
        mTotalTab.setBackgroundResource(R.drawable.tab_selected);
        showViews(false, R.id.listview_with_header);
        showViews(true, R.id.bottomTabsContent);

        // Clears the edit fields on switching tabs. A half-typed count that was never added is
        // dropped and is not in the totals.
        clearViews();
        // Per line, the total quantity is issued minus returned plus added, and its price is that
        // count times the unit price. For example, 10 issued, 2 returned and 1 added at 1.50 gives
        // 9 and 13.50.
        int issuedQ = 0, returnQ = 0, totalQ = 0, addQ = 0;
        double issuedP = 0, returnP = 0, totalP = 0, addP = 0;
        for (Product p : list) {
            issuedQ += p.getQuantity();
            issuedP += p.getQuantity() * p.getPrice();
            returnQ += p.getReturnQuantity();
            returnP += p.getReturnQuantity() * p.getPrice();
            addQ += p.getAddQuantity();
            addP += p.getAddQuantity() * p.getPrice();
            totalQ += p.getQuantity() - p.getReturnQuantity() + p.getAddQuantity();
            totalP += (p.getQuantity() - p.getReturnQuantity() + p.getAddQuantity()) * p.getPrice();
        }
        mIssuedQuantity.setText(String.valueOf(issuedQ));
        mReturnQuantity.setText(String.valueOf(returnQ));
        mAddQuantity.setText(String.valueOf(addQ));
        mTotalQuantity.setText(String.valueOf(totalQ));
        // Only the prices are formatted to two decimals; the quantities are whole numbers.
        mIssuedPrice.setText(String.format("%.2f", issuedP));
        mReturnPrice.setText(String.format("%.2f", returnP));
        mAddPrice.setText(String.format("%.2f", addP));
        mTotalPrice.setText(String.format("%.2f", totalP));
    }

    /**
     * Resets the edit area and hides the keyboard. It does not touch the Product objects, so
     * counts already added remain.
     */
    private void clearViews() {
        hideKeyboard();
        mProductCode.setText("");
        mProductName.setText("");
        mQuantity.setText("");
        mReturnQty.setText("");
        mAddQty.setText("");
    }

    /**
     * The save counts as successful only if the first element's "Result" text is "true", ignoring
     * case. On success the save button is hidden, which also stops onBackPressed from asking
     * again. RESULT_OK is set before any printing, so the caller sees success even if printing
     * later fails. With printing on, three loads start and each ends in print(). With printing
     * off, the screen closes at once.
     */
    private void onSavePaperReturn(JSONArray jsonArray) {
        try {
            // A missing first element or a missing "Result" key throws JSONException. That lands
            // in the catch below, which shows the error dialog.
            if (jsonArray.getJSONObject(0).getString("Result").equalsIgnoreCase("true")) {
                helper.showShortToast(R.string.saved_successfully);
                showViews(false, R.id.right_button);
                setResult(RESULT_OK);
                if (printEnabled) {
                    // This progress dialog stays up until print() collects all three results or a
                    // load fails.
                    helper.showProgressDialog(R.string.generating_invoice);
                    // Online, the three requests run at the same time and can finish in any order.
                    // print() counts them rather than relying on an order.
                    if (!settings.isDeviceOffline()) {
                        List<PropertyInfo> customerParams = new ArrayList<>();
                        // The customer code is read back from the header text view, which onCreate
                        // filled from the invoice.
                        customerParams.add(newPropertyInfo("sCustCode", mCustomerCode.getText().toString()));
                        new SoapAccessTask(PaperReturnActivity.this, "fncGetOutstandingInvoiceList", customerParams, new SoapAccessTask.CallbackInterface() {
                            @Override
                            public void onSuccess(JSONArray jsonArray) {
                                loadOutstandingInvoice(jsonArray);
                            }

                            @Override
                            public void onFailure(SoapAccessTask.ErrorType error) {
                                // The return is saved; without this part to print, the screen closes.
                                helper.dismissProgressDialog();
                                finish();
                                if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
                                    helper.showLongToast(R.string.no_network);
                                else
                                    helper.showLongToast(R.string.error_retriving_outstanding_invoices);
                            }
                        }).execute();

                        List<PropertyInfo> invoiceParams = new ArrayList<>();
                        invoiceParams.add(newPropertyInfo("sInvoiceNo", invoice.getNumber()));
                        new SoapAccessTask(PaperReturnActivity.this, "fncGetInvoiceHeaderByInvoiceNo", invoiceParams, new SoapAccessTask.CallbackInterface() {
                            @Override
                            public void onSuccess(JSONArray jsonArray) {
                                loadInvoiceHeader(jsonArray);
                            }

                            @Override
                            public void onFailure(SoapAccessTask.ErrorType error) {
                                // The return is saved; without this part to print, the screen closes.
                                helper.dismissProgressDialog();
                                finish();
                                if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
                                    helper.showLongToast(R.string.no_network);
                                else
                                    helper.showLongToast(R.string.error_retriving_invoice_header);
                            }
                        }).execute();

                        // This reloads the detail after the save so that the printout uses the
                        // saved ReturnQty, AddQty and Total. It fills products, not list.
                        // invoiceParams is shared with the header request.
                        new SoapAccessTask(PaperReturnActivity.this, "fncGetInvoiceDetailByInvoiceNo", invoiceParams, new SoapAccessTask.CallbackInterface() {
                            @Override
                            public void onSuccess(JSONArray jsonArray) {
                                loadInvoiceDetailPrinting(jsonArray);
                            }

                            @Override
                            public void onFailure(SoapAccessTask.ErrorType error) {
                                // The return is saved; without this part to print, the screen closes.
                                helper.dismissProgressDialog();
                                finish();
                                if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE)
                                    helper.showLongToast(R.string.no_network);
                                else
                                    helper.showLongToast(R.string.error_retriving_invoice_detail);
                            }
                        }).execute();
                    } else {
                        // Offline, the three reads run in sequence on one worker thread. Each
                        // result is posted to the UI thread separately, so print() still receives
                        // three calls. If one parse fails, the later reads are skipped and print()
                        // never reaches three.
                        Thread offline = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // The customer code is the only filter passed; all other
                                    // filters are empty strings.
                                    final JSONArray outstandingArray = new JSONArray(dbHelper.getOutstandingInvoices("", "", "",
                                            mCustomerCode.getText().toString(), "", "", "", "", ""));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadOutstandingInvoice(outstandingArray);
                                        }
                                    });

                                    final JSONArray headerArray = new JSONArray(dbHelper.getInvoiceHeader(invoice.getNumber()));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadInvoiceHeader(headerArray);
                                        }
                                    });

                                    final JSONArray detailArray = new JSONArray(dbHelper.getInvoiceDetail(invoice.getNumber()));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadInvoiceDetailPrinting(detailArray);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        offline.start();
                    }
                } else finish();

            } else {
                helper.showLongToast(R.string.saving_error);
            }
        } catch (JSONException e) {
            helper.showErrorDialog(Log.getStackTraceString(e));
        }
    }

    /**
     * Rebuilds list from the invoice lines, reading only ProductCode, Name, IssueQty, Qty and
     * Price, and puts it into a new adapter. The return and add counts are not read from the
     * response here. A new adapter replaces any earlier one, so the click listener always reads
     * the current list.
     */
    private void loadInvoiceDetail(JSONArray jsonArray) {
        try {
            int len = jsonArray.length();
            JSONObject object;
            Product p;
            list = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                object = jsonArray.getJSONObject(i);
                p = new Product(object.getString("ProductCode"));
                p.setName(object.getString("Name"));
                p.setIssuedQuantity(object.getInt("IssueQty"));
                p.setQuantity(object.getInt("Qty"));
                p.setPrice(object.getDouble("Price"));
                list.add(p);
            }
            adapter = new ProductAdapter(this, list, R.layout.invoice_list_item);
            // The progress views give way to the list and the tab bar only after the list has been
            // built.
            showViews(false, R.id.progressViews);
            showViews(true, R.id.listview_with_header, R.id.bottomTabs);
            mListView.setAdapter(adapter);
        } catch (JSONException e) {
            helper.showErrorDialog(Log.getStackTraceString(e));
        }
    }

    /**
     * Reads only the first element as the invoice header and attaches a Customer built from the
     * same object. The customer's format and copies fields presumably control the printout. The
     * date keeps only the text before its first space. Successful parsing counts as one of
     * print()'s three calls. A JSON error shows a dialog and does not call print().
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
            helper.showErrorDialog(Log.getStackTraceString(e));
        }
    }

    /**
     * Same fields as loadInvoiceDetail plus ReturnQty, AddQty and Total. These are the values
     * stored by the save, and they go into products, not list. The edited list is therefore not
     * what gets printed; the reloaded copy is.
     */
    private void loadInvoiceDetailPrinting(JSONArray jsonArray) {
        try {
            int len = jsonArray.length();
            JSONObject object;
            Product p;
            products = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                object = jsonArray.getJSONObject(i);
                p = new Product(object.getString("ProductCode"));
                p.setName(object.getString("Name"));
                p.setIssuedQuantity(object.getInt("IssueQty"));
                p.setQuantity(object.getInt("Qty"));
                p.setReturnQuantity(object.getInt("ReturnQty"));
                p.setAddQuantity(object.getInt("AddQty"));
                p.setPrice(object.getDouble("Price"));
                p.setTotalPrice(object.getDouble("Total"));
                products.add(p);
            }
            print();
        } catch (JSONException e) {
            helper.showErrorDialog(Log.getStackTraceString(e));
        }
    }

    /**
     * Keeps only the number, full date text and balance of each outstanding invoice, because that
     * is all the printout needs. An empty array gives an empty list, not null.
     */
    private void loadOutstandingInvoice(JSONArray jsonArray) {
        try {
            int len = jsonArray.length();
            JSONObject object;
            InvoiceHeader outstandingInvoice;
            outstandingInvoices = new ArrayList<>();
            for (int j = 0; j < len; j++) {
                object = jsonArray.getJSONObject(j);
                outstandingInvoice = new InvoiceHeader(object.getString("InvoiceNo"));
                outstandingInvoice.setDate(object.getString("InvoiceDate"));
                outstandingInvoice.setBalanceAmount(object.getDouble("InvoiceBalanceAmt"));
                outstandingInvoices.add(outstandingInvoice);
            }
            print();
        } catch (JSONException e) {
            helper.showErrorDialog(Log.getStackTraceString(e));
        }
    }

    /**
     * Called once by each of the three loaders. The Printer is built and printInvoice is called
     * only on the third call, and the counter is reset for any later save. The screen closes when
     * the printer reports completion.
     */
    private void print() {
        // prints only after header, detail and outstanding invoices have all been loaded
        functionCount++;
        if (functionCount == 3) {
            functionCount = 0;
            helper.dismissProgressDialog();
            setResult(RESULT_OK);
            // A null here means one of the loads did not fill its field in this activity's
            // lifetime.
            if (invoiceHeader == null || outstandingInvoices == null) {
                helper.showLongToast(R.string.error_in_generating_invoice);
                finish();
            }
            Printer printer;
            try {
                // A printer whose address cannot be used raises IllegalArgumentException from this
                // block. The screen then closes with a toast; the return itself is already saved.
                printer = new Printer(this, settings.getPrinterMacAddress());
                printer.setOnCompletionListener(new Printer.OnCompletionListener() {
                    @Override
                    public void onCompleted() {
                        finish();
                    }
                });
                printer.printInvoice(invoiceHeader, products, outstandingInvoices);
            } catch (IllegalArgumentException ignored) {
                helper.showLongToast(R.string.error_configure_printer);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A visible save button means there are added counts that have not been saved. Back then
        // opens the save dialog, in which No discards and leaves, instead of closing directly.
        if (mSave.getVisibility() == View.VISIBLE) {
            isBackPressed = true;
            save();
        } else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the database helper opened in onCreate when the screen is destroyed.
        dbHelper.closeDB();
    }

}
