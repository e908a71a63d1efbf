/*
 * Lists paper stops, one row per stop with its product code and from/to dates, and lets the user
 * set either date by tapping it. A tap opens a date picker that starts at the stop's stored date,
 * or at today when none is stored. The picked date is written back into the same PaperStop object
 * in the list. Every data change runs the overridden notifyDataSetChanged, which redraws the rows
 * and then shows the host activity's save button only while some stop has both dates. The context
 * must be a SavePaperStopActivity, since the picker and the save button are reached through that
 * cast.
 */
package com.daltarex.newspapertracking.adapter;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.TextView;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.SavePaperStopActivity;
import com.daltarex.newspapertracking.model.PaperStop;
import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.util.Util;
import com.daltarex.newspapertracking.view.DatePickerFragment;

import java.util.Calendar;
import java.util.List;

public class PaperStopAdapter extends BaseAdapter implements Constants {
	private Context mContext;
	/**
	 * Held by reference, so date edits made here change the caller's PaperStop objects directly.
	 */
	private List<PaperStop> mData;
	private int mResource;
	private LayoutInflater mInflater;

	public PaperStopAdapter(Context context, List<PaperStop> data, int resource) {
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
	public PaperStop getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PaperStop paperStop = mData.get(position);
		final ViewHolder holder;

		// A row is inflated only when no recycled view is given, and its three TextViews are
		// cached in the tag so scrolling skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(mResource, parent, false);

			holder.productCode = (TextView) convertView
					.findViewById(R.id.productCode);
			holder.fromDate = (TextView) convertView.findViewById(R.id.fromDate);
			holder.toDate = (TextView) convertView.findViewById(R.id.toDate);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.productCode.setText(paperStop.getProductCode());
		holder.fromDate.setText(paperStop.getFromDate());
		holder.toDate.setText(paperStop.getToDate());
		
		// Listeners are set again on every bind so a recycled row opens the picker for its current
		// stop. Only ACTION_UP is consumed; earlier touch events return false and pass on.
		holder.fromDate.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showFromDatePicker(paperStop);
				} else {
					return false;
				}
				return true;
			}
		});
		
		holder.toDate.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showToDatePicker(paperStop);
				} else {
					return false;
				}
				return true;
			}
		});

		return convertView;
	}
	
	private void showFromDatePicker(final PaperStop paperStop) {
		// Today is the default, with Calendar's zero-based month raised by one so both branches
		// hold day, month and year as one-based text.
		Calendar c = Calendar.getInstance();
		String[] date = { String.valueOf(c.get(Calendar.DAY_OF_MONTH)),
				String.valueOf(c.get(Calendar.MONTH) + 1),
				String.valueOf(c.get(Calendar.YEAR)) };
		if (!TextUtils.isEmpty(paperStop.getFromDate())) {
			// A stored date must be day/month/year joined by "/"; fewer than three parts or a
			// non-numeric part makes the parsing below throw.
			date = paperStop.getFromDate().split("/");
		}
		DatePickerFragment datePicker = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("year", Integer.parseInt(date[2]));
		// The month goes back to zero-based for the picker, so a month part "3" becomes 2.
		args.putInt("month", Integer.parseInt(date[1]) - 1);
		args.putInt("date", Integer.parseInt(date[0]));
		datePicker.setArguments(args);

		datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {  
			@Override  
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker's zero-based month is raised by one again, keeping the slash format
				// that the split above reads; notifyDataSetChanged then redraws and rechecks the
				// save button.
				paperStop.setFromDate(Util.appendZeroIfNeeded(dayOfMonth) + "/"
						+ Util.appendZeroIfNeeded(monthOfYear + 1) + "/" + year);
				notifyDataSetChanged();
			}
		});
		datePicker.show(((SavePaperStopActivity)mContext).getSupportFragmentManager(), "Date Picker");  
	}
	
	/**
	 * Same flow as showFromDatePicker, but reads and writes the stop's to-date.
	 */
	private void showToDatePicker(final PaperStop paperStop) {
		Calendar c = Calendar.getInstance();
		String[] date = { String.valueOf(c.get(Calendar.DAY_OF_MONTH)),
				String.valueOf(c.get(Calendar.MONTH) + 1),
				String.valueOf(c.get(Calendar.YEAR)) };
		if (!TextUtils.isEmpty(paperStop.getToDate())) {
			date = paperStop.getToDate().split("/");
		}
		DatePickerFragment datePicker = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("year", Integer.parseInt(date[2]));
		args.putInt("month", Integer.parseInt(date[1]) - 1);
		args.putInt("date", Integer.parseInt(date[0]));
		datePicker.setArguments(args);

		datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {  
			@Override  
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				paperStop.setToDate(Util.appendZeroIfNeeded(dayOfMonth) + "/"
						+ Util.appendZeroIfNeeded(monthOfYear + 1) + "/" + year);
				notifyDataSetChanged();
			}
		});
		datePicker.show(((SavePaperStopActivity)mContext).getSupportFragmentManager(), "Date Picker");  
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The list redraws first; the scan then stops at the first stop that has both dates.
		super.notifyDataSetChanged();
		boolean isModified = false;
		for(PaperStop paperStop : mData) {
			if(!TextUtils.isEmpty(paperStop.getFromDate())
					&& !TextUtils.isEmpty(paperStop.getToDate())) {
				isModified = true;
				break;
			}
		}
		View save = ((SavePaperStopActivity)mContext).findViewById(R.id.right_button);
		if(isModified) {
			save.setVisibility(View.VISIBLE);
		} else {
			save.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns false and changes nothing unless the first stop has both dates; the list must not be
	 * empty, since getItem(0) would throw.
	 */
	public boolean stopAll() {
		PaperStop paperStop = getItem(0);
		// the first item needs both dates before they are copied to all items
		if(TextUtils.isEmpty(paperStop.getFromDate()) 
				|| TextUtils.isEmpty(paperStop.getToDate())) {
			return false;
		}
		for (PaperStop stop : mData) {
			stop.setFromDate(paperStop.getFromDate());
			stop.setToDate(paperStop.getToDate());
		}
		// Every stop now has both dates, so this redraw also shows the save button.
		notifyDataSetChanged();
		return true;
	}

	class ViewHolder {
		TextView productCode;
		TextView fromDate;
		TextView toDate;
	}
}
