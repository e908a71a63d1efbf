/*
 * Fills a list of customer rows with code, name, block and unit number, reusing recycled rows
 * through a ViewHolder cached in each row's tag.
 */
package com.daltarex.newspapertracking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.Customer;

import java.util.List;

public class CustomerAdapter extends BaseAdapter {

	private List<Customer> mData;
    private LayoutInflater mInflater;
    private int mResource;
	
	public CustomerAdapter(Context context, List<Customer> customers, int resource) {
		this.mData = customers;
		this.mResource = resource;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Customer getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates and looks up the four TextViews only when there is no recycled row to reuse;
	 * otherwise it takes the cached holder. In both cases it rebinds all four fields.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Customer customer = mData.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = mInflater.inflate(mResource, parent, false);
			
			holder.customerCode = (TextView) convertView.findViewById(R.id.customerCode);
			holder.customerName = (TextView) convertView.findViewById(R.id.customerName);
			holder.block = (TextView) convertView.findViewById(R.id.block);
			holder.unitNo = (TextView) convertView.findViewById(R.id.unitNo);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.customerCode.setText(customer.getCode());
		holder.customerName.setText(customer.getName());
		holder.block.setText(customer.getBlock());
		holder.unitNo.setText(customer.getUnitNo());
		
		return convertView;
	}
	
	/**
	 * Holds the looked-up views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView customerCode;
		TextView customerName;
		TextView block;
		TextView unitNo;
	}

}
