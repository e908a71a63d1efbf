/*
 * Binds product groups to rows that show a code, a name, a quantity and six further counts. A row
 * is inflated once, and its TextViews are cached in a ViewHolder tag. A recycled row is only
 * refilled with the item at its new position, and the same nine fields are set on every bind.
 */
package com.daltarex.newspapertracking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.ProductGroup;
import com.daltarex.newspapertracking.util.Util;

import java.util.List;

public class ProductGroupAdapter extends BaseAdapter {
	private List<ProductGroup> mData;
	private int mResource;
	private LayoutInflater mInflater;

	public ProductGroupAdapter(Context context, List<ProductGroup> data, int resource) {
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
	public ProductGroup getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProductGroup productGroup = mData.get(position);
		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(mResource, parent, false);

			holder.code = (TextView) convertView.findViewById(R.id.code);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.quantity = (TextView) convertView.findViewById(R.id.quantity);
			
			holder.vendor = (TextView) convertView.findViewById(R.id.vendor);
			holder.subscriber = (TextView) convertView.findViewById(R.id.subscriber);
			holder.firstsmpcps = (TextView) convertView.findViewById(R.id.firstsmpcps);
			holder.managementads = (TextView) convertView.findViewById(R.id.managementads);
			holder.promoads = (TextView) convertView.findViewById(R.id.promoads);
			holder.directoutlet = (TextView) convertView.findViewById(R.id.directoutlet);
			// Util.showViews runs on the six count views only when a row is first inflated, so a
			// recycled row keeps the state it set and it is not applied again per bind.
			Util.showViews(true,
					convertView.findViewById(R.id.vendor),
					convertView.findViewById(R.id.subscriber),
					convertView.findViewById(R.id.firstsmpcps),
					convertView.findViewById(R.id.managementads),
					convertView.findViewById(R.id.promoads),
					convertView.findViewById(R.id.directoutlet));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.code.setText(productGroup.getCode());
		holder.name.setText(productGroup.getName());
		// Numbers go through String.valueOf because setText with an int is taken as a string
		// resource id, which would fail or show unrelated text.
		holder.quantity.setText(String.valueOf(productGroup.getQuantity()));
		holder.vendor.setText(String.valueOf(productGroup.getVendor()));
		holder.subscriber.setText(String.valueOf(productGroup.getSubscriber()));
		holder.firstsmpcps.setText(String.valueOf(productGroup.getFirstsmpcps()));
		holder.managementads.setText(String.valueOf(productGroup.getManagementads()));
		holder.promoads.setText(String.valueOf(productGroup.getPromoads()));
		holder.directoutlet.setText(String.valueOf(productGroup.getDirectoutlet()));

		return convertView;
	}

	class ViewHolder {
		TextView code;
		TextView name;
		TextView quantity;
		
		TextView vendor;
		TextView subscriber;
		TextView firstsmpcps;
		TextView managementads;
		TextView promoads;
		TextView directoutlet;
	}
}
