/*
 * Lists invoices with date, block, unit, net total, balance and, in landscape only, address, along
 * with a checkbox that allows a single selection. Ticking one clears every invoice through
 * selectAll(false), then marks the tapped one and records its position. The selection lives on the
 * Invoice objects, and getView colours rows from it. Each click tells InvoiceSummaryActivity
 * whether right_button should show.
 */
package com.daltarex.newspapertracking.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daltarex.newspapertracking.InvoiceSummaryActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.Invoice;

import java.util.List;

public class InvoiceAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<Invoice> mData;
	private LayoutInflater mInflater;
	private int mResource;
	/**
	 * Position of the ticked invoice, or -1 when none is ticked; it is set by clicks and by
	 * setSelectedPosition.
	 */
	private int selectedPosition = -1;

	public InvoiceAdapter(Context context, List<Invoice> invoices,
			int resource) {
		this.mContext = context;
		this.mData = invoices;
		this.mResource = resource;
		this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public Invoice getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Invoice invoice = mData.get(position);

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(mResource, parent, false);

			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.block = (TextView) convertView.findViewById(R.id.block);
			holder.unitNo = (TextView) convertView.findViewById(R.id.unitNo);
			holder.netTotal = (TextView) convertView.findViewById(R.id.netTotal);
			holder.balance = (TextView) convertView.findViewById(R.id.balance);
			holder.address1 = (TextView) convertView.findViewById(R.id.address1);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			
			convertView.setTag(holder);

			convertView.setId(position);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.checkBox.setChecked(invoice.isSelected());
		holder.checkBox.setId(position); // so that we get the position which checkbox is tapped
		// add a onClickListener
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {   
				CheckBox checkBox = (CheckBox) v;
				// The row's invoice comes from the id set on the checkbox when it was bound.
				Invoice invoice = mData.get(v.getId());
				if (checkBox.isChecked()) {
					// Clearing first keeps at most one invoice selected. The parent's background
					// is also set directly so the tapped row changes at once.
					selectAll(false);
					invoice.setSelected(true);
					selectedPosition = v.getId();
					((View) checkBox.getParent()).setBackgroundResource(R.drawable.list_item_selected_bg);
				} else {
					invoice.setSelected(false);
					selectedPosition = -1;
					((View) checkBox.getParent()).setBackgroundResource(R.drawable.list_item_bg);
				}
				((InvoiceSummaryActivity) mContext).showViews(checkBox.isChecked(), R.id.right_button);
			}
		});

		holder.date.setText(invoice.getDate());
		// Empty block, unit and address values are shown as "-". These getters must not return
		// null, since equals is called on the result.
		holder.block.setText(invoice.getBlock().equals("") ? "-" : invoice.getBlock());
		holder.unitNo.setText(invoice.getUnitNo().equals("") ? "-" : invoice.getUnitNo());
		holder.netTotal.setText(String.format("%.2f", invoice.getNetTotal()));
		holder.balance.setText(String.format("%.2f", invoice.getBalanceAmount()));
		holder.address1.setText(invoice.getAddress1().equals("") ? "-" : invoice.getAddress1());
		// The address column is shown only in landscape orientation.
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			holder.address1.setVisibility(View.VISIBLE);
		} else {
			holder.address1.setVisibility(View.GONE);
		}
		
		// The highlight follows the invoice's own selected flag, not selectedPosition.
		if (invoice.isSelected()) {
			convertView.setBackgroundResource(R.drawable.list_item_selected_bg);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_bg);
		}

		return convertView;
	}
	
	static class ViewHolder {
		TextView date;
		TextView block;
		TextView unitNo;
		TextView netTotal;
		TextView balance;
		TextView address1;
		CheckBox checkBox;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list afterwards.
	 */
	public void remove(Invoice item) {
		mData.remove(item);
	}

	/**
	 * Returns true for an empty list.
	 */
	public boolean isAllSelected() {
		for (Invoice invoice : mData) {
			if (!invoice.isSelected()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the flag on every invoice, then redraws. It leaves selectedPosition unchanged.
	 */
	public void selectAll(boolean selected) {
		for (Invoice invoice : mData) {
			invoice.setSelected(selected);
		}
		notifyDataSetChanged();
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Passing -1 means no selection, and the list is redrawn.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
	
}
