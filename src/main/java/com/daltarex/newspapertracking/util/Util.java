/*
 * Static helpers: zero-padding and reordering of date strings between a day/month/year app form
 * and a year-month-day SQL form, today's date and weekday names via Calendar, a ksoap2 name/value
 * property, bulk view visibility, and device queries for an ID, network state and version code.
 * The split-based date helpers need the right separator and numeric fields, else indexing or
 * parsing throws.
 */
package com.daltarex.newspapertracking.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.Calendar;

import org.ksoap2.serialization.PropertyInfo;

public class Util {

	// append zero e.g. input 01 output 01, input 1 output 01
	public static String appendZeroIfNeeded(int date){
		String formatedDate = String.valueOf(date);
		if(date > 0 && date <= 9)
			formatedDate = "0" + formatedDate;
		return formatedDate;
	}
	
	// append zero e.g. input 01 output 01, input 1 output 01
	public static String appendZeroIfNeeded(String date){
		// Parsing first drops any existing leading zeros, so "007" becomes "07"; non-numeric text
		// throws NumberFormatException.
		int iDate = Integer.parseInt(date);
		String formatedDate = String.valueOf(iDate);
		if(iDate > 0 && iDate <= 9)
			formatedDate = "0" + formatedDate;
		return formatedDate;
	}
	
	// convert date to DD/MM/YYYY
	public static String convertToDDMMYYYY(String date){
		String[] temp = date.split("/");
		// Swaps the first two fields and pads both, e.g. "5/12/yyyy" becomes "12/05/yyyy"; the
		// third field is kept as given.
		return new StringBuilder(appendZeroIfNeeded(temp[1])).append("/").append(appendZeroIfNeeded(temp[0])).append("/").append(temp[2]).toString();
	}
	
	public static String toSqlDateFormat(String date){
		// Reverses day/month/year into year-month-day, e.g. "7/3/yyyy" gives "yyyy-03-07"; the
		// year also goes through padding, so it must be numeric.
		String[] temp = date.split("/");
		StringBuilder builder = new StringBuilder(appendZeroIfNeeded(temp[2])).append("-").
				append(appendZeroIfNeeded(temp[1])).append("-").
				append(appendZeroIfNeeded(temp[0]));
		return builder.toString();
	}
	
	public static String toAppDateFormat(String date){
		// Reverses toSqlDateFormat's order: the day is copied unpadded while the month and year
		// are padded.
		String[] temp = date.split("-");
		StringBuilder builder = new StringBuilder(temp[2]).append("/").
				append(appendZeroIfNeeded(temp[1])).append("/").
				append(appendZeroIfNeeded(temp[0]));
		return builder.toString();
	}
	
	public static PropertyInfo newPropertyInfo(String name, String value){
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName(name);
		propertyInfo.setValue(value);
		return propertyInfo;
	}
	
	public static void showViews(boolean show, View... views){
		// GONE rather than INVISIBLE, so hidden views also give up their layout space.
		int visibility = show ? View.VISIBLE : View.GONE;
		for(View view : views)
			view.setVisibility(visibility);
	}
	
	public static String getCurrentDate(){
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1; the day and month are not padded here.
		return new StringBuilder(String.valueOf(c.get(Calendar.DATE))).append("/").append(c.get(Calendar.MONTH) + 1).append("/").append(c.get(Calendar.YEAR)).toString();
	}
	
	public static String getDayOfTheWeek(int date, int month, int year){
		// YYYY MM DD
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// The month argument goes to Calendar unchanged, so callers must pass it zero-based (0 for
		// January).
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, date);
		
		int dayDelivery = calendar.get(Calendar.DAY_OF_WEEK);
		
		switch(dayDelivery){
		case Calendar.SUNDAY:
			return "Sunday";
		case Calendar.MONDAY:
			return "Monday";
		case Calendar.TUESDAY:
			return "Tuesday";
		case Calendar.WEDNESDAY:
			return "Wednesday";
		case Calendar.THURSDAY:
			return "Thursday";
		case Calendar.FRIDAY:
			return "Friday";
		case Calendar.SATURDAY:
			return "Saturday";
		default:
			return null;
		}
	}
	
	public static String getDeviceId(Context context){
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		if(deviceId == null){
			deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}
		
		return deviceId;
	}
	
	public static boolean isNetworkReachable(Context context){
		ConnectivityManager mManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo current = mManager.getActiveNetworkInfo();
		boolean isReachable = false;
		if(current == null)isReachable = false;
		else if(current.getState() == NetworkInfo.State.CONNECTED)isReachable = true;
		
		return isReachable;
	}
	
	public static int getApplicationVersionCode(Context context){
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		int versionCode = 0;

		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e){
		}
		
		// Stays 0 when the package lookup throws, since every exception is swallowed.
		return versionCode;
	}
	
}
