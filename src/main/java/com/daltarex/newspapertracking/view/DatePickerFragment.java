/*
 * Dialog fragment showing a date picker seeded from argument values, reporting the pick to a
 * caller-supplied listener and optionally bounded by minimum and maximum times in epoch
 * milliseconds. Callers set the callback, arguments and bounds before the dialog is created. On
 * API 11 and up the bounds go to the picker itself, and below that an overridden onDateChanged
 * snaps out-of-range picks back to the nearest bound.
 */
package com.daltarex.newspapertracking.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment{

	private int year;
	private int month;
	private int date;
	
	private long minDate, maxDate;
	private DatePickerDialog.OnDateSetListener listener;
	/**
	 * These flags separate an unset bound from a bound of 0.
	 */
	private boolean isMinDateSet, isMaxDateSet;
	
	public void setCallBack(DatePickerDialog.OnDateSetListener callback) {
		listener = callback;
	}

	@Override
	public void setArguments(Bundle b) {
		super.setArguments(b);
		// Missing keys read as 0; the month is zero-based, as DatePickerDialog expects.
		year = b.getInt("year");
		month = b.getInt("month");
		date = b.getInt("date");
	}
	
	public void setMinDate(long minDate){
		this.minDate = minDate;
		isMinDateSet = true;
	}
	
	public void setMaxDate(long maxDate){
		this.maxDate = maxDate;
		isMaxDateSet = true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DatePickerDialog dialog = null;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Native bounds exist from Honeycomb on, so the picker enforces them directly.
			dialog = new DatePickerDialog(getActivity(), listener, year, month, date);
			if(isMaxDateSet)dialog.getDatePicker().setMaxDate(maxDate);
			if(isMinDateSet)dialog.getDatePicker().setMinDate(minDate);
		}else{
			// older platforms have no min/max support, so clamp the selection manually
			dialog = new DatePickerDialog(getActivity(), listener, year, month, date){
				@Override
				public void onDateChanged(DatePicker view, int year,
						int month, int date) {
					
					Calendar selectedDate = Calendar.getInstance();
					// Only the date fields are set, so the current time of day remains and the
					// after/before checks below compare full instants, not calendar days.
					selectedDate.set(year, month, date);
					Log.d("Calendar - Selected Date", selectedDate.toString());
					
					if(isMinDateSet && isMaxDateSet){
						Calendar maxCalendar = Calendar.getInstance();
						maxCalendar.setTimeInMillis(maxDate);
						
						Calendar minCalendar = Calendar.getInstance();
						minCalendar.setTimeInMillis(minDate);
						
						// A pick strictly between the bounds is kept; one not after the minimum
						// snaps to it, and anything else snaps to the maximum.
						if(selectedDate.after(minCalendar) && selectedDate.before(maxCalendar))
							view.updateDate(year, month, date);
						else if(!selectedDate.after(minCalendar))
							view.updateDate(minCalendar.get(Calendar.YEAR), minCalendar.get(Calendar.MONTH), minCalendar.get(Calendar.DATE));
						else
							view.updateDate(maxCalendar.get(Calendar.YEAR), maxCalendar.get(Calendar.MONTH), maxCalendar.get(Calendar.DATE));
						
					}else if(isMinDateSet){
						Calendar minCalendar = Calendar.getInstance();
						minCalendar.setTimeInMillis(minDate);
						
						if(selectedDate.after(minCalendar))
							view.updateDate(year, month, date);
						else
							view.updateDate(minCalendar.get(Calendar.YEAR), minCalendar.get(Calendar.MONTH), minCalendar.get(Calendar.DATE));
						
					}else if(isMaxDateSet){
						Calendar maxCalendar = Calendar.getInstance();
						maxCalendar.setTimeInMillis(maxDate);
						
						if(selectedDate.before(maxCalendar))
							view.updateDate(year, month, date);
						else
							view.updateDate(maxCalendar.get(Calendar.YEAR), maxCalendar.get(Calendar.MONTH), maxCalendar.get(Calendar.DATE));
					}else
						super.onDateChanged(view, year, month, date);
					
				}
				
			};
		}
		
		return dialog;
	}
}
