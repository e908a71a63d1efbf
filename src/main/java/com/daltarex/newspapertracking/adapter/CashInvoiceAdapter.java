/*
 * Shows invoice rows with date, net total, paid, credit and balance amounts, and on the cash
 * collection screen lets the user tick invoices for payment. Ticking an invoice (or selectAll)
 * writes straight into the shared Invoice objects: it is marked selected, paid in full with its
 * balance, given zero credit and the payment mode currently chosen in the activity's spinner.
 * Unticking zeroes those amounts. Each tick also updates the activity's select-all box,
 * right_button and returnAmount field. selectedPosition marks one highlighted row, and the
 * clearList flag asks for a one-time reset after the next tick.
 */
package com.daltarex.newspapertracking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltarex.newspapertracking.CashCollectionActivity;
import com.daltarex.newspapertracking.CustomerInfoActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.Invoice;

import java.util.ArrayList;
import java.util.List;

public class CashInvoiceAdapter extends BaseAdapter {

	private Context mContext;
	private List<Invoice> mData;
	private LayoutInflater mInflater;
	private int mResource;
	/**
	 * Index of the highlighted row, or -1 for none; getView compares each position against it.
	 */
	private int selectedPosition = -1;
	/**
	 * One-shot flag set through setClearList; the next checkbox click runs clearList(), which sets
	 * it back to false.
	 */
	private boolean clearList = false;
	/**
	 * Fixed in the constructor; only when true are the checkboxes shown and wired up.
	 */
	private boolean isCashCollection = false;

