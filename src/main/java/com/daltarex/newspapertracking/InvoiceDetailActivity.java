/*
 * Shows one invoice, passed in by the launching screen as a Parcelable extra under the key
 * "Invoice", as a read-only form. The invoice number is appended to the screen title. Empty text
 * fields show "-", and money values are formatted to two decimals. The commission line is computed
 * from the subtotal and a percentage rather than read as a stored amount.
 */
package com.daltarex.newspapertracking;

import android.os.Bundle;
import android.widget.TextView;

import com.daltarex.newspapertracking.model.Invoice;

public class InvoiceDetailActivity extends BaseActivity {

    /**
     * These view references are filled and used only inside onCreate, and each is written exactly
     * once from the invoice.
     */
    private TextView mDate, mCustomerCode, mCustomerName, mBlock, mUnitNo, mContactNo, mAddress1,
            mAddress2, mSubTotal, mCommission, mNetTotal, mPaidAmount, mCreditAmount, mBalanceAmount, mSalesType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(savedInstanceState, R.layout.activity_invoice_detail, true);
        setTitle(R.string.invoice_detail);
        // Precondition: the caller must put an Invoice under exactly this key, because every line
        // below dereferences it.
        Invoice invoice = getIntent().getParcelableExtra("Invoice");
        TextView title = (TextView) findViewById(R.id.title);
        // append keeps the layout's existing title text and adds " - " plus the invoice number
        // after it.
        title.append(" - " + invoice.getNumber());
        mDate = (TextView) findViewById(R.id.date);
        mCustomerCode = (TextView) findViewById(R.id.customerCode);
        mCustomerName = (TextView) findViewById(R.id.customerName);
        mBlock = (TextView) findViewById(R.id.block);
        mUnitNo = (TextView) findViewById(R.id.unitNo);
        mContactNo = (TextView) findViewById(R.id.contactNo);
        mAddress1 = (TextView) findViewById(R.id.address1);
        mAddress2 = (TextView) findViewById(R.id.address2);
        mSubTotal = (TextView) findViewById(R.id.subTotal);
        mCommission = (TextView) findViewById(R.id.commission);
        mNetTotal = (TextView) findViewById(R.id.netTotal);
        mPaidAmount = (TextView) findViewById(R.id.paidAmount);
        mCreditAmount = (TextView) findViewById(R.id.creditAmount);
        mBalanceAmount = (TextView) findViewById(R.id.balanceAmount);
        mSalesType = (TextView) findViewById(R.id.salesType);
        mDate.setText(invoice.getDate());
        mCustomerCode.setText(invoice.getCustomerCode());
        // Blank values are replaced by "-" so the row still shows a placeholder. equals is called
        // on the getter's result, so these fields are expected to be non-null, possibly empty,
        // strings.
        mCustomerName.setText(invoice.getCustomerName().equals("") ? "-" : invoice.getCustomerName());
        mBlock.setText(invoice.getBlock().equals("") ? "-" : invoice.getBlock());
        mUnitNo.setText(invoice.getUnitNo().equals("") ? "-" : invoice.getUnitNo());
        mContactNo.setText(invoice.getContactNo().equals("") ? "-" : invoice.getContactNo());
        mAddress1.setText(invoice.getAddress1().equals("") ? "-" : invoice.getAddress1());
        mAddress2.setText(invoice.getAddress2().equals("") ? "-" : invoice.getAddress2());
        // "%.2f" uses the device's default locale, so the decimal separator can differ between
        // devices. For example, 12.5 is shown as "12.50".
        mSubTotal.setText(String.format("%.2f", invoice.getSubTotal()));
        // Commission is treated as a percentage of the subtotal. A subtotal of 200.00 and a
        // commission of 5 give 200 * 5 / 100 = "10.00". The net total on the next line is shown as
        // stored and is not recomputed from these two values.
        mCommission.setText(String.format("%.2f", (invoice.getSubTotal() * invoice.getCommission()) / 100.0));
        mNetTotal.setText(String.format("%.2f", invoice.getNetTotal()));
        mPaidAmount.setText(String.format("%.2f", invoice.getPaidAmount()));
        mCreditAmount.setText(String.format("%.2f", invoice.getCreditAmount()));
        mBalanceAmount.setText(String.format("%.2f", invoice.getBalanceAmount()));
        mSalesType.setText(invoice.getSalesType());

    }
}
