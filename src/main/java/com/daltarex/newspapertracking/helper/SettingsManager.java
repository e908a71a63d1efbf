/*
 * Persists device configuration, feature permission flags, company and invoice details, and a
 * server date in one private SharedPreferences file named "NewspaperTracking". The file is opened
 * once in the constructor and shared by every accessor. Each writer opens an editor, puts one or
 * more keys and calls commit. Readers fall back to defaults when a key is absent: null for
 * connection strings, false for most flags, and empty strings for company fields. Several keys are
 * written both by single putters and by save, so whichever commits last wins. isConfigured only
 * checks that four keys are present, and clear removes exactly those four.
 */
package com.daltarex.newspapertracking.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.util.Constants;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * App Settings Manager helper class will use Android's SharedPreferences to allow you to persist key-value pair of user preferences inside an xml file.
 * To save a new preference, just use one of the putXxx or setXxx methods which wrap around Android's SharedPreferences.
 */
public class SettingsManager implements Constants {
	/**
	 * Backing store for every getter and setter. Because Android hands back the same
	 * SharedPreferences object for a given name within a process, values committed through one
	 * SettingsManager are visible to any other instance.
	 */
	private SharedPreferences preferences;
	/**
	 * Kept only so getLanguageLocale can read the supported_languages string array from resources.
	 */
	private Context context;

	/**
	 * MODE_PRIVATE limits the "NewspaperTracking" file to this app's user ID; constructing several
	 * managers opens the same file each time.
	 */
	public SettingsManager(Context context) {
		this.context = context;
		preferences = this.context.getSharedPreferences("NewspaperTracking",
				Context.MODE_PRIVATE);
	};

