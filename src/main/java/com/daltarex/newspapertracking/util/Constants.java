/*
 * Gathers the app's fixed numbers and strings in one interface: activity codes, preference keys,
 * function names, local table and column names, field keys, search types, dialog ids and text
 * separators. Fields of an interface are implicitly public, static and final, so any class can
 * read them as Constants.X or by implementing the interface. All are compile-time constants, which
 * Java copies into each class that uses them, so a changed value takes effect only in classes
 * recompiled after the change.
 */
package com.daltarex.newspapertracking.util;

public interface Constants {

	/********************************
	 * ACTIVITY CONSTANTS
	 ********************************/
	static final int ACTIVITY_SPLASH_SCREEN = 1000;
	/**
	 * Activity codes run consecutively from 1000 to 1014 and stay clear of the 2000 and 5000
	 * ranges below, so no two constants across these groups share a value. The next free activity
	 * code is 1015.
	 */
	static final int ACTIVITY_SETTINGS = 1001;
	static final int ACTIVITY_PRINTER_FINDER = 1002;
	static final int ACTIVITY_LOGIN = 1003;
	static final int ACTIVITY_HOME = 1004;
	static final int ACTIVITY_PAPER_RECEIVE = 1005;
	static final int ACTIVITY_INVOICE = 1006;
	static final int ACTIVITY_INVOICE_SUMMARY = 1007;
	static final int ACTIVITY_INVOICE_DETAIL = 1008;
	static final int ACTIVITY_CASH_COLLECTION = 1009;
	static final int ACTIVITY_PAPER_RETURN = 1010;
	static final int ACTIVITY_SEARCH = 1011;
	static final int ACTIVITY_SEARCH_CUSTOMER = 1012;
	static final int ACTIVITY_PAPER_SETTING = 1013;
	static final int ACTIVITY_PAPER_STOP = 1014;
	
	/********************************
	 * PREFERENCES CONSTANTS
	 ********************************/
	static final String PREF_NAME = "NewspaperTracking";
	/**
	 * PREF_NAME names the preference store and the keys that follow index into it. A value can
	 * only be read back under the exact key string it was written with, so editing one of these
	 * strings leaves anything saved under the old string unreachable.
	 */
	static final String PREF_ALLOW_INVOICE = "allow_invoice";
	static final String PREF_ALLOW_INVOICE_SUMMARY = "allow_invoice_summary";
	static final String PREF_ALLOW_RECEIPT_SUMMARY = "allow_receipt_summary";
	static final String PREF_ALLOW_CASH_COLLECTION = "allow_cash_collection";
	static final String PREF_ALLOW_PAPER_RECEIVE = "allow_paper_receive";
	static final String PREF_ALLOW_PAPER_RETURN = "allow_paper_return";
	static final String PREF_ALLOW_PAPER_STOP = "allow_paper_stop";
	static final String PREF_ALLOW_SETTINGS = "allow_settings";
	static final String PREF_ALLOW_EDIT_INVOICE = "allow_edit_invoice";
	static final String PREF_ALLOW_DELETE_INVOICE = "allow_delete_invoice";
	static final String PREF_ALLOW_PRINT_COLLECTION_REPORT = "allow_print_collection_report";
	static final String PREF_ALLOW_CUSTOMER = "allow_customer";
	static final String PREF_ALLOW_ADD_TEMP_STOP = "allow_add_temp_stop";
	static final String PREF_ALLOW_DISTRIBUTION_LIST = "allow_distribution_list";

	static final String PREF_USER_GROUP = "user_group";

	static final String PREF_ACTIVATE_DEVICE = "activate_device";

	static final String PREF_LANGUAGE = "language";
	static final String PREF_WEBSERVICE_URL = "webservice_url";
	static final String PREF_ROUTE_ID = "route_id";
	static final String PREF_ZONE_ID = "zone_id";
	static final String PREF_ENABLE_FILTER = "enable_filter";
	static final String PREF_PRINTER_MAC_ADDRESS = "printer_mac_address";
	static final String PREF_ENABLE_DEFAULT_PRINT = "printer_enable_default_print";
	static final String PREF_USER_ID = "user_id";
	/**
	 * The key text here is password, the same text as COL_PASSWORD. One is a preference key and
	 * the other a column name, so they live in different namespaces and do not collide.
	 */
	static final String PREF_USER_PASSWORD = "password";
	static final String PREF_IS_LOGGED_IN = "is_logged_in";