	public CashInvoiceAdapter(Context context, List<Invoice> invoices,
			int resource) {
		this.mData = invoices;
		this.mContext = context;
		this.mResource = resource;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The click listener casts mContext to CashCollectionActivity, so it is only attached in
		// that case. clearList() and selectAll(true) cast it as well, so they need the same kind
		// of context.
		if (mContext instanceof CashCollectionActivity) {
			isCashCollection = true;
		}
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Invoice invoice = mData.get(position);
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(mResource, parent, false);

			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.netTotal = (TextView) convertView.findViewById(R.id.netTotal);
			holder.paidAmount = (TextView) convertView.findViewById(R.id.paidAmount);
			holder.creditAmount = (TextView) convertView.findViewById(R.id.creditAmount);
			holder.balanceAmount = (TextView) convertView.findViewById(R.id.balanceAmount);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

			convertView.setTag(holder);

			convertView.setId(position);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Outside cash collection the checkbox keeps whatever visibility the layout gives it and
		// gets no listener.
		if (isCashCollection) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(invoice.isSelected());
			holder.checkBox.setId(position); // so that we get the position
												// which checkbox is tapped
			// add a onClickListener
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					// The invoice is found from the id stored on the checkbox at bind time, not
					// from the captured position.
					Invoice invoice = mData.get(v.getId());
					if (checkBox.isChecked()) {
						invoice.setSelected(true);
						// Ticking pays the full balance, e.g. a balance of 12.50 gives paid 12.50
						// and credit 0, and takes the payment type from the paymentMode spinner's
						// current item.
						invoice.setCreditAmount(0);
						invoice.setPaidAmount(invoice.getBalanceAmount());
						invoice.setPaymentType(((Spinner) ((CashCollectionActivity) mContext).findViewById(R.id.paymentMode)).getSelectedItem().toString());
					} else {
						invoice.setSelected(false);
						
						// If the unticked row was the highlighted one, the highlight is removed
						// and the amount and credit fields are emptied.
						if (selectedPosition == v.getId()) {
							selectedPosition = -1;
							((EditText) ((CashCollectionActivity) mContext).findViewById(R.id.amount)).setText("");
							((EditText) ((CashCollectionActivity) mContext).findViewById(R.id.credit)).setText("");
						}
						invoice.setPaidAmount(0);
						invoice.setCreditAmount(0);
						invoice.setPaymentType(null);
					}

					notifyDataSetChanged();
					
					CheckBox selectAll = (CheckBox) ((CashCollectionActivity) mContext).findViewById(R.id.checkBox);
					// Keeps the select-all box in step: it is checked only when every invoice is
					// selected.
					selectAll.setChecked(isAllSelected());
					ImageView save = (ImageView) ((CashCollectionActivity) mContext).findViewById(R.id.right_button);
					// right_button is hidden first and shown again only if some selected invoice
					// has a nonzero paid or credit amount.
					save.setVisibility(View.GONE);
					
					if (getSelectedItems().size() > 0) {
						for (Invoice selectedInvoice : getSelectedItems()) {
							if (selectedInvoice.getPaidAmount() != 0 || selectedInvoice.getCreditAmount() != 0) {
								save.setVisibility(View.VISIBLE);
								break;
							}
						}
					} else {
						((TextView) ((CashCollectionActivity) mContext).findViewById(R.id.returnAmount)).setText("0.00");	
					}
					
					// A pending reset runs after the click has been fully handled.
					if (clearList) {
						clearList();
					}
				}
			});
		}

		holder.date.setText(invoice.getDate());
		holder.netTotal.setText(String.format("%.2f", invoice.getNetTotal()));
		holder.paidAmount.setText(String.format("%.2f", invoice.getPaidAmount()));
		holder.creditAmount.setText(String.format("%.2f", invoice.getCreditAmount()));
		// The customer info screen shows the stored balance, and every other screen shows
		// getNewBalanceAmount().
		if (mContext instanceof CustomerInfoActivity) {
			holder.balanceAmount.setText(String.format("%.2f", invoice.getBalanceAmount()));	
		} else {
			holder.balanceAmount.setText(String.format("%.2f", invoice.getNewBalanceAmount()));
		}

		// The background is set on every bind because recycled rows may still carry the highlight
		// from another position.
		if (position == selectedPosition) {
			convertView.setBackgroundResource(R.drawable.list_item_selected_bg);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_bg);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView date;
		TextView netTotal;
		TextView paidAmount;
		TextView creditAmount;
		TextView balanceAmount;
		CheckBox checkBox;
	}
	
	/**
	 * Puts every invoice back to its default state: selected ones are paid in full in the current
	 * payment mode with zero credit, and unselected ones are zeroed with no payment type. It then
	 * resets returnAmount and consumes the flag.
	 */
	protected void clearList() {
		for (Invoice invoice : mData) {
			if (invoice.isSelected()) {
				invoice.setCreditAmount(0);
				invoice.setPaidAmount(invoice.getBalanceAmount());
				invoice.setPaymentType(((Spinner) ((CashCollectionActivity) mContext).findViewById(R.id.paymentMode)).getSelectedItem().toString());
			} else {
				invoice.setCreditAmount(0);
				invoice.setPaidAmount(0);
				invoice.setPaymentType(null);
			}
		}
		((TextView) ((CashCollectionActivity) mContext).findViewById(R.id.returnAmount)).setText("0.00");
		clearList = false;
	}
	
	/**
	 * Removes by equality from the list shared with the caller, then redraws.
	 */
	public void remove(Invoice item) {
		mData.remove(item);
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Passing -1 clears the highlight, and the list is redrawn either way.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
	
	/**
	 * Selecting fills each invoice the same way a tick does, and deselecting zeroes paid and
	 * credit.
	 */
	public void selectAll(boolean selected) {
		for (Invoice invoice : mData) {
			// This reset sits inside the loop, so an empty list leaves selectedPosition unchanged.
			selectedPosition = -1;
			if (selected) {
				invoice.setSelected(true);
				invoice.setCreditAmount(0);
				invoice.setPaidAmount(invoice.getBalanceAmount());
				invoice.setPaymentType(((Spinner) ((CashCollectionActivity) mContext).findViewById(R.id.paymentMode)).getSelectedItem().toString());
			} else {
				invoice.setSelected(false);				
				invoice.setPaidAmount(0);
				invoice.setCreditAmount(0);
			}
		}
		notifyDataSetChanged();
		if (isCashCollection) {
			((TextView) ((CashCollectionActivity) mContext).findViewById(R.id.returnAmount)).setText("0.00");
		}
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
	 * Builds a new list on each call, in list order, holding the same Invoice objects.
	 */
	public List<Invoice> getSelectedItems() {
		List<Invoice> selectedItems = new ArrayList<Invoice>();
		for (Invoice invoice : mData) {
			if (invoice.isSelected()) {
				selectedItems.add(invoice);
			}
		}
		return selectedItems;
	}
	
	public boolean isClearList() {
		return clearList;
	}

	public void setClearList(boolean clearList) {
		this.clearList = clearList;
	}

}