	public void putWebserviceUrl(String url) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("webservice_url", url);
		// commit writes synchronously before returning, so a getter called right after this method
		// sees the new URL. The boolean result of commit is not checked by this or any other
		// writer here.
		edit.commit();
	}

	public void putZoneId(String zoneId) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("zone_id", zoneId);
		edit.commit();
	}

	public void putRouteId(String routeId) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("route_id", routeId);
		edit.commit();
	}

	public void putPrinterMacAddress(String address) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("printer_mac_address", address);
		edit.commit();
	}

	public void setFilterEnabled(boolean enable) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean("enable_filter", enable);
		edit.commit();
	}

	/**
	 * Stored as an int rather than a boolean; getPrintOutstandingForHH treats every non-zero value
	 * as true, so passing 2 or -1 reads back as true and only 0 reads as false.
	 */
	public void setPrintOutstandingForHH(int val) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("print_outstanding_hh", val);
		edit.commit();

	}

	public void setPrintOutstandingForRS(int val) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("print_outstanding_rs", val);
		edit.commit();

	}

	public void setPrintPricingForHH(int val) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("print_pricing_hh", val);
		edit.commit();

	}

	public void putLanguage(String language) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("language", language);
		edit.commit();
	}

	/**
	 * All seven keys go into one editor and one commit, so they are saved together.
	 * printer_enable_default_print is written only here. Per SharedPreferences, a null string
	 * argument removes that key, so save(url, f, null, ...) drops zone_id and makes isConfigured
	 * return false.
	 */
	public void save(String url, boolean enableFilter, String zoneId,
			String routeId, String printerAddress,
			boolean enableDefaultPrinting, String language) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("webservice_url", url);
		editor.putBoolean("enable_filter", enableFilter);
		editor.putString("zone_id", zoneId);
		editor.putString("route_id", routeId);
		editor.putString("printer_mac_address", printerAddress);
		editor.putBoolean("printer_enable_default_print",
				enableDefaultPrinting);
		editor.putString("language", language);
		editor.commit();
	}

	public void activateDevice(boolean isActivate) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("activate_device", isActivate);
		editor.commit();
	}

	/**
	 * False until activateDevice(true) has been committed, so a fresh install reports the device
	 * as not activated.
	 */
	public boolean isDeviceActivated() {
		return preferences.getBoolean("activate_device", false);
	}

	public String getWebserviceUrl() {
		return preferences.getString("webservice_url", null);
	}

	public boolean isFilterEnabled() {
		return preferences.getBoolean("enable_filter", false);
	}

	/**
	 * An absent key reads as 0 and therefore false; e.g. a stored 1 gives true, a stored 0 gives
	 * false.
	 */
	public boolean getPrintOutstandingForHH() {

		int val = preferences.getInt("print_outstanding_hh", 0);
		boolean bool;
		if (val == 0)
			bool = false;
		else
			bool = true;
		return bool;
	}

	public boolean getPrintOutstandingForRS() {
		int val = preferences.getInt("print_outstanding_rs", 0);
		boolean bool;
		if (val == 0)
			bool = false;
		else
			bool = true;
		return bool;
	}

	public boolean getPrintPricingForHH() {
		int val = preferences.getInt("print_pricing_hh", 0);
		boolean bool;
		if (val == 0)
			bool = false;
		else
			bool = true;
		return bool;
	}

	public String getPrinterMacAddress() {
		return preferences.getString("printer_mac_address", null);
	}

	public String getLanguage() {
		return preferences.getString("language", null);
	}

	/**
	 * The stored language, or "en" when none is saved, is compared to entries 1 and 2 of
	 * supported_languages. A match with entry 1 gives Locale.SIMPLIFIED_CHINESE, entry 2 gives
	 * TRADITIONAL_CHINESE, and anything else gives ENGLISH. The array must hold at least three
	 * entries or the index lookup throws. Unlike getLanguage, which returns null when unset, this
	 * method substitutes "en".
	 */
	public Locale getLanguageLocale() {
		Locale local = null;
		String[] supportedLanguages = context.getResources()
				.getStringArray(R.array.supported_languages);
		if (preferences.getString("language", "en")
				.equals(supportedLanguages[1]))
			local = Locale.SIMPLIFIED_CHINESE;

		else if (preferences.getString("language", "en")
				.equals(supportedLanguages[2]))
			local = Locale.TRADITIONAL_CHINESE;
		else
			local = Locale.ENGLISH;
		return local;
	}

	public String getRouteId() {
		return preferences.getString("route_id", null);
	}

	public String getZoneId() {
		return preferences.getString("zone_id", null);
	}

	/**
	 * No method in this class writes "user_id", so this returns null unless that key has been
	 * stored through the same preferences file by other code.
	 */
	public String getUserId() {
		return preferences.getString("user_id", null);
	}

	/**
	 * The map always contains these four keys, with null values for any setting not yet stored, so
	 * callers must null-check values rather than use containsKey.
	 */
	public HashMap<String, String> getAppSettings() {
		HashMap<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("webservice_url",
				preferences.getString("webservice_url", null));
		keyValue.put("zone_id",
				preferences.getString("zone_id", null));
		keyValue.put("route_id",
				preferences.getString("route_id", null));
		keyValue.put("printer_mac_address",
				preferences.getString("printer_mac_address", null));
		return keyValue;
	}

	/**
	 * Removes only the four connection keys that isConfigured checks. Permission flags, language,
	 * activation, company details and server date all survive the call.
	 */
	public void clear() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("webservice_url");
		editor.remove("zone_id");
		editor.remove("route_id");
		editor.remove("printer_mac_address");
		editor.commit();
	}

	/*****************************************************
	 * This method is used for storing the server date.
	 *****************************************************/
	public void putServerDate(int date, int month, int Year) {
		// The month is stored exactly as passed. getServerDate's fallback uses a 1-based month, so
		// callers are expected to pass 1 to 12 rather than Calendar.MONTH values.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt("server_date", date);
		edit.putInt("server_month", month);
		edit.putInt("server_year", Year);
		edit.commit();
	}

	/*****************************************************
	 * This method is used for storing the Invoice Heading.
	 ***************************************************/

	public void putInvoiceHeading(String invoiceTital) {
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("print_invoice_heading", invoiceTital);
		edit.commit();
	}

	/**
	 * An absent key and a stored empty string both yield "INVOICE", so putInvoiceHeading("")
	 * effectively restores the default heading.
	 */
	public String getInvoiceHeading() {
		String heading = preferences.getString("print_invoice_heading",
				"");
		if (heading.equals(""))
			heading = "INVOICE";

		return heading;

	}

	/********************************************************
	 * This method is used for storing Company details.
	 ******************************************************/
	public void putCompanyDetails(String companyName,
			String additionalCompanyName, String address1, String address2,
			String address3, String country, String zipCode, String phone,
			String taxType, String taxType_value, String gstRegNo) {
		// Eleven fields are written in a single commit. A null argument removes that key, and
		// getCompanyDetails then returns "" for it.
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("company_name", companyName);
		edit.putString("additional_company_name",
				additionalCompanyName);
		edit.putString("address1", address1);
		edit.putString("address2", address2);
		edit.putString("address3", address3);
		edit.putString("country", country);
		edit.putString("zip_code", zipCode);
		edit.putString("phone", phone);
		edit.putString("tax_type", taxType);
		edit.putString("tax_value", taxType_value);
		edit.putString("gst_reg_no", gstRegNo);
		edit.commit();
	}

	/**
	 * Every one of the eleven keys is present in the returned map, and missing values come back as
	 * "" rather than null, so callers can concatenate them directly.
	 */
	public HashMap<String, String> getCompanyDetails() {
		HashMap<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("company_name",
				preferences.getString("company_name", ""));
		keyValue.put("additional_company_name", preferences.getString(
				"additional_company_name", ""));
		keyValue.put("address1",
				preferences.getString("address1", ""));
		keyValue.put("address2",
				preferences.getString("address2", ""));
		keyValue.put("address3",
				preferences.getString("address3", ""));
		keyValue.put("country",
				preferences.getString("country", ""));
		keyValue.put("zip_code",
				preferences.getString("zip_code", ""));
		keyValue.put("phone",
				preferences.getString("phone", ""));
		keyValue.put("tax_type",
				preferences.getString("tax_type", ""));
		keyValue.put("tax_value",
				preferences.getString("tax_value", ""));
		keyValue.put("gst_reg_no",
				preferences.getString("gst_reg_no", ""));
		return keyValue;
	}

	/**
	 * Each field falls back independently to today's device date when its key is absent.
	 * Calendar.MONTH is 0-based, hence the +1; in March c.get(MONTH) is 2, so the fallback month
	 * is 3. Because putServerDate writes all three keys together, the result is normally either
	 * fully stored or fully local.
	 */
	public HashMap<String, Integer> getServerDate() {

		Calendar c = Calendar.getInstance();
		HashMap<String, Integer> keyValue = new HashMap<String, Integer>();

		keyValue.put("server_date",
				preferences.getInt("server_date", c.get(Calendar.DATE)));
		keyValue.put("server_month", preferences.getInt(
				"server_month", c.get(Calendar.MONTH) + 1));
		keyValue.put("server_year", preferences.getInt(
				"server_year", c.get(Calendar.YEAR)));
		return keyValue;
	}

	/**
	 * Checks presence, not content, so a stored empty string still counts as configured. A key
	 * removed by clear, or by passing null to save, does not.
	 */
	public boolean isConfigured() {
		return preferences.contains("webservice_url")
				&& preferences.contains("route_id")
				&& preferences.contains("zone_id")
				&& preferences.contains("printer_mac_address");
	}

	public void setAllowSettings(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_settings", allow);
		editor.commit();
	}

	/**
	 * Like the other allow_* flags below, this defaults to false, so each feature stays denied
	 * until its setter has been called with true.
	 */
	public boolean isSettingsAllowed() {
		return preferences.getBoolean("allow_settings", false);
	}

	public void setAllowReceiptSummary(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_receipt_summary", allow);
		editor.commit();
	}

	public boolean isReceiptSummaryAllowed() {
		return preferences.getBoolean("allow_receipt_summary", false);
	}

	public void setAllowCustomer(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_customer", allow);
		editor.commit();
	}

	public boolean isCustomerAllowed() {
		return preferences.getBoolean("allow_customer", false);
	}

	public void setAllowPrintCollectionReport(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_print_collection_report", allow);
		editor.commit();
	}

	public boolean isPrintCollectionReportAllowed() {
		return preferences.getBoolean("allow_print_collection_report",
				false);
	}

	/**
	 * This default is true, unlike the other flags, so default printing is on until save stores
	 * false.
	 */
	public boolean isDefaultPrintEnabled() {
		return preferences.getBoolean("printer_enable_default_print",
				true);
	}

	public void setAllowAddTempStop(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_add_temp_stop", allow);
		editor.commit();
	}

	public boolean isAddTempStopAllowed() {
		return preferences.getBoolean("allow_add_temp_stop", false);
	}

	public void setAllowDistributionList(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_distribution_list", allow);
		editor.commit();
	}

	public boolean isDistributionListAllowed() {
		return preferences.getBoolean("allow_distribution_list", false);
	}

	public void setAllowPaperStop(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_paper_stop", allow);
		editor.commit();
	}

	public boolean isPaperStopAllowed() {
		return preferences.getBoolean("allow_paper_stop", false);
	}

	public void setAllowPaperReceive(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_paper_receive", allow);
		editor.commit();
	}

	public boolean isPaperReceiveAllowed() {
		return preferences.getBoolean("allow_paper_receive", false);
	}

	public void setAllowInvoice(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_invoice", allow);
		editor.commit();
	}

	public boolean isInvoiceAllowed() {
		return preferences.getBoolean("allow_invoice", false);
	}

	public void setAllowInvoiceSummary(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_invoice_summary", allow);
		editor.commit();
	}

	public boolean isInvoiceSummaryAllowed() {
		return preferences.getBoolean("allow_invoice_summary", false);
	}

	public void setAllowCashCollection(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_cash_collection", allow);
		editor.commit();
	}

	public boolean isCashCollectionAllowed() {
		return preferences.getBoolean("allow_cash_collection", false);
	}

	public void setAllowPaperReturn(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_paper_return", allow);
		editor.commit();
	}

	public boolean isPaperReturnAllowed() {
		return preferences.getBoolean("allow_paper_return", false);
	}

	public void setAllowEditInvoice(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_edit_invoice", allow);
		editor.commit();
	}

	public boolean isEditInvoiceAllowed() {
		return preferences.getBoolean("allow_edit_invoice", false);
	}

	public void setAllowDeleteInvoice(boolean allow) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("allow_delete_invoice", allow);
		editor.commit();
	}

	public boolean isDeleteInvoiceAllowed() {
		return preferences.getBoolean("allow_delete_invoice", false);
	}

	public void setDeviceOffline(boolean isOffline) {
		SharedPreferences.Editor editor = preferences.edit();
		// This key is camel-case, unlike the snake_case keys elsewhere. Reads in isDeviceOffline
		// must use exactly the same string.
		editor.putBoolean("isDeviceOffline", isOffline);
		editor.commit();
	}

	/**
	 * Defaults to false, so a device with no stored value is treated as online.
	 */
	public boolean isDeviceOffline() {
		return preferences.getBoolean("isDeviceOffline", false);
	}
}