	/**
	 * The server date is kept under three separate keys rather than one string, so a reader needs
	 * all three values to rebuild a full date.
	 */
	static final String PREF_SERVER_DATE = "server_date";
	static final String PREF_SERVER_MONTH = "server_month";
	static final String PREF_SERVER_YEAR = "server_year";

	/**
	 * Each part of the company's address has its own key: three address lines plus zip code and
	 * country, then phone and GST registration number.
	 */
	static final String PREF_COMPANY_NAME = "company_name";
	static final String PREF_ADDRESS1 = "address1";
	static final String PREF_ADDRESS2 = "address2";
	static final String PREF_ADDRESS3 = "address3";
	static final String PREF_ZIP_CODE = "zip_code";
	static final String PREF_COUNTRY = "country";
	static final String PREF_PHONE = "phone";
	static final String PREF_GST_REG_NO = "gst_reg_no";
	static final String PREF_ADDITIONAL_COMPANY_NAME = "additional_company_name";
	static final String PREF_PRINT_INVOICE_HEADING = "print_invoice_heading";

	static final String PREF_PRINT_OUTSTANDING_RS = "print_outstanding_rs";
	static final String PREF_PRINT_OUTSTANDING_HH = "print_outstanding_hh";
	static final String PREF_PRINT_PRICING_HH = "print_pricing_hh"; // Pricing

	/**
	 * Unlike the other keys, this value is camelCase; it must stay spelled exactly as it is for
	 * flags saved earlier to be found.
	 */
	static final String PREF_IS_DEVICE_OFFLINE = "isDeviceOffline"; // Device
																	// working
																	// offline

	static final String PREF_TAX_TYPE = "tax_type";
	static final String PREF_TAX_VALUE = "tax_value";
	
	/********************************
	 * FUNCTION NAMES
	 ********************************/
	static final String FUNC_GET_USERS = "fncGetUserDetails";
	/**
	 * Only the text of these values matters at run time. Renaming a constant is a source-only
	 * change, while editing a value changes the exact text every caller passes on. Each value here
	 * is distinct, so one value identifies one function.
	 */
	static final String FUNC_LOGIN = "fncCheckUserNameAndPassword";
	static final String FUNC_UPLOAD_OFFLINE_INVOICE = "fncUploadOfflineInvoice";
	static final String FUNC_UPLOAD_OFFLINE_RECEIPT = "fncUploadOfflineReceipt";
	static final String FUNC_GET_PRODUCT = "fncGetProduct";
	static final String FUNC_GET_RETAIL_CUSTOMER = "fncGetRetailCustomer";
	static final String FUNC_GET_INVOICE_LIST = "fncGetOutstandingInvoiceList";
	static final String FUNC_GET_INVOICE_DETAIL_LIST = "fncGetOutstandingInvoiceDetailList";
	static final String FUNC_GET_COMPANY_DETAILS = "fncGetCompanyDetails";
	static final String FUNC_GET_PAYMODE = "fncGetPaymode";
	static final String FUNC_GET_ZONE = "fncGetZone";
	static final String FUNC_GET_ROUTE = "fncGetRoute";
	static final String FUNC_GET_DROP_POINT = "fncGetDropPoint";
	static final String FUNC_GET_CUSTOMER = "fncGetCustomer";
	static final String FUNC_GET_INVOICE_HEADER = "fncGetInvoiceHeaderByInvoiceNo";
	static final String FUNC_GET_INVOICE_DETAIL = "fncGetInvoiceDetailByInvoiceNo";
	static final String FUNC_GET_INVOICE_DETAIL_FOR_PRINT = "fncGetInvoiceDetailByInvoiceNoForPrint";
	static final String FUNC_GET_INVOICE_DETAIL_FOR_PRINT_WITHOUT_PRICE = "fncGetInvoiceDetailByInvoiceNoForPrintWithoutPrice";
	static final String FUNC_GET_RECEIPT_BY_DATE = "fncGetReceiptByDateAndUser";
	static final String FUNC_GET_RECEIPT = "fncGetReceipt";
	static final String FUNC_SAVE_PAPER_RECEIVE = "fncSavePaperReceive";
	static final String FUNC_SAVE_PAPER_RETURN = "fncSavePaperReturn";
	static final String FUNC_SAVE_PAPER_STOP = "fncSavePaperStop";
	static final String FUNC_SAVE_INVOICE = "fncSaveInvoice";
	static final String FUNC_SAVE_RECEIPT = "fncSaveReceipt";
	static final String FUNC_DEVICE_ACTIVATION = "fncDeviceActivation";
	static final String FUNC_GET_PAPER_SETTING = "fncGetPaperSettingByCustomerCode";
	static final String FUNC_GET_PAPER_STOP = "fncGetPaperStopByCustomerAndDate";
	static final String FUNC_GET_PRODUCT_LIST = "fncGetProductList";
	static final String FUNC_DELETE_INVOICE = "fncInvoiceDelete";
	static final String FUNC_GET_DISTRIBUTION_LIST = "fncGetDistributionList";
	static final String FUNC_GET_DISTRIBUTION_LIST_ALL = "fncGetDistributionListAll";
	static final String FUNC_GET_PRODUCT_GROUP = "fncGetProductGroup";
	static final String FUNC_GET_PRODUCT_FOR_PAPER_RECEIVE = "fncGetProductForPaperReceive";
	static final String FUNC_GET_TEMP_PAPER_STOP = "fncGetpaperTempStop";
	/**
	 * The summary and summary-detail values differ only by Detail in the middle, and the value of
	 * FUNC_GET_TEMP_PAPER_STOP is a prefix of both. Telling these apart needs whole-string
	 * comparison, not a prefix match.
	 */
	static final String FUNC_GET_PAPER_STOP_SUMMARY = "fncGetpaperTempStopByDropPoint";
	static final String FUNC_GET_PAPER_STOP_SUMMARY_DETAIL = "fncGetpaperTempStopDetailByDropPoint";
	static final String FUNC_GET_MASTER_SETTING = "fncGetMasterSetting";
	static final String FUNC_GET_VENDOR = "fncGetVendor";
	static final String FUNC_GET_PRICE_CODE = "fncGetPriceCode";
	static final String FUNC_GET_USER_PERMISSION = "fncGetUserPermission";
	static final String FUNC_GET_USER_PERMISSION_FOR_OFFLFINE = "fncGetUserPermissionForOffline";
	static final String FUNC_GET_DELIVERY_MAN = "fncGetDeliveryMan";
	static final String FUNC_GET_DRIVER = "fncGetDriver";
	/**
	 * This value begins with the full value of FUNC_GET_INVOICE_LIST, so a prefix or startsWith
	 * test for the shorter one would also accept this one. Compare whole strings.
	 */
	static final String FUNC_GET_INVOICE_LIST_WITHOUT_CUSTOMER_INFO = "fncGetOutstandingInvoiceListWithouCustomerInfo";

