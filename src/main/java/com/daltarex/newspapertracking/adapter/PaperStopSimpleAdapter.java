/*
 * Shows paper stops with a checkbox per row, grouped under zone headers and coloured per row.
 * Checking or unchecking a row sets that item's selected flag and updates a selected-row count
 * held statically in PaperStopPOJO. That count decides whether the fragment's select-all checkbox
 * is ticked and whether the activity's print button is shown. Both of those views are static
 * fields of other classes, so they must be set before rows are bound or clicked.
 */
package com.daltarex.newspapertracking.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daltarex.newspapertracking.ConsolidatedPaperStopActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.fragment.PaperStopListFragment;
import com.daltarex.newspapertracking.model.PaperStopPOJO;

import java.util.List;

public class PaperStopSimpleAdapter extends BaseAdapter {

	private Context mContext;
	private List<PaperStopPOJO> mData;
	/**
	 * Last row the user checked, or -1 after any uncheck.
	 */
	private int selectedPosition = -1;// no selection by default
	private int mResource;
	private LayoutInflater mInflater;
	int size;
	private CheckBox allcheckBox;

	public PaperStopSimpleAdapter(Context context, List<PaperStopPOJO> data,
			int resource) {
		mContext = context;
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
	public PaperStopPOJO getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PaperStopPOJO paperstop = mData.get(position);
		final ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(mResource, parent, false);
			holder.sectionContent = convertView
					.findViewById(R.id.sectionContent);

			holder.sectionHeader = (TextView) convertView
					.findViewById(R.id.sectionHeader);

			holder.txt_mode = (TextView) convertView.findViewById(R.id.mode);
			holder.txt_block = (TextView) convertView.findViewById(R.id.block);
			holder.txt_unitNo = (TextView) convertView
					.findViewById(R.id.unitNo);
			holder.txt_productCode = (TextView) convertView
					.findViewById(R.id.productCode);
			holder.txt_date = (TextView) convertView.findViewById(R.id.date);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.singleCheckBox);

			convertView.setTag(holder);
			convertView.setId(position);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		// Read again on every bind so clicks use the fragment's current select-all checkbox.
		allcheckBox = PaperStopListFragment.AllcheckBox;

		holder.checkBox.setChecked(paperstop.isSelected());
		// The checkbox id carries the row position, so the shared click code finds its item
		// through v.getId().
		holder.checkBox.setId(position);
		holder.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				CheckBox checkBox = (CheckBox) v;
				// The count starts from the static total, not from this adapter's items, and is
				// written back after each change; with 4 rows and 3 counted, checking one more
				// makes it 4 and ticks select-all.
				size = PaperStopPOJO.getSelectedcheckbox();
				PaperStopPOJO paperstop = mData.get(v.getId());
				if (checkBox.isChecked()) {
					paperstop.setSelected(true);
					selectedPosition = v.getId();
					size++;
					PaperStopPOJO.setSelectedcheckbox(size);

					if (size == mData.size()) {
						allcheckBox.setChecked(true);
					}
					
					if (PaperStopPOJO.getSelectedcheckbox() > 0) {
						ConsolidatedPaperStopActivity.mPrint
								.setVisibility(View.VISIBLE);
					} else {
						ConsolidatedPaperStopActivity.mPrint
								.setVisibility(View.GONE);
					}
				} else {
					paperstop.setSelected(false);
					selectedPosition = -1;
					size--;
					PaperStopPOJO.setSelectedcheckbox(size);
					// After an uncheck, a count below the row count clears select-all.
					if (size < mData.size()) {
						allcheckBox.setChecked(false);
					}
					
					if (PaperStopPOJO.getSelectedcheckbox() > 0) {
						ConsolidatedPaperStopActivity.mPrint
								.setVisibility(View.VISIBLE);
					} else {
						ConsolidatedPaperStopActivity.mPrint
								.setVisibility(View.GONE);
					}
				}
			}
		});

		// Empty fields show "-"; each getter must return a non-null string, because equals is
		// called on it.
		holder.txt_mode
				.setText(paperstop.getMode().equals("") ? "-" : paperstop
						.getMode());
		holder.txt_block.setText(paperstop.getBlock().equals("") ? "-"
				: paperstop.getBlock());
		holder.txt_unitNo.setText(paperstop.getUnitNo().equals("") ? "-"
				: paperstop.getUnitNo());
		holder.txt_productCode
				.setText(paperstop.getProductCode().equals("") ? "-"
						: paperstop.getProductCode());
		holder.txt_date.setText(paperstop.getDate());

		// Only rows whose position string parses to 0 show the zone header; other rows hide it,
		// which recycled views need. A non-numeric value throws.
		if (Integer.parseInt(paperstop.getPosition()) == 0) {
			holder.sectionHeader.setText("Zone : " + paperstop.getZone());
			holder.sectionHeader.setVisibility(View.VISIBLE);
		} else {
			holder.sectionHeader.setVisibility(View.GONE);
		}

		// Print button visibility is set again on every bind from the static count.
		if (PaperStopPOJO.getSelectedcheckbox() > 0) {
			ConsolidatedPaperStopActivity.mPrint.setVisibility(View.VISIBLE);
		} else {
			ConsolidatedPaperStopActivity.mPrint.setVisibility(View.GONE);
		}

		// getBgColor must return a string that Color.parseColor accepts, such as "#RRGGBB", or it
		// throws IllegalArgumentException.
		holder.sectionContent.setBackgroundColor(Color.parseColor(paperstop
				.getBgColor()));
		return convertView;
	}

	class ViewHolder {

		CheckBox checkBox;
		View sectionContent;
		TextView sectionHeader, txt_mode, txt_block, txt_unitNo, txt_productCode,
				txt_date;
	}

	public void remove(PaperStopPOJO item) {
		mData.remove(item);
	}

	/**
	 * Returns true for an empty list, since no item is unselected.
	 */
	public boolean isAllSelected() {
		boolean allSelected = true;

		for (PaperStopPOJO paperstop : mData) {
			if (!paperstop.isSelected()) {
				allSelected = false;
				break;
			}
		}

		return allSelected;
	}

	public void selectAll(boolean select) {
		for (PaperStopPOJO paperstop : mData) {
			paperstop.setSelected(select);
		}
		notifyDataSetChanged();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
}
