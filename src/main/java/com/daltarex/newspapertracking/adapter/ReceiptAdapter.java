/*
 * Lists receipts with number, date, invoice number, net total and paid amount, and lets rows be
 * toggled as selected. The selection is stored on each Receipt, so it survives view recycling and
 * is shown through the row background. getSelectedItems and getSelectedItemCount find the
 * selection by scanning the whole list on each call.
 */
package com.daltarex.newspapertracking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.Invoice;
import com.daltarex.newspapertracking.model.Receipt;

import java.util.ArrayList;
import java.util.List;

public class ReceiptAdapter extends BaseAdapter {
	private List<Receipt> mData;
	private int mResource;
	private LayoutInflater mInflater;

	public ReceiptAdapter(Context context, List<Receipt> data, int resource) {
		mData = data;
		mResource = resource;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Receipt getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Receipt receipt = mData.get(position);
		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(mResource, parent, false);

			holder.receiptNo = (TextView) convertView.findViewById(R.id.receiptNo);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.invoiceNo = (TextView) convertView.findViewById(R.id.invoiceNo);
			holder.netTotal = (TextView) convertView.findViewById(R.id.netTotal);
			holder.paidAmount = (TextView) convertView.findViewById(R.id.paidAmount);

			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.receiptNo.setText(receipt.getNumber());
		holder.date.setText(receipt.getDate());
		holder.invoiceNo.setText(receipt.getInvoiceNumber());
		// Amounts are shown with two decimals in the default locale, e.g. 12.5 becomes "12.50".
		holder.netTotal.setText(String.format("%.2f", receipt.getNetTotal()));
		holder.paidAmount.setText(String.format("%.2f", receipt.getPaidAmount()));
		
		// Both branches set a background so a recycled row does not keep the previous item's
		// highlight.
		if(receipt.isSelected()) {
			convertView.setBackgroundResource(R.drawable.list_item_selected_bg);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_bg);
		}

		return convertView;
	}

	/**
	 * List.remove(Object) drops only the first element equal to item, then the list is redrawn.
	 */
	public void remove(Invoice item) {
		mData.remove(item);
		notifyDataSetChanged();
	}
	
	/**
	 * Flips the item's selection and redraws so the new background shows; position must be inside
	 * the list.
	 */
	public void setSelected(int position) {
		mData.get(position).toggle();
		notifyDataSetChanged();
	}
	
	/**
	 * Builds the full selected list just to count it, so each call is linear in the list size.
	 */
	public int getSelectedItemCount() {
		return getSelectedItems().size();
	}

	public List<Receipt> getSelectedItems() {
		List<Receipt> receipts = new ArrayList<Receipt>();
		for (Receipt receipt : mData) {
			if(receipt.isSelected()) {
				receipts.add(receipt);
			}
		}
		return receipts;
	}

	class ViewHolder {
		TextView receiptNo;
		TextView date;
		TextView invoiceNo;
		TextView netTotal;
		TextView paidAmount;
	}
}