	static final String FUNC_VALIDATE_DEVICE = "fncValidateDevice";
	static final String FUNC_VALIDATE_URL = "fncValidateURL";

	static final String FUNC_GET_SERVER_DATE_TIME = "fncGetServerDateTime";
	static final String FUNC_GET_SERVER_DATE = "fncGetServerDate";

	static final String FUNC_GET_ADDRESS_AND_POSTAL_CODE = "fncGetAddressAndPostalCode";
	static final String FUNC_GET_BLOCK_AND_UNITNO = "fncGetCustomerBlockAndUnitNo";
	static final String FUNC_GET_DESC_FOR_MANUAL_INVOICE = "fncGetDescriptionforManualInvoice";
	static final String FUNC_GET_MULTIPLE_RECEIPT = "fncGetMultipleReceipt";
	static final String FUNC_GET_FUNCTION_DETAILS = "fncGetFunctionDetails";
	static final String FUNC_GET_NEXT_INVOICE_NUMBER = "fncGetNextRunningNumber";

	/********************************
	 * DATABASE TABLE NAMES
	 ********************************/
	static final String TABLE_ROUTE = "route";
	/**
	 * Table names as stored in the local database, in lower case with underscores. Four column
	 * names below reuse a table name's text: zone, drop_point, pay_mode and price_code. SQL keeps
	 * tables and columns in separate namespaces, so the shared text is allowed. Every table value
	 * is distinct, so twenty constants name twenty tables.
	 */
	static final String TABLE_ZONE = "zone";
	static final String TABLE_USERS = "users";
	static final String TABLE_DROP_POINT = "drop_point";
	static final String TABLE_CUSTOMER = "customer";
	static final String TABLE_PRODUCT = "product";
	static final String TABLE_PRODUCT_GROUP = "product_group";
	static final String TABLE_PRICE_CODE = "price_code";
	static final String TABLE_VENDOR = "vendor";
	static final String TABLE_PAY_MODE = "pay_mode";
	static final String TABLE_INVOICE = "invoice";
	static final String TABLE_INVOICE_DETAIL = "invoice_detail";
	static final String TABLE_RECEIPT = "receipt";
	static final String TABLE_PAPER_SETTING = "paper_setting";
	static final String TABLE_PAPER_TEMP_STOP = "paper_temp_stop";
	static final String TABLE_USER_PERMISSION = "user_permission";
	static final String TABLE_FUNCTION_DETAILS = "function_details";
	static final String TABLE_DEVICE = "device";
	static final String TABLE_DRIVER = "driver";
	static final String TABLE_DELIVERY_MAN = "delivery_man";

