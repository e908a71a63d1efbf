/*
 * Binds Product rows to invoice line views, with a ViewHolder cached in each row's tag. The
 * constructor decides once, from the type of the context, whether the added and returned quantity
 * columns are visible. getView only sets text. Visibility is applied when a row is inflated, which
 * holds because the flag never changes after construction.
 */
package com.daltarex.newspapertracking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.PaperReturnActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.Product;
import com.daltarex.newspapertracking.util.Util;

import java.util.List;

/**
 * Invoice lines by code, name, quantity and price. When the host is PaperReturnActivity the added
 * and returned quantities are shown too, between quantity and price, as that screen's header
 * columns are.
 */
public class ProductAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, so its changes show after notifyDataSetChanged.
	 */
	private List<Product> mData;
	private int mResource;
	private LayoutInflater mInflater;
	/**
	 * Fixed at construction and used only when a row is first inflated.
	 */
	private boolean isPaperReturn = false;

	public ProductAdapter(Context context, List<Product> data, int resource) {
		mData = data;
		mResource = resource;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// An instanceof check, so a subclass of PaperReturnActivity also gets the extra columns.
		if (context instanceof PaperReturnActivity) {
			isPaperReturn = true;
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Product getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Product product = mData.get(position);
		final ViewHolder holder;

		// Inflated without attaching, with lookups done once; a recycled row brings its holder and
		// column visibility with it.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(mResource, parent, false);

			holder.code = (TextView) convertView.findViewById(R.id.itemCode);
			holder.name = (TextView) convertView.findViewById(R.id.itemName);
			holder.quantity = (TextView) convertView.findViewById(R.id.itemQuantity);
			holder.addQuantity = (TextView) convertView.findViewById(R.id.itemAddQuantity);
			holder.returnQuantity = (TextView) convertView.findViewById(R.id.itemReturnQuantity);
			holder.price = (TextView) convertView.findViewById(R.id.itemPrice);
			// Applied only here. A recycled row already has the right visibility because
			// isPaperReturn is the same for every row.
			Util.showViews(isPaperReturn, holder.addQuantity, holder.returnQuantity);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.code.setText(product.getCode());
		holder.name.setText(product.getName());
		// Numbers are turned into strings first, since setText(int) takes a string resource id.
		holder.quantity.setText(String.valueOf(product.getQuantity()));
		// Set on every row even when hidden, so the same binding works for both layouts.
		holder.addQuantity.setText(String.valueOf(product.getAddQuantity()));
		holder.returnQuantity.setText(String.valueOf(product.getReturnQuantity()));
		// Two decimals in the default locale, e.g. 12.5 becomes "12.50".
		holder.price.setText(String.format("%.2f", product.getPrice()));

		return convertView;
	}

	class ViewHolder {
		TextView code;
		TextView name;
		TextView quantity;
		TextView addQuantity;
		TextView returnQuantity;
		TextView price;
	}
}
