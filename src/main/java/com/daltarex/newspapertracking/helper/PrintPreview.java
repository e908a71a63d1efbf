/*
 * Shows a read-only preview of a printed invoice. Company details come from saved settings, header
 * fields and totals come from the receipts held by PrintPreviewPOJO, and the list draws one row
 * per product. onCreate fills the header views, then hands both lists to an inner adapter that
 * binds each product row. A receipt whose sales type is set and is not RSSA hides the issue, add
 * and return columns, both in the header and in the rows. A null sales type keeps those columns.
 * Pressing back simply finishes the activity.
 */
package com.daltarex.newspapertracking.helper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltarex.newspapertracking.BaseActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.PrintPreviewPOJO;
import com.daltarex.newspapertracking.model.PrintableReceipt;
import com.daltarex.newspapertracking.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrintPreview extends BaseActivity {

	TextView companyname, address1, address2, country, phone, invoiceno,
			invoicedate, custcode, block, receiptno, subtotal, net_total,
			receiptdate, paid_total, custname, commission, credit_amount,
			balance_amount;
	TextView issue_txt, add_txt, ret_txt, service_charge;
	ListView lv;
	/**
	 * Both lists are replaced in onCreate by the ones PrintPreviewPOJO holds. The empty lists
	 * assigned here only exist until then.
	 */
	List<Product> product = new ArrayList<Product>();
	List<PrintableReceipt> receipts = new ArrayList<PrintableReceipt>();
	private SettingsManager settings;
	LinearLayout service_layout, commission_layout, credit_layout,
			balance_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(savedInstanceState, R.layout.printpreview, true);
		setTitle(R.string.invoice_print_preview);

		// The static holder is read once at creation, so whatever it contains at that moment is
		// what the preview shows.
		receipts = PrintPreviewPOJO.getReceipts();
		product = PrintPreviewPOJO.getProduct();
		lv = (ListView) findViewById(R.id.preview_list);
		companyname = (TextView) findViewById(R.id.companyname);
		address1 = (TextView) findViewById(R.id.address1);
		address2 = (TextView) findViewById(R.id.address2);
		country = (TextView) findViewById(R.id.country);
		phone = (TextView) findViewById(R.id.phone);
		issue_txt = (TextView) findViewById(R.id.issue_txt);
		add_txt = (TextView) findViewById(R.id.add_txt);
		ret_txt = (TextView) findViewById(R.id.ret_txt);

		service_layout = (LinearLayout) findViewById(R.id.service_layout);
		commission_layout = (LinearLayout) findViewById(R.id.commission_layout);
		credit_layout = (LinearLayout) findViewById(R.id.credit_layout);
		balance_layout = (LinearLayout) findViewById(R.id.balance_layout);
		service_charge = (TextView) findViewById(R.id.service_charge);
		commission = (TextView) findViewById(R.id.commson);
		credit_amount = (TextView) findViewById(R.id.credit_amount);
		balance_amount = (TextView) findViewById(R.id.balance_amount);

		settings = new SettingsManager(this);
		// Each company header value is looked up by a fixed key in the map that SettingsManager
		// returns.
		HashMap<String, String> details = settings.getCompanyDetails();
		companyname
				.setText(details.get("company_name"));
		address1.setText(details.get("address1"));
		address2.setText(details.get("address2"));
		country.setText(details.get("country"));
		phone.setText(details.get("phone"));

		invoiceno = (TextView) findViewById(R.id.invoiceno);
		invoicedate = (TextView) findViewById(R.id.invoicedate);
		custcode = (TextView) findViewById(R.id.custcode);
		custname = (TextView) findViewById(R.id.custname);
		block = (TextView) findViewById(R.id.block);
		receiptno = (TextView) findViewById(R.id.receiptno);
		subtotal = (TextView) findViewById(R.id.subtotal);
		receiptdate = (TextView) findViewById(R.id.receiptdate);
		net_total = (TextView) findViewById(R.id.net_total);
		paid_total = (TextView) findViewById(R.id.paid_total);

		// Every receipt writes into the same header views, so after the loop they show the last
		// receipt's values. With two receipts, for example, the second one's invoice number is the
		// one displayed. An empty list leaves the header as the layout defines it.
		for (int i = 0; i < receipts.size(); i++) {
			PrintableReceipt receipt = receipts.get(i);
			invoiceno.setText(receipt.getInvoiceNumber());
			invoicedate.setText(receipt.getInvoiceDate());
			// Block and unit number are joined with a comma and no space. For example, block 12
			// and unit 05 give 12,05.
			block.setText(receipt.getCustomer().getBlock() + "," +
					receipt.getCustomer().getUnitNo());
			custcode.setText(receipt.getCustomer().getCode());
			subtotal.setText(receipt.getSubTotal() + "");
			custname.setText(receipt.getCustomer().getName());
			receiptdate.setText(receipt.getDate());
			receiptno.setText(receipt.getNumber());
			// Each optional amount row is made visible only for a positive value. A zero or
			// negative amount leaves that row's visibility unchanged.
			if (receipt.getDeliveryCharges() > 0) {
				service_layout.setVisibility(View.VISIBLE);
				service_charge.setText(receipt.getDeliveryCharges()
						+ "");
			}
			if (receipt.getCommission() > 0) {
				commission_layout.setVisibility(View.VISIBLE);
				commission.setText(receipt.getCommission() + "");
			}
			if (receipt.getCreditAmount() > 0) {
				credit_layout.setVisibility(View.VISIBLE);
				credit_amount.setText(receipt.getCreditAmount()
						+ "");
			}
			if (receipt.getBalanceAmount() > 0) {
				balance_layout.setVisibility(View.VISIBLE);
				balance_amount.setText(receipt.getBalanceAmount()
						+ "");
			}
			paid_total.setText(receipt.getPaidAmount() + "");
			net_total.setText(receipt.getTotalAmount() + "");

			// Only a non-null sales type other than RSSA hides the quantity column headers. The
			// adapter applies the same test when choosing each row's layout.
			if (receipt.getSalesType() != null && !receipt.getSalesType().equals("RSSA")) {
				issue_txt.setVisibility(View.GONE);
				add_txt.setVisibility(View.GONE);
				ret_txt.setVisibility(View.GONE);
			}

		}

		PrintPreviewAdapter ppa = new PrintPreviewAdapter(this,
				R.layout.printpreview_listitem, product, receipts);
		lv.setAdapter(ppa);

	}

	/**
	 * The rows come from the product list only. Receipts are consulted just for their sales type
	 * when each row is bound.
	 */
	public class PrintPreviewAdapter extends BaseAdapter {
		Context activity;
		List<Product> product;
		List<PrintableReceipt> receipts;
		List<String> invoiceheader;
		private LayoutInflater mInflater;
		private int mResource;

		public PrintPreviewAdapter(Context activity, int resource,
				List<Product> product, List<PrintableReceipt> receipts) {
			this.product = product;
			this.receipts = receipts;
			mResource = resource;
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return product.size();
		}

		@Override
		public Product getItem(int position) {
			return product.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the item id.
			return position;
		}

		class ViewHolder {
			TextView item,issue,add,ret,copies, price, cost;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Product pdt = product.get(position);
			ViewHolder holder;
			PrintableReceipt screenReceipt;
			// Bind the product row; issue/add/return columns are hidden for non-RSSA sales
			for (int i = 0; i < receipts.size(); i++) {
				// Every receipt rebinds the same row view, so the last receipt's sales type
				// decides which columns the row ends up showing. The view is inflated on the first
				// pass when nothing is recycled, and later passes reuse it through its tag.
				screenReceipt = receipts.get(i);
				if (screenReceipt.getSalesType() != null && !screenReceipt.getSalesType().equals("RSSA")) {
					// Inflate once, look up the seven TextViews and store the holder as the tag,
					// so a recycled row skips the lookups.
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = mInflater.inflate(mResource, parent,
								false);
						holder.item = (TextView) convertView
								.findViewById(R.id.item);
						holder.issue = (TextView) convertView
								.findViewById(R.id.issue);
						holder.add = (TextView) convertView
								.findViewById(R.id.addqty);
						holder.ret = (TextView) convertView
								.findViewById(R.id.ret);
						holder.copies = (TextView) convertView
								.findViewById(R.id.copies);
						holder.price = (TextView) convertView
								.findViewById(R.id.price);
						holder.cost = (TextView) convertView
								.findViewById(R.id.cost);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					// Non-RSSA rows show only code, copies, price and total cost.
					holder.issue.setVisibility(View.GONE);
					holder.add.setVisibility(View.GONE);
					holder.ret.setVisibility(View.GONE);
					
					holder.item.setText(pdt.getCode());
					holder.copies.setText(pdt.getQuantity() + "");
					holder.price.setText(pdt.getPrice() + "");
					holder.cost.setText(pdt.getTotalPrice() + "");
				}

				else {
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = mInflater.inflate(mResource, parent,
								false);
						holder.item = (TextView) convertView
								.findViewById(R.id.item);
						holder.issue = (TextView) convertView
								.findViewById(R.id.issue);
						holder.add = (TextView) convertView
								.findViewById(R.id.addqty);
						holder.ret = (TextView) convertView
								.findViewById(R.id.ret);
						holder.copies = (TextView) convertView
								.findViewById(R.id.copies);
						holder.price = (TextView) convertView
								.findViewById(R.id.price);
						holder.cost = (TextView) convertView
								.findViewById(R.id.cost);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					// RSSA rows and rows with no sales type also fill the issued, added and
					// returned quantities.
					holder.item.setText(pdt.getCode());
					holder.issue.setText(pdt.getIssuedQuantity() + "");
					holder.add.setText(pdt.getAddQuantity() + "");
					holder.ret.setText(pdt.getReturnQuantity() + "");
					holder.copies.setText(pdt.getQuantity() + "");
					holder.price.setText(pdt.getPrice() + "");
					holder.cost.setText(pdt.getTotalPrice() + "");
				}
			}

			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the preview by finishing this activity directly.
		finish();
	}

}