	/********************************
	 * DATABASE COLUMN NAMES
	 ********************************/
	static final String COL_ID = "s_id";
	/**
	 * Column values are snake_case, and COL_ID maps to s_id rather than id. Some text recurs
	 * across groups: block is both COL_BLOCK and BLOCK, and address1 is COL_ADDRESS1, ADDRESS1 and
	 * PREF_ADDRESS1. Each is a separate literal, so editing one leaves the others unchanged.
	 */
	static final String COL_NAME = "name";
	static final String COL_USER_NAME = "user_name";
	static final String COL_CREATE_USER = "create_user";
	static final String COL_MODIFY_USER = "modify_user";
	static final String COL_CREATE_DATE = "create_date";
	static final String COL_MODIFY_DATE = "modify_date";
	static final String COL_IS_MODIFIED = "is_modified";
	static final String COL_PASSWORD = "password";
	static final String COL_USER_GROUP_CODE = "user_group_code";
	static final String COL_BLOCK = "block";
	static final String COL_UNIT_NO = "unit_no";
	static final String COL_ZONE = "zone";
	static final String COL_POSTAL_CODE = "postal_code";
	static final String COL_ADDRESS1 = "address1";
	static final String COL_ADDRESS2 = "address2";
	static final String COL_CUSTOMER_TYPE = "customer_type";
	static final String COL_CUSTOMER_CODE = "customer_code";
	static final String COL_PAPER_CODE = "paper_code";
	static final String COL_CUSTOMER_NAME = "customer_name";
	static final String COL_CONTACT_NO = "contact_no";
	static final String COL_CREDIT_AMOUNT = "credit_amount";
	static final String COL_BALANCE_AMOUNT = "balance_amount";
	static final String COL_CUSTOMER_ROUTE = "customer_route";
	static final String COL_CUSTOMER_GROUP = "customer_group";
	static final String COL_REMARKS = "remarks";
	static final String COL_START_DATE = "start_date";
	static final String COL_END_DATE = "end_date";
	static final String COL_RETURN_QTY = "return_qty";
	static final String COL_ADD_QTY = "add_qty";
	static final String COL_TOTAL_PRICE = "total_price";
	static final String COL_PRICE = "price";
	static final String COL_PRICE_CODE = "price_code";
	static final String COL_VENDOR_CODE = "vendor_code";
	static final String COL_COMMISSION = "commission";
	static final String COL_QTY = "qty";
	static final String COL_ISSUED_QTY = "issued_qty";
	/**
	 * Invoice and receipt numbering each have matching columns for number, prefix and next number.
	 * Only invoices also have a format column; receipts have none.
	 */
	static final String COL_INVOICE_NO = "invoice_no";
	static final String COL_INVOICE_PREFIX = "invoice_prefix";
	static final String COL_NEXT_INVOICE_NO = "next_invoice_no";
	static final String COL_INVOICE_FORMAT = "invoice_format";
	static final String COL_RECEIPT_NO = "receipt_no";
	static final String COL_RECEIPT_PREFIX = "receipt_prefix";
	static final String COL_NEXT_RECEIPT_NO = "next_receipt_no";
	static final String COL_ROUTE_CODE = "route_code";
	static final String COL_PAY_MODE = "pay_mode";
	static final String COL_PAID_AMOUNT = "paid_amount";
	static final String COL_PRODUCT_CODE = "product_code";
	static final String COL_PRODUCT_NAME = "product_name";
	static final String COL_PRODUCT_TYPE = "product_type";
	static final String COL_PRODUCT_DISPLAY_ORDER = "product_display_order";
	static final String COL_SUB_TOTAL = "sub_total";
	static final String COL_NET_TOTAL = "net_total";
	static final String COL_RECEIPT_DATE = "receipt_date";
	static final String COL_INVOICE_DATE = "invoice_date";
	static final String COL_DELIVERY_MAN_CODE = "delivery_man_code";
	static final String COL_DRIVER_CODE = "driver_code";
	/**
	 * One column per weekday, in Monday-to-Sunday order, followed by public_holiday.
	 */
	static final String COL_MONDAY = "monday";
	static final String COL_TUESDAY = "tuesday";
	static final String COL_WEDNESDAY = "wednesday";
	static final String COL_THURSDAY = "thursday";
	static final String COL_FRIDAY = "friday";
	static final String COL_SATURDAY = "saturday";
	static final String COL_SUNDAY = "sunday";
	static final String COL_PUBLIC_HOLIDAY = "public_holiday";
	static final String COL_SALES_TYPE = "sales_type";
	static final String COL_DROP_POINT = "drop_point";
	static final String COL_DELIVERY_CHARGES = "delivery_charges";
	static final String COL_PRINT_COPIES = "print_copies";
	static final String COL_DELIVERY_REMARKS = "delivery_remarks";
	static final String COL_SHOW_ONLY_ORDER_PAPER = "show_only_order_paper";
	static final String COL_FROM_DATE = "from_date";
	static final String COL_TO_DATE = "to_date";

