/*
 * Binds PaperSetting rows to list item views. Each inflated row keeps a ViewHolder in its tag, so
 * later calls skip the findViewById lookups. getView reads the setting at the position and fills
 * five text fields, two of which it formats: the charge and the copy counts.
 */
package com.daltarex.newspapertracking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.PaperSetting;

import java.util.List;

/**
 * A customer's paper settings: product code, start and end dates, delivery charge and the copies
 * per day. The adapter keeps the list it is given, so changes the caller makes to that list show
 * after notifyDataSetChanged.
 */
public class PaperSettingAdapter extends BaseAdapter {
	/**
	 * The caller's list itself, not a copy.
	 */
	private List<PaperSetting> mData;
	private int mResource;
	private LayoutInflater mInflater;

	public PaperSettingAdapter(Context context, List<PaperSetting> data, int resource) {
		mData = data;
		mResource = resource;
		// The inflater is taken from the context once and reused for every row.
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public PaperSetting getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PaperSetting paperSetting = mData.get(position);
		final ViewHolder holder;

		// A new row is inflated without attaching it to the parent, since the ListView attaches it
		// itself; its views are looked up once and kept in the tag. A recycled row gets its holder
		// back from the tag instead.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(mResource, parent, false);

			holder.productCode = (TextView) convertView.findViewById(R.id.settingProductCode);
			holder.startDate = (TextView) convertView.findViewById(R.id.settingStartDate);
			holder.endDate = (TextView) convertView.findViewById(R.id.settingEndDate);
			holder.deliveryCharge = (TextView) convertView.findViewById(R.id.settingDeliveryCharge);
			holder.paperCount = (TextView) convertView.findViewById(R.id.settingPaperCount);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.productCode.setText(paperSetting.getProductCode());
		holder.startDate.setText(paperSetting.getStartDate());
		holder.endDate.setText(paperSetting.getEndDate());
		// Two decimals in the default locale, e.g. 1.5 becomes "1.50".
		holder.deliveryCharge.setText(String.format("%.2f", paperSetting.getDeliveryCharge()));
		// Monday to Sunday, then the public holiday count after a bar, e.g. "1 1 1 1 1 2 2 | 0".
		int[] paperCount = paperSetting.getPaperCount();
		StringBuilder counts = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			counts.append(paperCount[i]).append(" ");
		}
		counts.append("| ").append(paperCount[7]);
		holder.paperCount.setText(counts.toString());

		return convertView;
	}

	/**
	 * Caches a row's five TextViews so rebinding needs no lookups.
	 */
	class ViewHolder {
		TextView productCode;
		TextView startDate;
		TextView endDate;
		TextView deliveryCharge;
		TextView paperCount;
	}
}
