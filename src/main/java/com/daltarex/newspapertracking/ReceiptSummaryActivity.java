/*
 * Searches receipts by a date range and optional customer code, invoice number and block, lists
 * them with a paid total, and can print the selected receipts, print a collection report or
 * preview one receipt. Each action checks settings.isDeviceOffline() and either calls a SOAP
 * method through SoapAccessTask or queries DBHelper, and both paths hand a JSONArray to the same
 * handler. The date ints, the adapter and previewReceiptNumber are shared between listeners:
 * clearViews and the pickers set the dates, onLoadReceipt builds the adapter that the print button
 * and list clicks read, and the context menu stores the number that preview later sends.
 */
package com.daltarex.newspapertracking;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.adapter.ReceiptAdapter;
import com.daltarex.newspapertracking.helper.DBHelper;
import com.daltarex.newspapertracking.helper.PrintPreview;
import com.daltarex.newspapertracking.helper.Printer;
import com.daltarex.newspapertracking.helper.SessionManager;
import com.daltarex.newspapertracking.helper.UIHelper;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.PrintPreviewPOJO;
import com.daltarex.newspapertracking.model.PrintableReceipt;
import com.daltarex.newspapertracking.model.Product;
import com.daltarex.newspapertracking.model.Receipt;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.CustomEditText;
import com.daltarex.newspapertracking.view.DatePickerFragment;
import com.daltarex.newspapertracking.view.OnDrawableClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class ReceiptSummaryActivity extends BaseActivity {
    /**
     * Both fields take typed text and also open a search screen when their right drawable is
     * tapped; the chosen value comes back through onActivityResult.
     */
    private CustomEditText mCustomerCode, mBlock;
    private ListView mListView;
    private UIHelper helper = new UIHelper(this);
    private TextView mFromDate, mToDate, mTotal;
    private EditText mInvoiceNo;
    /**
     * Day, month and year of the range start, with the month held 1-based (1 to 12); the pickers
     * subtract 1 when opening because DatePickerDialog counts months from 0.
     */
    private int fromDate, fromMonth, fromYear;
    /**
     * Same layout as the from fields, for the range end; clearViews seeds both sets from the
     * server date.
     */
    private int toDate, toMonth, toYear;
    private Button mPrintCollection, mSearch;
    /**
     * Set in onCreateContextMenu and read by preview, so it holds the receipt of the most recent
     * long-press.
     */
    String previewReceiptNumber;
    private ImageButton mClear, mPrint;
    /**
     * Replaced on every successful search and given to a new ReceiptAdapter.
     */
    private List<Receipt> list;
    /**
     * Created only in onLoadReceipt; it holds the row selection that the print button and item
     * clicks read.
     */
    private ReceiptAdapter adapter;
    private DBHelper dbHelper;
    /**
     * Shared by the search and collection-report listeners, each of which replaces it before use;
     * the print and preview paths build their own local lists.
     */
    private List<PropertyInfo> params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's overload; the column headers set below label the shared list header
        // layout for this screen.
        setContentView(savedInstanceState, R.layout.activity_receipt_summary, true);
        setTitle(R.string.receipt_summary);
        dbHelper = new DBHelper(getApplicationContext());
        mInvoiceNo = (EditText) findViewById(R.id.invoiceNo);
        mBlock = (CustomEditText) findViewById(R.id.block);
        mCustomerCode = (CustomEditText) findViewById(R.id.customerCode);
        mFromDate = (TextView) findViewById(R.id.fromDate);
        mToDate = (TextView) findViewById(R.id.toDate);
        mTotal = (TextView) findViewById(R.id.total);
        mListView = (ListView) findViewById(R.id.listview);
        mSearch = (Button) findViewById(R.id.search);
        mClear = (ImageButton) findViewById(R.id.clear);
        mPrint = (ImageButton) findViewById(R.id.right_button);
        mPrint.setImageResource(R.drawable.ic_print);
        mPrintCollection = (Button) findViewById(R.id.print_collection);
        ((TextView) findViewById(R.id.column1)).setText(R.string.receipt_no);
        ((TextView) findViewById(R.id.column2)).setText(R.string.date);
        ((TextView) findViewById(R.id.column3)).setText(R.string.invoice_date);
        ((TextView) findViewById(R.id.column4)).setText(R.string.net_total);
        ((TextView) findViewById(R.id.column5)).setText(R.string.paid_amount);
        // Only the fourth and fifth header columns are toggled here, to carry net total and paid
        // amount.
        showViews(true, R.id.column4, R.id.column5);

        // Empty Content
        mListView.setEmptyView(findViewById(android.R.id.empty));
        // A long-press on a row then calls onCreateContextMenu with the row's position.
        registerForContextMenu(mListView);

        // Initialize with server date time
        clearViews();
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old results and the print controls are hidden while loading; onLoadReceipt shows
                // the results again and hides the progress views in its finally block.
                showViews(false, R.id.listview_with_header, R.id.collection, R.id.right_button);
                showViews(true, R.id.progressViews);
                // Both branches end in onLoadReceipt, so online and offline results are shown the
                // same way.
                if (!settings.isDeviceOffline()) {
                    params = new ArrayList<>();
                    // The dates are sent as the text shown on screen, in the day/month/year form
                    // that clearViews and the pickers write.
                    params.add(newPropertyInfo("Fromdate", mFromDate.getText().toString()));
                    params.add(newPropertyInfo("Todate", mToDate.getText().toString()));
                    params.add(newPropertyInfo("CustCode", mCustomerCode.getText().toString()));
                    params.add(newPropertyInfo("InvoiceNo", mInvoiceNo.getText().toString()));
                    params.add(newPropertyInfo("Block", mBlock.getText().toString()));
                    SessionManager manager = new SessionManager(getApplicationContext());
                    // The logged-in user id is sent with the filters, so the query is scoped to
                    // that user.
                    params.add(newPropertyInfo("User", manager.getUserId()));

                    new SoapAccessTask(ReceiptSummaryActivity.this, "fncGetReceipt", params,
                            new SoapAccessTask.CallbackInterface() {
                                @Override
                                public void onSuccess(JSONArray jsonArray) {
                                    onLoadReceipt(jsonArray);
                                }

                                @Override
                                public void onFailure(SoapAccessTask.ErrorType error) {
                                    // On failure only the progress views are hidden; the result
                                    // list stays hidden until a search succeeds.
                                    showViews(false, R.id.progressViews);
                                    if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
                                        helper.showLongToast(R.string.no_network);
                                    } else {
                                        helper.showLongToast(R.string.error_retriving_receipt_list);
                                    }
                                }
                            }).execute();
                } else {
                    try {
                        // DBHelper returns JSON text, which is parsed here so the offline rows go
                        // through the same parser as the service rows; a parse failure is only
                        // logged.
                        onLoadReceipt(new JSONArray(dbHelper.getReceipts(mFromDate.getText().toString(), mToDate.getText().toString(), mCustomerCode.getText().toString(), mInvoiceNo.getText().toString(), mBlock.getText().toString(), new SessionManager(getApplicationContext()).getUserId())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        mClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                clearViews();
            }
        });

        mPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing needs at least one selected row; otherwise a toast asks the user to
                // select one.
                if (adapter.getSelectedItemCount() > 0) {
                    // The dialog is dismissed in onPrintMultipleReceipt or in onFailure.
                    helper.showProgressDialog(R.string.generating_receipt);
                    if (!settings.isDeviceOffline()) {
                        List<PropertyInfo> params = new ArrayList<>();
                        StringBuilder receiptNumbers = new StringBuilder();
                        for (Receipt receipt : adapter.getSelectedItems()) {
                            // The service form quotes each number and separates them with commas,
                            // e.g. receipts 101 and 102 build "'101','102',".
                            receiptNumbers.append("'").append(receipt.getNumber()).append("',");
                        }
                        // Drops the trailing comma, so the example becomes "'101','102'"; the
                        // selection check above ensures the builder is not empty here.
                        receiptNumbers.deleteCharAt(receiptNumbers.length() - 1);
                        params.add(newPropertyInfo("ReceiptNo", receiptNumbers.toString()));
                        Log.d(params + "", receiptNumbers.toString());
                        new SoapAccessTask(ReceiptSummaryActivity.this, "fncGetMultipleReceipt", params,
                                new SoapAccessTask.CallbackInterface() {
                                    @Override
                                    public void onSuccess(JSONArray jsonArray) {
                                        onPrintMultipleReceipt(jsonArray);
                                    }

                                    @Override
                                    public void onFailure(SoapAccessTask.ErrorType error) {
                                        helper.dismissProgressDialog();
                                        if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
                                            helper.showShortToast(R.string.no_network);
                                        } else {
                                            helper.showShortToast(R.string.error_retriving_data);
                                        }
                                    }
                                }).execute();
                    } else {
                        StringBuilder receiptNumbers = new StringBuilder();
                        for (Receipt receipt : adapter.getSelectedItems()) {
                            // The local query takes bare numbers, e.g. "101,102," which becomes
                            // "101,102" after the last comma is removed.
                            receiptNumbers.append(receipt.getNumber()).append(",");
                        }
                        receiptNumbers.deleteCharAt(receiptNumbers.length() - 1);
                        try {
                            onPrintMultipleReceipt(new JSONArray(dbHelper.getMultipleReceipts(receiptNumbers.toString())));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    helper.showLongToast(R.string.select_receipt_to_print);
                }
            }
        });

        // Opens the picker on finger-up and consumes that event; other touch events return false
        // and are left to the view.
        mFromDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showFromDatePicker();
                    return true;
                }
                return false;
            }
        });

        mToDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showToDatePicker();
                    return true;
                }
                return false;
            }
        });

        // Only a tap on the right drawable opens block search, which is sent an empty Zone.
        mBlock.setDrawableClickListener(new OnDrawableClickListener() {
            @Override
            public void onDrawableClick(View v, DrawablePosition target) {
                if (target == DrawablePosition.RIGHT) {
                    Intent requestIntent = new Intent(ReceiptSummaryActivity.this, SearchBlockActivity.class);

                    requestIntent.putExtra("Zone", "");
                    // SEARCH_BLOCK is matched in onActivityResult to fill the block field.
                    startActivityForResult(requestIntent, SEARCH_BLOCK);
                }
            }
        });

        mCustomerCode.setDrawableClickListener(new OnDrawableClickListener() {
            @Override
            public void onDrawableClick(View v, DrawablePosition target) {
                if (target == DrawablePosition.RIGHT) {
                    Intent requestIntent = new Intent(ReceiptSummaryActivity.this, SearchCustomerActivity.class);

                    // The customer search is limited to the configured zone only when filtering is
                    // enabled in settings; otherwise Zone is empty.
                    if (settings.isFilterEnabled()) {
                        requestIntent.putExtra("Zone", settings.getZoneId());
                    } else
                        requestIntent.putExtra("Zone", "");
                    // Customer type and group are always sent empty from this screen.
                    requestIntent.putExtra("CustomerType", "");
                    requestIntent.putExtra("CustomerGroup", "");

                    // SEARCH_CUSTOMER is matched in onActivityResult to fill the customer code field.
                    startActivityForResult(requestIntent, SEARCH_CUSTOMER);
                }
            }
        });

        // Toggles the tapped row in the adapter and shows the print button only while at least one
        // row is selected.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View selectedView, int position, long id) {
                adapter.setSelected(position);
                Util.showViews(adapter.getSelectedItemCount() > 0, mPrint);
            }
        });

        mPrintCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first thing in OnLoadReceiptByDateAndUser, or in
                // onFailure.
                helper.showProgressDialog(R.string.generating_report);

                // The report is read for the dates and filters shown now, as its header is.
                if (!settings.isDeviceOffline()) {
                    // Same six filters as the search, but sent to the report method; results go to
                    // OnLoadReceiptByDateAndUser rather than the list.
                    params = new ArrayList<>();
                    params.add(newPropertyInfo("Fromdate", mFromDate.getText().toString()));
                    params.add(newPropertyInfo("Todate", mToDate.getText().toString()));
                    params.add(newPropertyInfo("CustCode", mCustomerCode.getText().toString()));
                    params.add(newPropertyInfo("InvoiceNo", mInvoiceNo.getText().toString()));
                    params.add(newPropertyInfo("Block", mBlock.getText().toString()));
                    params.add(newPropertyInfo("User", new SessionManager(getApplicationContext()).getUserId()));
                    new SoapAccessTask(getApplicationContext(), "fncGetReceiptByDateAndUser", params,
                            new SoapAccessTask.CallbackInterface() {
                                @Override
                                public void onSuccess(JSONArray jsonArray) {
                                    OnLoadReceiptByDateAndUser(jsonArray);
                                }

                                @Override
                                public void onFailure(SoapAccessTask.ErrorType error) {
                                    helper.dismissProgressDialog();
                                    if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
                                        helper.showLongToast(R.string.no_network);
                                    } else {
                                        helper.showLongToast(R.string.error_retriving_data);
                                    }
                                }
                            }).execute();
                } else {
                    try {
                        // Offline, DBHelper returns JSON text for the same filters, which is
                        // parsed and handled like the service reply.
                        OnLoadReceiptByDateAndUser(
                                new JSONArray(dbHelper.getReceiptByDateAndUser(mFromDate.getText().toString(), mToDate.getText().toString(), mCustomerCode.getText().toString(), mInvoiceNo.getText().toString(), mBlock.getText().toString(), new SessionManager(getApplicationContext()).getUserId())
                                ));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast works because the menu was registered on a ListView, whose context info is an
        // AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes the current adapter. previewReceiptNumber keeps the receipt
        // number for preview(), which runs later when the menu item is chosen.
        Receipt receipt = adapter.getItem(info.position);
        // Saved in the field because preview() runs later, from onContextItemSelected, after this
        // menu info is gone.
        previewReceiptNumber = receipt.getNumber();
        menu.setHeaderTitle(previewReceiptNumber);
        // The item uses the list view's id and the fixed title that onContextItemSelected checks.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, "Print Preview");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The title is the only check; other items return false so the system can pass them on.
        if (item.getTitle() == "Print Preview") {
            preview();
            return true;
        } else
            return false;
    }


    /**
     * Rebuilds the list from the reply: one Receipt per JSON object, and a running total of
     * PaidAmount that is shown on screen.
     */
    private void onLoadReceipt(JSONArray jsonArray) {
        try {
            // An empty array gives an empty list, a total of 0.00 and a hidden collection section,
            // while the list itself is still shown with its empty view.
            int len = jsonArray.length();
            list = new ArrayList<>();
            double total = 0.00;
            for (int i = 0; i < len; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                Receipt receipt = new Receipt(object.getString("ReceiptNo"));
                // Only the text before the first space is kept, which drops any time part that
                // follows the date.
                receipt.setDate(object.getString("ReceiptDate").split(" ")[0]);
                receipt.setCustomerCode(object.getString("CustomerCode"));
                receipt.setInvoiceNumber(object.getString("InvoiceNo"));
                receipt.setNetTotal(object.getDouble("NetTotal"));
                receipt.setCreditAmount(object.getDouble("CreditAmount"));
                receipt.setPaidAmount(object.getDouble("PaidAmount"));
                receipt.setPaymode(object.getString("Paymode"));

                list.add(receipt);
                // For example, paid amounts 10.5 and 4.25 add to 14.75, shown with two decimals
                // after the total label.
                total += object.getDouble("PaidAmount");
            }
            // String.format uses the device's default locale, so the decimal separator follows it.
            mTotal.setText(getString(R.string.total) + " : " + String.format("%.2f", total));
            // A new adapter is made for each search, which also clears any earlier row selection.
            adapter = new ReceiptAdapter(this, list, R.layout.receipt_summary_list_item);
            mListView.setAdapter(adapter);
            showViews(true, R.id.listview_with_header);
            // The collection section appears only when rows were found; the print-collection
            // button inside it also depends on a setting.
            showViews(list.size() > 0, R.id.collection);
            showViews(settings.isPrintCollectionReportAllowed(), R.id.print_collection);
        } catch (JSONException e) {
            // A missing or mistyped key in any object stops parsing, so neither the total nor the
            // adapter is updated and the stack trace is shown instead.
            helper.showErrorDialog(Log.getStackTraceString(e));
        } finally {
            // Runs on success and on error, so the progress views never stay visible after this
            // method.
            showViews(false, R.id.progressViews);
        }
    }

    private void OnLoadReceiptByDateAndUser(JSONArray jsonArray) {
        // Dismissed before the checks so every exit path, including the empty case, clears the
        // dialog.
        helper.dismissProgressDialog();
        try {
            int length = jsonArray.length();
            // An empty reply prints nothing and only shows a toast.
            if (length == 0) {
                helper.showLongToast(R.string.error_no_report_found);
                return;
            }
            List<HashMap<String, String>> reportList = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                // Each row becomes a string map for the report printer; the service's BlockNo key
                // is stored under Block.
                HashMap<String, String> map = new HashMap<>();
                map.put("Block", object.getString("BlockNo"));
                map.put("UnitNo", object.getString("UnitNo"));
                map.put("Street", object.getString("Street"));
                map.put("Amount", object.getString("Amount"));

                reportList.add(map);
            }
            // All rows are parsed before printing, so a bad row prints nothing at all.
            print(reportList);
        } catch (JSONException e) {
            helper.dismissProgressDialog();
            helper.showLongToast(R.string.error_retriving_outstanding_invoices);
            helper.showErrorDialog(Log.getStackTraceString(e));
        }

    }

    /**
     * Turns the reply into PrintableReceipt objects, each with its customer and product lines, and
     * sends them all to the Bluetooth printer in one call.
     */
    private void onPrintMultipleReceipt(JSONArray jsonArray) {
        helper.dismissProgressDialog();

        try {
            int len = jsonArray.length();
            // No rows means nothing to print; the dialog is already dismissed above.
            if (len == 0) {
                helper.showShortToast(R.string.error_in_generating_invoice);
                return;
            }
            List<Product> products;
            List<PrintableReceipt> receipts = new ArrayList<>();

            for (int i = 0; i < len; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                PrintableReceipt receipt = new PrintableReceipt();
                receipt.setNumber(object.getString("ReceiptNo"));
                receipt.setDate(object.getString("ReceiptDate").split(" ")[0]);
                receipt.setInvoiceNumber(object.getString("InvoiceNo"));
                // Both the receipt date and the invoice date keep only the part before the first
                // space.
                receipt.setInvoiceDate(object.getString("InvoiceDate").split(" ")[0]);
                receipt.setBalanceAmount(object.getDouble("TotalBalance"));
                receipt.setCreditAmount(object.getDouble("CreditAmount"));
                receipt.setTotalAmount(object.getDouble("InvoiceTotal"));
                receipt.setDeliveryCharges(object.getDouble("DeliveryCharges"));
                receipt.setPaidAmount(object.getDouble("PaidAmount"));
                receipt.setPayMode(object.getString("PayMode"));
                receipt.setSalesType(object.getString("SalesType"));
                receipt.setSubTotal(object.getDouble("SubTotal"));
                receipt.setTotalPaidAmount(object.getDouble("TotalPaid"));
                // Commission is optional: any exception while reading it, such as a missing key or
                // non-number, sets it to 0 instead of failing the receipt.
                try {
                    receipt.setCommission(object.getDouble("Commission"));
                } catch (Exception e) {
                    receipt.setCommission(0);
                }

                // The last constructor argument is always an empty string here.
                receipt.setCustomer(new Customer( object.getString("CustomerCode"),
                                object.getString("CustomerName"), object.getString("Block"),
                                object.getString("UnitNo"), ""));

                // Products
                JSONArray array;
                // The service sends Paper as a JSON string that must be parsed again, while the
                // local database gives it as a nested array.
                if (!settings.isDeviceOffline()) {
                    array = new JSONArray(object.getString("Paper"));
                } else {
                    array = object.getJSONArray("Paper");
                }
                // A fresh list for each receipt, so product lines never carry over between
                // receipts.
                products = new ArrayList<>();

                for (int j = 0; j < array.length(); j++) {
                    JSONObject paper = array.getJSONObject(j);

                    Product product;

                    // Online and offline rows use different keys for code, name and return
                    // quantity (PaperCode, ProductName, RetutnQty versus ProductCode, Name,
                    // ReturnQty); the other keys are shared.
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
                // The Printer constructor throws IllegalArgumentException for the configured
                // printer address it rejects, which is reported as a printer setup error.
                Printer printer = new Printer(this, settings.getPrinterMacAddress());
                printer.printReceipt(receipts, false);
            } catch (IllegalArgumentException e) {
                helper.dismissProgressDialog();
                helper.showLongToast(R.string.error_configure_printer);
            }
        } catch (JSONException e) {
            // A parse error in any receipt or product stops the whole print job.
            helper.dismissProgressDialog();
            helper.showShortToast(R.string.error_retriving_data);
            helper.showErrorDialog(Log.getStackTraceString(e));
        }
    }

    /**
     * Fetches the receipt chosen from the context menu, always through the service with no offline
     * branch, and shows it via printPreview.
     */
    public void preview() {
        List<PropertyInfo> params = new ArrayList<>();
        // Sent as a single quoted number, the same form the multi-receipt print builds for a
        // selection of one.
        params.add(newPropertyInfo("ReceiptNo", "'" + previewReceiptNumber + "'"));
        Log.d("params", params + "");

        // No progress dialog is shown for a preview, so failure only shows a toast.
        new SoapAccessTask(this, "fncGetMultipleReceipt", params, new SoapAccessTask.CallbackInterface() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                printPreview(jsonArray);
            }

            @Override
            public void onFailure(SoapAccessTask.ErrorType error) {
                if (error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
                    helper.showShortToast(R.string.no_network);
                } else {
                    helper.showShortToast(R.string.error_retriving_data);
                }

            }

        }).execute();
    }

    /**
     * Parses the reply the same way as onPrintMultipleReceipt, but hands the receipts to the
     * PrintPreview screen instead of the printer.
     */
    private void printPreview(JSONArray jsonArray) {
        try {
            int len = jsonArray.length();
            // An empty reply returns without any message or screen.
            if (len == 0) {

                return;
            }
            // Declared outside the loop because it is stored after the loop; it ends up as the
            // product list of the last receipt parsed.
            List<Product> products = null;
            List<PrintableReceipt> receipts = new ArrayList<>();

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
                receipt.setSubTotal(object.getDouble("SubTotal"));
                receipt.setTotalPaidAmount(object.getDouble("TotalPaid"));
                try {
                    // A missing or invalid commission falls back to 0, as in
                    // onPrintMultipleReceipt.
                    receipt.setCommission(object.getDouble("Commission"));
                } catch (Exception e) {
                    receipt.setCommission(0);
                }

                receipt.setCustomer(new Customer( object.getString("CustomerCode"),
                                object.getString("CustomerName"), object.getString("Block"),
                                object.getString("UnitNo"), ""));

                // Products
                JSONArray array;
                // Same Paper handling as for printing: a string to parse online, a nested array
                // offline.
                if (!settings.isDeviceOffline()) {
                    array = new JSONArray(object.getString("Paper"));
                } else {
                    array = object.getJSONArray("Paper");
                }
                products = new ArrayList<>();

                for (int j = 0; j < array.length(); j++) {
                    JSONObject paper = array.getJSONObject(j);

                    Product product;

                    // Key names for code, name and return quantity differ between the service and
                    // the local database.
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
            // The data is passed through static setters on PrintPreviewPOJO rather than the
            // Intent, so PrintPreview must read them from there.
            PrintPreviewPOJO.setReceipts(receipts);
            PrintPreviewPOJO.setProduct(products);
            Log.d("receipt", receipts + "");
            Intent i = new Intent(ReceiptSummaryActivity.this, PrintPreview.class);
            startActivity(i);
        } catch (JSONException e) {
            // Malformed data: no preview is shown, only the error
            helper.showErrorDialog(Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results fill a field; any other result code goes to the superclass.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SEARCH_CUSTOMER:
                    // The customer search screen returns the code under the CustomerCode extra.
                    mCustomerCode.setText(data.getStringExtra("CustomerCode"));
                    break;
                case SEARCH_BLOCK:
                    // The block search screen returns the block under the BlockNo extra.
                    mBlock.setText(data.getStringExtra("BlockNo"));
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens the picker on the stored start date and writes the chosen date back both to the ints
     * and to the field text.
     */
    private void showFromDatePicker() {
        DatePickerFragment datePicker = createDatePicker(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDate) {
                fromDate = selectedDate;
                // The picker gives a 0-based month, so 1 is added; choosing index 2 stores month
                // 3.
                fromMonth = (selectedMonth + 1);
                fromYear = selectedYear;
                // Written as day/month/year through Util.appendZeroIfNeeded; this text is what the
                // search and report send.
                mFromDate.setText(new StringBuilder().append(Util.appendZeroIfNeeded(fromDate)).append("/").append(Util.appendZeroIfNeeded(fromMonth)).append("/").append(fromYear).toString());
            }
        }, fromYear, fromMonth - 1, fromDate);
        datePicker.show(getSupportFragmentManager(), "Date Picker");
    }

    /**
     * Same as showFromDatePicker, for the end of the range.
     */
    private void showToDatePicker() {
        DatePickerFragment datePicker = createDatePicker(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDate) {
                toDate = selectedDate;
                toMonth = (selectedMonth + 1);
                toYear = selectedYear;
                mToDate.setText(new StringBuilder().append(Util.appendZeroIfNeeded(toDate)).append("/").append(Util.appendZeroIfNeeded(toMonth)).append("/").append(toYear).toString());
            }
        }, toYear, toMonth - 1, toDate);
        datePicker.show(getSupportFragmentManager(), "Date Picker");
    }

    /**
     * Resets both ends of the range to the server date held by BaseActivity and empties the three
     * text filters; the current results list is left as it is.
     */
    private void clearViews() {
        fromDate = toDate = serverDate;
        fromMonth = toMonth = serverMonth;
        fromYear = toYear = serverYear;
        // Uses the same day/month/year layout as the pickers, so both fields read the same way to
        // the search.
        mFromDate.setText(new StringBuilder().append(Util.appendZeroIfNeeded(fromDate)).append("/").append(Util.appendZeroIfNeeded(fromMonth)).append("/").append(fromYear).toString());
        mToDate.setText(new StringBuilder().append(Util.appendZeroIfNeeded(toDate)).append("/").append(Util.appendZeroIfNeeded(toMonth)).append("/").append(toYear).toString());
        mCustomerCode.setText("");
        mInvoiceNo.setText("");
        mBlock.setText("");
    }

    /**
     * The report header takes the dates now on screen and the current user id, with the rows
     * parsed in OnLoadReceiptByDateAndUser.
     */
    private void print(List<HashMap<String, String>> reportList) {
        try {
            Printer printer = new Printer(this, settings.getPrinterMacAddress());
            printer.printReport(mFromDate.getText().toString(), mToDate.getText().toString(), new SessionManager(getApplicationContext()).getUserId(), reportList);
        } catch (IllegalArgumentException e) {
            // The progress dialog was already dismissed before this call, so only the toast is
            // shown.
            helper.showLongToast(R.string.error_configure_printer);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the database helper opened in onCreate, after the superclass has finished its
        // teardown.
        dbHelper.closeDB();
    }
}