	/********************************
	 * FIELD KEYS
	 ********************************/
	static final String UNIT_NO = "unitNo";
	/**
	 * Field keys use camelCase text, while the column names above use snake_case. ZONE_NAME is the
	 * exception, with the snake_case value zone_name.
	 */
	static final String BLOCK = "block";
	static final String ZONE = "zone";
	static final String ADDRESS1 = "address1";
	static final String ADDRESS2 = "address2";
	static final String ROUTE = "route";
	static final String DROP_POINT = "dropPoint";
	static final String CUSTOMER_TYPE = "customerType";
	static final String CUSTOMER_CODE = "customerCode";
	static final String CUSTOMER_NAME = "customerName";
	static final String CUSTOMER_GROUP = "customerGroup";
	static final String DELIVERY_MAN = "deliveryMan";
	static final String DRIVER = "driver";

	static final String ZONE_NAME = "zone_name";
	/**
	 * These hold the same words as COL_FROM_DATE and COL_TO_DATE, but in camelCase. Pick the
	 * constant from the group that matches where the text is used.
	 */
	static final String FROM_DATE = "fromDate";
	static final String TO_DATE = "toDate";

	/********************************
	 * DATABASE CONSTANTS
	 ********************************/
	static final String DATABASE_NAME = "newspaper_tracking";
	static final int DATABASE_VERSION = 1;

	/********************************
	 * SEARCH TYPES
	 ********************************/
	static final int SEARCH_PRINTER = 5000;
	/**
	 * Search type codes run consecutively from 5000 (printer) to 5011, so the next free code is
	 * 5012.
	 */
	static final int SEARCH_VENDOR = 5001;
	static final int SEARCH_PRODUCT_GROUP = 5002;
	static final int SEARCH_PRODUCT = 5003;
	static final int SEARCH_CUSTOMER = 5004;
	static final int SEARCH_RETAIL_CUSTOMER = 5005;
	static final int SEARCH_BLOCK = 5006;
	static final int SEARCH_UNIT_NO = 5007;
	static final int SEARCH_DROP_POINT = 5008;
	static final int SEARCH_ADDRESS = 5009;
	static final int SEARCH_DRIVER = 5010;
	static final int SEARCH_DELIVERY_MAN = 5011;

	/********************************
	 * EXTRAS
	 ********************************/
	static final String CALLING_ACTIVITY = "CallingActivity";

	/********************************
	 * DIALOG
	 ********************************/
	static final int DATE_DIALOG_ID = 2000;
	/**
	 * The dialog and Bluetooth ids sit in the 2000 range, apart from the activity and search
	 * codes. CALLING_ACTIVITY above is a string extras key, not a numeric code.
	 */
	static final int ENABLE_BLUETOOTH = 2001;

	/**
	 * Each separator is a single character. ^ is a regular-expression anchor, so splitting on it
	 * with String.split needs quoting, for example with Pattern.quote; !, / and - have no special
	 * meaning in a split pattern.
	 */
	static final String COLUMN_SEPARATOR = "^";
	static final String LINE_SEPARATOR = "!";
	/**
	 * DATE_SEPARATOR is / and SQL_DATE_SEPARATOR is -. Text joined with one of them must be split
	 * with the same one.
	 */
	static final String DATE_SEPARATOR = "/";
	static final String SQL_DATE_SEPARATOR = "-";
	static final String TEST_WEBSERVICE_URL = "http://api.example:8080/ServiceAPI/NTAPI.asmx";
}
