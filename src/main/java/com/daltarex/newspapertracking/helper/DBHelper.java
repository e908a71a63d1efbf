/*
 * Keeps the app's local SQLite data: it creates twenty tables, takes in master data row by row,
 * answers lookups as hand-built JSON array strings, and records invoices, receipts and paper
 * returns inside transactions. Every method works through the one db handle opened in the
 * constructor, so after closeDB nothing else may run until openDB. New or changed invoice, detail
 * and receipt rows carry is_modified = 1, and the getModified methods export them as caret- and
 * bang-delimited text. invoicesUploaded and receiptsUploaded then clear those flags, so they must
 * run only after that export. Invoice and receipt numbers come from the first row of the device
 * table: the getNext methods read a number and the private update methods raise it afterwards,
 * inside the same transaction.
 */
package com.daltarex.newspapertracking.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.util.Util;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Read methods catch only SQLException: on that error they still return the bracketed text built
 * so far, at least "[]", and other runtime exceptions reach the caller.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBHelper";
	/**
	 * Shared handle for every method except truncateTables and the lifecycle callbacks, which get
	 * their handle elsewhere; closeDB closes it and openDB replaces it.
	 */
	private SQLiteDatabase db;
	/**
	 * Supplies getUserId for the modify_user stamps written by saveReceipt, savePaperReturn,
	 * createInvoice and editInvoice.
	 */
	private SettingsManager settings;

	public DBHelper(Context context) {
		// When Constants.DATABASE_VERSION is higher than the version stored on the device,
		// SQLiteOpenHelper calls onUpgrade, which drops every table, so all local data is lost on
		// such an update.
		super(context, "newspaper_tracking", null, Constants.DATABASE_VERSION);
		settings = new SettingsManager(context);
		// Opening here makes SQLiteOpenHelper run onCreate on first launch, or onUpgrade after a
		// version change, before any other method can touch the tables.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	/** Free text as it may stand between the quotes of a JSON string (quotes, backslashes escaped); null stays null. */
	private static String json(String text) {
		if (text == null) {
			return null;
		}
		// JSONObject.quote adds surrounding quotes and escapes the content, and the substring
		// drops just those two outer quotes; for the text a"b the result is a\"b. Callers append
		// the result, and a null appended to a StringBuilder becomes the four letters null.
		String quoted = JSONObject.quote(text);
		return quoted.substring(1, quoted.length() - 1);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both version numbers are ignored: every upgrade is a full drop and rebuild, with no data
		// migration.
		deleteTables(db);
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {

		// Money and quantity columns are FLOAT or INTEGER while the add methods pass strings;
		// SQLite column affinity stores a numeric string such as "1.20" as a number. product,
		// price_code, paper_setting, paper_temp_stop and invoice_detail have no key, so adding a
		// row twice keeps both copies. user_permission.name holds a function_details s_id, which
		// is how getUserPermission joins them. The device table is read through its first row and
		// updated with no WHERE, so it is expected to hold one row.
		final String CREATE_USERS_TABLE              = "CREATE TABLE users (s_id TEXT PRIMARY KEY NOT NULL, user_name TEXT, password TEXT, user_group_code TEXT);";
		final String CREATE_USER_PERMISSION_TABLE    = "CREATE TABLE user_permission (s_id  TEXT NOT NULL, name INTEGER);";
		final String CREATE_FUNCTION_DETAILS_TABLE   = "CREATE TABLE function_details (s_id  INTEGER PRIMARY KEY NOT NULL, name TEXT);";
		final String CREATE_ZONE_TABLE               = "CREATE TABLE zone (s_id TEXT PRIMARY KEY NOT NULL, name TEXT);";
		final String CREATE_ROUTE_TABLE              = "CREATE TABLE route (s_id  TEXT PRIMARY KEY NOT NULL, name TEXT);";
		final String CREATE_PRODUCT_GROUP_TABLE      = "CREATE TABLE product_group (s_id  TEXT PRIMARY KEY NOT NULL, name TEXT);";
		final String CREATE_PRODUCT_TABLE            = "CREATE TABLE product (product_code TEXT, product_name TEXT, product_type TEXT, product_display_order INTEGER, monday FLOAT, tuesday FLOAT, wednesday FLOAT, thursday FLOAT, friday FLOAT, saturday FLOAT, sunday FLOAT);";
		final String CREATE_PRICE_CODE_TABLE         = "CREATE TABLE price_code (price_code  TEXT , product_code TEXT, product_name TEXT, monday FLOAT, tuesday FLOAT, wednesday FLOAT, thursday FLOAT, friday FLOAT, saturday FLOAT, sunday FLOAT);";
		final String CREATE_PAPER_SETTING_TABLE      = "CREATE TABLE paper_setting (customer_code  TEXT , product_code TEXT, delivery_charges FLOAT, monday FLOAT, tuesday FLOAT, wednesday FLOAT, thursday FLOAT, friday FLOAT, saturday FLOAT, sunday FLOAT, public_holiday FLOAT, start_date TEXT, end_date TEXT);";
		final String CREATE_PAPER_TEMP_STOP_TABLE    = "CREATE TABLE paper_temp_stop (customer_code  TEXT , product_code TEXT, from_date TEXT, to_date TEXT);";
		final String CREATE_VENDOR_TABLE             = "CREATE TABLE vendor (s_id  TEXT PRIMARY KEY NOT NULL, name TEXT);";
		final String CREATE_DRIVER_TABLE             = "CREATE TABLE driver (s_id  TEXT PRIMARY KEY NOT NULL, name TEXT);";
		final String CREATE_DELIVERY_MAN_TABLE       = "CREATE TABLE delivery_man (s_id  TEXT PRIMARY KEY NOT NULL, name TEXT);";
		final String CREATE_DROP_POINT_TABLE         = "CREATE TABLE drop_point (s_id  TEXT PRIMARY KEY NOT NULL, name TEXT);";
		final String CREATE_PAY_MODE_TABLE           = "CREATE TABLE pay_mode (pay_mode  TEXT PRIMARY KEY NOT NULL);";
		final String CREATE_CUSTOMER_TABLE           = "CREATE TABLE customer (customer_code  TEXT PRIMARY KEY NOT NULL, customer_name TEXT, customer_type TEXT, customer_group TEXT, customer_route TEXT, block TEXT, unit_no TEXT, address1 TEXT, address2 TEXT, postal_code TEXT, contact_no TEXT, remarks TEXT, delivery_remarks TEXT, zone TEXT, drop_point TEXT, delivery_charges TEXT, driver_code TEXT, delivery_man_code TEXT, vendor_code TEXT, price_code TEXT, commission TEXT, invoice_format TEXT, print_copies TEXT, show_only_order_paper TEXT);";
		final String CREATE_INVOICE_TABLE            = "CREATE TABLE invoice (invoice_no  TEXT PRIMARY KEY NOT NULL, invoice_date TEXT, customer_code TEXT, net_total FLOAT, paid_amount FLOAT, balance_amount FLOAT, credit_amount FLOAT, sub_total FLOAT, sales_type TEXT, remarks TEXT, delivery_charges FLOAT, commission FLOAT, modify_user TEXT, modify_date TEXT, is_modified INTEGER DEFAULT 0);";
		final String CREATE_INVOICE_DETAIL_TABLE     = "CREATE TABLE invoice_detail (invoice_no  TEXT, product_code TEXT, issued_qty INTEGER, add_qty INTEGER, return_qty INTEGER, qty INTEGER, price FLOAT, total_price FLOAT, is_modified INTEGER DEFAULT 0);";
		final String CREATE_RECEIPT_TABLE            = "CREATE TABLE receipt (receipt_no  TEXT PRIMARY KEY NOT NULL, receipt_date TEXT, customer_code TEXT, invoice_no TEXT, net_total FLOAT, paid_amount FLOAT, credit_amount FLOAT, pay_mode TEXT, create_user TEXT, create_date TEXT, modify_user TEXT, modify_date TEXT, route_code TEXT, is_modified INTEGER DEFAULT 0);";
		final String CREATE_DEVICE_TABLE             = "CREATE TABLE device (next_invoice_no  INTEGER, next_receipt_no INTEGER, invoice_prefix TEXT, receipt_prefix TEXT, is_modified INTEGER DEFAULT 0);";

		// All statements share one try, so the first failure stops the rest and later tables are
		// not created; the printed stack trace is the only sign.
		try {
			db.execSQL(CREATE_USERS_TABLE);
			db.execSQL(CREATE_USER_PERMISSION_TABLE);
			db.execSQL(CREATE_FUNCTION_DETAILS_TABLE);
			db.execSQL(CREATE_ZONE_TABLE);
			db.execSQL(CREATE_ROUTE_TABLE);
			db.execSQL(CREATE_PRODUCT_GROUP_TABLE);
			db.execSQL(CREATE_PRODUCT_TABLE);
			db.execSQL(CREATE_PAPER_SETTING_TABLE);
			db.execSQL(CREATE_PAPER_TEMP_STOP_TABLE);
			db.execSQL(CREATE_PRICE_CODE_TABLE);
			db.execSQL(CREATE_VENDOR_TABLE);
			db.execSQL(CREATE_DRIVER_TABLE);
			db.execSQL(CREATE_DELIVERY_MAN_TABLE);
			db.execSQL(CREATE_DROP_POINT_TABLE);
			db.execSQL(CREATE_PAY_MODE_TABLE);
			db.execSQL(CREATE_CUSTOMER_TABLE);
			db.execSQL(CREATE_INVOICE_TABLE);
			db.execSQL(CREATE_INVOICE_DETAIL_TABLE);
			db.execSQL(CREATE_RECEIPT_TABLE);
			db.execSQL(CREATE_DEVICE_TABLE);
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}	
	}

	private void deleteTables(SQLiteDatabase db) {
		// DROP TABLE has no IF EXISTS here: a missing table raises SQLException, the remaining
		// drops are skipped, and the following createTables then stops at the first table that
		// still exists.
		try {
			db.execSQL("DROP TABLE users;");
			db.execSQL("DROP TABLE user_permission;");
			db.execSQL("DROP TABLE function_details;");
			db.execSQL("DROP TABLE zone;");
			db.execSQL("DROP TABLE route;");
			db.execSQL("DROP TABLE product_group;");
			db.execSQL("DROP TABLE product;");
			db.execSQL("DROP TABLE paper_setting;");
			db.execSQL("DROP TABLE paper_temp_stop;");
			db.execSQL("DROP TABLE price_code;");
			db.execSQL("DROP TABLE vendor;");
			db.execSQL("DROP TABLE driver;");
			db.execSQL("DROP TABLE delivery_man;");
			db.execSQL("DROP TABLE drop_point;");
			db.execSQL("DROP TABLE pay_mode;");
			db.execSQL("DROP TABLE customer;");
			db.execSQL("DROP TABLE invoice;");
			db.execSQL("DROP TABLE invoice_detail;");
			db.execSQL("DROP TABLE receipt;");
			db.execSQL("DROP TABLE device;");
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties every table, including users, device counters and unsent rows flagged is_modified,
	 * by dropping and recreating them. The handle comes from getWritableDatabase, not from the db
	 * field.
	 */
	public void truncateTables() {
		deleteTables(this.getWritableDatabase());
		createTables(this.getWritableDatabase());
	}

	/**
	 * SQLiteDatabase.insert reports a failed insert, such as a repeated s_id on the primary key,
	 * by returning -1, so the method returns false in that case as well as after a caught
	 * SQLException.
	 */
	public boolean addUser(String id, String userName, String password, String groupCode) {
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("s_id", id);
		values.put("user_name", userName);
		values.put("password", password);
		values.put("user_group_code", groupCode);
		try {
			insertId = db.insert("users", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;
	}

	/**
	 * tableId is used directly as the table name; the table needs s_id and name columns, as zone,
	 * route, product_group, vendor, driver, delivery_man, drop_point, function_details and
	 * user_permission have. Those with an s_id primary key reject a repeated id and return false.
	 */
	public boolean addDataToTable(String tableId, String id, String name) {
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("s_id", id);
		values.put("name", name);
		try {
			insertId = db.insert(tableId, null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;
	}

	/**
	 * The counters arrive as strings and are stored as integers through column affinity. Each call
	 * adds another row, while the counter methods read only the first row and update every row, so
	 * this is meant to run once on an empty device table.
	 */
	public boolean addDeviceDetail(String nextInvoiceNo, String nextReceiptNo, String invoicePrefix, String receiptPrefix) {
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("next_invoice_no", nextInvoiceNo);
		values.put("next_receipt_no", nextReceiptNo);
		values.put("invoice_prefix", invoicePrefix);
		values.put("receipt_prefix", receiptPrefix);
		try {
			insertId = db.insert("device", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;
	}

	/**
	 * pay_mode is the primary key, so adding an existing mode returns false.
	 */
	public boolean addPayMode(String paymode) {
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("pay_mode", paymode);
		try {
			insertId = db.insert("pay_mode", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;
	}

	/**
	 * One row per price code and product, with a price for each weekday; getProductsForCustomer
	 * and getInvoiceDetail read these rows in preference to the product's own day prices.
	 */
	public boolean addPriceCode(String code, String productCode, String productName, String monday, String tuesday, String wednesday, String thursday, String friday, String saturday, String sunday) {
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("price_code", code);
		values.put("product_code", productCode);
		values.put("product_name", productName);
		values.put("monday", monday);
		values.put("tuesday", tuesday);
		values.put("wednesday", wednesday);
		values.put("thursday", thursday);
		values.put("friday", friday);
		values.put("saturday", saturday);
		values.put("sunday", sunday);
		try {
			insertId = db.insert("price_code", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;
	}

	/**
	 * The weekday columns hold the default price for each day, used when a customer's price code
	 * has no row for the product. productDispOrder is stored as INTEGER and drives the ORDER BY in
	 * the product and invoice queries.
	 */
	public boolean addProduct(String productCode, String productName, String productType, String productDispOrder,
			String monday, String tuesday, String wednesday, String thursday, String friday, String saturday, String sunday) {
		
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("product_code", productCode);
		values.put("product_name", productName);
		values.put("product_type", productType);
		values.put("product_display_order", productDispOrder);
		values.put("monday", monday);
		values.put("tuesday", tuesday);
		values.put("wednesday", wednesday);
		values.put("thursday", thursday);
		values.put("friday", friday);
		values.put("saturday", saturday);
		values.put("sunday", sunday);
		try {
			insertId = db.insert("product", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;
	}

	/**
	 * Every column here is TEXT, including delivery_charges and commission; getCommission and
	 * getDeliveryCharges read them back with getDouble. A repeated customer_code violates the
	 * primary key and returns false.
	 */
	public boolean addCustomer(String custCode, String custName, String custType, String custGroup,
			String custRoute, String block, String unitNo, String custAddress1, String custAddress2, String postalCode, String custContactNo, 
			String custRemarks, String custDeliveryRemarks, String custZone, String dropPoint, String deliveryCharges, 
			String driverCode, String deliveryManCode, String vendorCode, String priceCode, String commission, String invoiceFormat, String printCopies, String showOnlyOrderPaper) {
		
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("customer_code", custCode);
		values.put("customer_name", custName);
		values.put("customer_type", custType);
		values.put("customer_group", custGroup);
		values.put("customer_route", custRoute);
		values.put("block", block);
		values.put("unit_no", unitNo);
		values.put("address1", custAddress1);
		values.put("address2", custAddress2);
		values.put("postal_code", postalCode);
		values.put("contact_no", custContactNo);
		values.put("remarks", custRemarks);
		values.put("delivery_remarks", custDeliveryRemarks);
		values.put("zone", custZone);
		values.put("drop_point", dropPoint);
		values.put("delivery_charges", deliveryCharges);
		values.put("driver_code", driverCode);
		values.put("delivery_man_code", deliveryManCode);
		values.put("vendor_code", vendorCode);
		values.put("price_code", priceCode);
		values.put("commission", commission);
		values.put("invoice_format", invoiceFormat);
		values.put("print_copies", printCopies);
		values.put("show_only_order_paper", showOnlyOrderPaper);
		try {
			insertId = db.insert("customer", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;
	}

	/**
	 * Rows stored this way keep the default is_modified = 0, so they are not exported again by
	 * getModifiedInvoiceHeaders, unlike rows written by createInvoice.
	 */
	public boolean addInvoice(String no, String date, String customerCode, String netTotal, String amountPaid,
			String amountOwing, String creditAmount, String subTotal, String salesType, String remarks, 
			String deliveryCharges, String commission) {
		
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("invoice_no", no);
		// Dates are stored in the form Util.toSqlDateFormat produces, and the BETWEEN filters and
		// date ORDER BY clauses compare that stored text; getInvoiceDetail also splits this value
		// on '-'.
		values.put("invoice_date", Util.toSqlDateFormat(date));
		values.put("customer_code", customerCode);
		values.put("net_total", netTotal);
		values.put("paid_amount", amountPaid);
		values.put("balance_amount", amountOwing);
		values.put("credit_amount", creditAmount);
		values.put("sub_total", subTotal);
		values.put("sales_type", salesType);
		values.put("remarks", remarks);
		values.put("delivery_charges", deliveryCharges);
		values.put("commission", commission);
		try {
			insertId = db.insert("invoice", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;

	}

	/**
	 * qty is kept as issued plus added minus returned by savePaperReturn, and total_price as qty
	 * times price; this method stores whatever values it is given.
	 */
	public boolean addInvoiceDetail(String invoiceNo, String productCode, String issuedQty, String addQty, String returnQty, String qty, String price, String totalPrice) {
		
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("invoice_no", invoiceNo);
		values.put("product_code", productCode);
		values.put("issued_qty", issuedQty);
		values.put("add_qty", addQty);
		values.put("return_qty", returnQty);
		values.put("qty", qty);
		values.put("price", price);
		values.put("total_price", totalPrice);
		
		try {
			insertId = db.insert("invoice_detail", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;

	}

	/**
	 * Both dates go through toSqlDateFormat, and getPaperSettingByCustomerCode converts them back
	 * with toAppDateFormat.
	 */
	public boolean addPaperSetting(String customerCode, String productCode, String deliveryCharge,
			String monday, String tuesday, String wednesday, String thursday, String friday, String saturday, String sunday,
			String publicHoliday, String startDate, String endDate) {
		
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("customer_code", customerCode);
		values.put("product_code", productCode);
		values.put("delivery_charges", deliveryCharge);
		values.put("monday", monday);
		values.put("tuesday", tuesday);
		values.put("wednesday", wednesday);
		values.put("thursday", thursday);
		values.put("friday", friday);
		values.put("saturday", saturday);
		values.put("sunday", sunday);
		values.put("public_holiday", publicHoliday);
		values.put("start_date", Util.toSqlDateFormat(startDate));
		values.put("end_date", Util.toSqlDateFormat(endDate));
		try {
			insertId = db.insert("paper_setting", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;
	}

	/**
	 * Stored dates are converted; getPaperTempStop compares its own arguments with these stored
	 * values as text.
	 */
	public boolean addPaperTempStop(String customerCode, String productCode, String fromDate, String toDate) {
		
		long insertId = -1;
		ContentValues values = new ContentValues();
		values.put("customer_code", customerCode);
		values.put("product_code", productCode);
		values.put("from_date", Util.toSqlDateFormat(fromDate));
		values.put("to_date", Util.toSqlDateFormat(toDate));
		try {
			insertId = db.insert("paper_temp_stop", null, values);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		return insertId != -1;
	}

	/**
	 * The user code matches case-insensitively and the password exactly. Only a single matching
	 * row gives Result True with the stored group; no match, or several codes differing only in
	 * case, gives False with an empty group. Example: a row ADMIN with password pw and the call
	 * ("admin", "pw") gives [{"Result":"True","UserGroup":"<group>"}]. After a SQLException the
	 * answer is just "[]".
	 */
	public String isUserValid(String userCode, String password) {
		StringBuilder result = new StringBuilder("[");

		try {
			Cursor c = db.query("users", null, "s_id = ? COLLATE NOCASE AND password = ?", new String[] { userCode, password }, null, null, null);
			if(c.getCount() == 1) {
				c.moveToFirst();
				// The group code is appended without json escaping, so a quote in it would break
				// the JSON text.
				result.append("{\"Result\":\"True\",\"UserGroup\":\"" + c.getString(c.getColumnIndex("user_group_code")) + "\"}");
			}
			else {
				result.append("{\"Result\":\"False\",\"UserGroup\":\"\"}");
			}
			
			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		result.append("]");
		
		Log.d(TAG, "User Validation : " + result.toString());
		return result.toString();
	}

	/**
	 * Lists every function once with a True or False flag for the given group. The first SELECT
	 * takes functions that have no permission row for the group and labels them 'False'; the UNION
	 * adds the granted ones as 'True'. Example: functions 1, 2 and 3 with one permission row (G,
	 * 2) give 1 False, 3 False and 2 True. With no ORDER BY the row order is whatever SQLite
	 * returns.
	 */
	public String getUserPermission(String userGroup) {
		StringBuilder result = new StringBuilder("[");

		try {
			String sql = "SELECT function_details.s_id AS code, function_details.name AS name, 'False' AS result FROM function_details WHERE function_details.s_id NOT IN "
				+ "(SELECT function_details.s_id FROM user_permission JOIN function_details ON function_details.s_id = user_permission.name WHERE user_permission.s_id = ? COLLATE NOCASE) UNION "
				+ "SELECT function_details.s_id AS code, function_details.name AS name, 'True' AS result FROM user_permission JOIN  function_details ON function_details.s_id = user_permission.name "
				+ "WHERE user_permission.s_id = ? COLLATE NOCASE";

			// The group code is bound twice, once for each user_permission.s_id placeholder, and
			// both comparisons ignore case.
			Cursor c = db.rawQuery(sql, new String[] { userGroup, userGroup });
			// moveToFirst on an empty cursor leaves isAfterLast true, so no rows give "[]". The
			// comma check below puts a comma between objects but not after the last one; every
			// list method here uses the same loop.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"FormCode\":\"").append(c.getString(c.getColumnIndex("code")))
				      .append("\",\"FormName\":\"").append(json(c.getString(c.getColumnIndex("name"))))
				      .append("\",\"Result\":\"").append(c.getString(c.getColumnIndex("result")))
				      .append("\"}");

				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		result.append("]");
		
		Log.d(TAG, "User Permissions : " + result.toString());

		return result.toString();
	}

	/**
	 * Returns ID and Name for every row of the named table, in SQLite's order. The table must have
	 * s_id and name columns, because the loop reads both by name.
	 */
	public String getDataFromTable(String tableId) {
		StringBuilder result = new StringBuilder("[");
		try {
			Cursor c = db.query(tableId, null, null, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
					  .append("\"ID\":\"").append(c.getString(c.getColumnIndex("s_id")))
					  .append("\", \"Name\":\"").append(json(c.getString(c.getColumnIndex("name"))))
					  .append("\"}");
				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		result.append("]");
		
		Log.d(TAG, tableId + " : " + result.toString());
		
		return result.toString();
	}

	/**
	 * Each object carries one pay_mode value, unescaped, in table order.
	 */
	public String getPayMode() {
		StringBuilder result = new StringBuilder("[");

		try {
			Cursor c = db.query("pay_mode", null, null, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
					  .append("\"Paymode\":\"")
					  .append(c.getString(c.getColumnIndex("pay_mode")))
					  .append("\"}");

				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		result.append("]");
		
		Log.d(TAG, "Paymodes : " + result.toString());

		return result.toString();
	}

	/**
	 * Builds the WHERE clause only from the filters that are not null or empty; with neither,
	 * where stays null and every customer is read. Example: block "12" alone gives where "block =
	 * ?" with args ["12"], because the empty prefix replaces the null before "block = ?" is added.
	 */
	public String getBlockAndUnitNo(String zoneCode, String blockNo) {
		String where = null;
		List<String> args = new ArrayList<String>();
		if (zoneCode != null && !zoneCode.equals("")) {
			where = "zone = ?";
			args.add(zoneCode);
		}
		if (blockNo != null && !blockNo.equals("")) {
			where = where != null ? where + " AND " : "";
			where += "block = ?";
			args.add(blockNo);
		}

		StringBuilder result = new StringBuilder("[");
		try {
			// GROUP BY unit_no returns one row per distinct unit number; block is not grouped, so
			// for a unit number found in several blocks SQLite takes block from one of those rows.
			Cursor c = db.query("customer", new String[] { "block", "unit_no" }, where, args.toArray(new String[args.size()]), "unit_no", null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{").append("\"BlockNo\":\"")
					  .append(c.getString(c.getColumnIndex("block")))
					  .append("\", \"UnitNo\":\"")
					  .append(c.getString(c.getColumnIndex("unit_no")))
					  .append("\"}");
				if (!c.isLast()) {
					result.append(",");
				}
				c.moveToNext();
			}
			
			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		result.append("]");
		
		Log.d(TAG, "Blocks : " + result.toString());
		
		return result.toString();
	}

	/**
	 * The customer_group = 'RS' filter always applies; the zone condition is added only when a
	 * zone is given. Escaping through json is applied only to the name.
	 */
	public String getRetailCustomers(String zoneCode) {
		String where = "customer_group = 'RS'";
		List<String> args = new ArrayList<String>();
		if (zoneCode != null && !zoneCode.equals("")) {
			where += " AND zone = ?";
			args.add(zoneCode);
		}

		StringBuilder result = new StringBuilder("[");
		try {
			Cursor c = db.query("customer", null, where, args.toArray(new String[args.size()]), null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"ID\":\"")
				      .append(c.getString(c.getColumnIndex("customer_code")))
				      .append("\", \"Name\":\"")
				      .append(json(c.getString(c.getColumnIndex("customer_name"))))
				      .append("\", \"Commission\":\"")
				      .append(c.getString(c.getColumnIndex("commission")))
				      .append("\", \"Zone\":\"")
				      .append(c.getString(c.getColumnIndex("zone")))
				      .append("\", \"PriceCode\":\"")
				      .append(c.getString(c.getColumnIndex("price_code")))
				      .append("\", \"ShowOnlyOrderPaper\":\"")
				      .append(c.getString(c.getColumnIndex("show_only_order_paper")))
				      .append("\"}");
				if (!c.isLast()) {
					result.append(",");
				}
				
				c.moveToNext();
			}
			
			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Retail Customers : " + result.toString());
		
		return result.toString();
	}

	/**
	 * Each non-empty filter adds an exact-match AND condition with its own placeholder, and
	 * TextUtils.isEmpty treats null and "" alike. Example: zone "Z1" and custType "T" give "zone =
	 * ? AND customer_type = ?" with ["Z1", "T"]; no filters give a null where and all customers.
	 * There is no ORDER BY.
	 */
	public String getCustomers(String zoneCode, String blockNo, String custRoute, String custCode, String custType, String custGroup, String custDrop, String custAddress) {
		String where = null;
		List<String> args = new ArrayList<String>();
		if (!TextUtils.isEmpty(zoneCode)) {
			where = "zone = ?";
			args.add(zoneCode);
		}
		if (!TextUtils.isEmpty(blockNo)) {
			where = where != null ? where + " AND " : "";
			where += "block = ?";
			args.add(blockNo);
		}
		if (!TextUtils.isEmpty(custRoute)) {
			where = where != null ? where + " AND " : "";
			where += "customer_route = ?";
			args.add(custRoute);
		}
		if (!TextUtils.isEmpty(custCode)) {
			where = where != null ? where + " AND " : "";
			where += "customer_code = ?";
			args.add(custCode);
		}
		if (!TextUtils.isEmpty(custType)) {
			where = where != null ? where + " AND " : "";
			where += "customer_type = ?";
			args.add(custType);
		}
		if (!TextUtils.isEmpty(custGroup)) {
			where = where != null ? where + " AND " : "";
			where += "customer_group = ?";
			args.add(custGroup);
		}
		if (!TextUtils.isEmpty(custDrop)) {
			where = where != null ? where + " AND " : "";
			where += "drop_point = ?";
			args.add(custDrop);
		}
		if (!TextUtils.isEmpty(custAddress)) {
			where = where != null ? where + " AND " : "";
			where += "address1 = ?";
			args.add(custAddress);
		}
	
		StringBuilder result = new StringBuilder("[");
		try {
			// The argument array is built in the same order as the placeholders were appended,
			// which keeps each value bound to its own condition.
			Cursor c = db.query("customer", null, where, args.toArray(new String[args.size()]), null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"CustomerCode\":\"")
				      .append(c.getString(c.getColumnIndex("customer_code")))
				      .append("\", \"CustomerName\":\"")
				      .append(json(c.getString(c.getColumnIndex("customer_name"))))
				      .append("\", \"CustomerType\":\"")
				      .append(c.getString(c.getColumnIndex("customer_type")))
				      .append("\", \"CustomerGroup\":\"")
				      .append(c.getString(c.getColumnIndex("customer_group")))
				      .append("\", \"CustomreRoute\":\"")
				      .append(c.getString(c.getColumnIndex("customer_route")))
				      .append("\", \"Block\":\"")
				      .append(c.getString(c.getColumnIndex("block")))
				      .append("\", \"UnitNo\":\"")
				      .append(c.getString(c.getColumnIndex("unit_no")))
				      .append("\", \"CustAddress1\":\"")
				      .append(json(c.getString(c.getColumnIndex("address1"))))
				      .append("\", \"CustAddress2\":\"")
				      .append(json(c.getString(c.getColumnIndex("address2"))))
				      .append("\", \"CustPostalCode\":\"")
				      .append(c.getString(c.getColumnIndex("postal_code")))
				      .append("\", \"CustContactNo\":\"")
				      .append(c.getString(c.getColumnIndex("contact_no")))
				      .append("\", \"CustRemarks\":\"")
				      .append(json(c.getString(c.getColumnIndex("remarks"))))
				      .append("\", \"CustDeliveryRemarks\":\"")
				      .append(json(c.getString(c.getColumnIndex("delivery_remarks"))))
				      .append("\", \"CustZone\":\"")
				      .append(c.getString(c.getColumnIndex("zone")))
				      .append("\", \"DropPoint\":\"")
				      .append(c.getString(c.getColumnIndex("drop_point")))
				      .append("\", \"DeliveryCharges\":\"")
				      .append(c.getString(c.getColumnIndex("delivery_charges")))
				      .append("\", \"DriverCode\":\"")
				      .append(c.getString(c.getColumnIndex("driver_code")))
				      .append("\", \"DeliveryManCode\":\"")
				      .append(c.getString(c.getColumnIndex("delivery_man_code")))
				      .append("\", \"VendorCode\":\"")
				      .append(c.getString(c.getColumnIndex("vendor_code")))
				      .append("\", \"PriceCode\":\"")
				      .append(c.getString(c.getColumnIndex("price_code")))
				      .append("\", \"Commission\":\"")
				      .append(c.getString(c.getColumnIndex("commission")))
				      .append("\", \"InvoiceFormat\":\"")
				      .append(c.getString(c.getColumnIndex("invoice_format")))
				      .append("\", \"PrintCopies\":\"")
				      .append(c.getString(c.getColumnIndex("print_copies")))
				      .append("\", \"ShowOnlyOrderPaper\":\"")
				      .append(c.getString(c.getColumnIndex("show_only_order_paper")))
				    .append("\"}");
				if (!c.isLast()) {
					result.append(",");
				}
				
				c.moveToNext();
			}
			
			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Customers : " + result.toString());
		
		return result.toString();
	}

	/**
	 * customerCode must match a customer row: getPriceCode reads its first row without checking,
	 * and the resulting cursor exception is not a SQLException, so it reaches the caller. The
	 * output adds fixed PHPrice "0.000", ShowOnInvoice "1" and an empty ProductGroup to every
	 * product.
	 */
	public String getProductsForCustomer(String customerCode) {
		StringBuilder result = new StringBuilder("[");

		try {
			String priceCode = getPriceCode(customerCode);
			
			// Products with a customer-specific price, then all remaining products at their default price
			String query = "SELECT price_code.product_code AS product_code, price_code.product_name AS product_name, price_code.monday AS monday, price_code.tuesday AS tuesday, price_code.wednesday AS wednesday, " +
					"price_code.thursday AS thursday, price_code.friday AS friday, price_code.saturday AS saturday, price_code.sunday AS sunday, " +
					"product_display_order AS product_display_order, product_type AS product_type FROM price_code JOIN product ON price_code.product_code = product.product_code WHERE price_code = ? " +
					"UNION SELECT product_code, product_name, monday, tuesday, wednesday, thursday, friday, saturday, sunday, " +
					"product_display_order, product_type FROM product WHERE product_code NOT IN " +
					"(SELECT product_code FROM price_code WHERE price_code = ? ) ORDER BY product_display_order " +
					"ASC";
			// Both placeholders take the customer's price code. Example: products P1 and P2 where
			// code C lists only P1: P1 comes out with the prices and name from price_code, and P2
			// with its own product prices, both sorted by product_display_order.
			Cursor c = db.rawQuery(query, new String[]{ priceCode, priceCode });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"ProductCode\":\"")
				      .append(c.getString(c.getColumnIndex("product_code")))
				      .append("\", \"ProductName\":\"")
				      .append(json(c.getString(c.getColumnIndex("product_name"))))
				      .append("\", \"ProductDispOrder\":\"")
				      .append(c.getString(c.getColumnIndex("product_display_order")))
				      .append("\", \"MondayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("monday")))
				      .append("\", \"TuesdayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("tuesday")))
				      .append("\", \"WednesdayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("wednesday")))
				      .append("\", \"ThursdayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("thursday")))
				      .append("\", \"FridayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("friday")))
				      .append("\", \"SaturdayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("saturday")))
				      .append("\", \"SundayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("sunday")))
				      .append("\", \"ProductType\":\"")
				      .append(c.getString(c.getColumnIndex("product_type")))
				      .append("\", \"PHPrice\":\"")
				      .append("0.000")
				      .append("\", \"ShowOnInvoice\":\"")
				      .append("1")
				      .append("\", \"ProductGroup\":\"")
				      .append("\"}");

				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Product for customer: " + result.toString());

		return result.toString();
	}

	/**
	 * The customer code matches case-insensitively, and the first matching row's price code is
	 * returned, possibly null. There is no try block, so cursor errors go to the caller.
	 */
	private String getPriceCode(String customerCode) {
		Cursor c = db.query("customer", new String[] { "price_code" }, "customer_code = ? COLLATE NOCASE", new String[] { customerCode }, null, null, null);
		c.moveToFirst();
		String priceCode = c.getString(c.getColumnIndex("price_code"));
		c.close();
		return priceCode;
	}

	/**
	 * Lists every product with its default day prices, unordered, with the same fixed PHPrice,
	 * ShowOnInvoice and ProductGroup values as getProductsForCustomer.
	 */
	public String getProducts() {
		StringBuilder result = new StringBuilder("[");

		try {
			Cursor c = db.query("product", null, null, null, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"ProductCode\":\"")
				      .append(c.getString(c.getColumnIndex("product_code")))
				      .append("\", \"ProductName\":\"")
				      .append(json(c.getString(c.getColumnIndex("product_name"))))
				      .append("\", \"ProductType\":\"")
				      .append(c.getString(c.getColumnIndex("product_type")))
				      .append("\", \"ProductDispOrder\":\"")
				      .append(c.getString(c.getColumnIndex("product_display_order")))
				      .append("\", \"MondayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("monday")))
				      .append("\", \"TuesdayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("tuesday")))
				      .append("\", \"WednesdayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("wednesday")))
				      .append("\", \"ThursdayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("thursday")))
				      .append("\", \"FridayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("friday")))
				      .append("\", \"SaturdayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("saturday")))
				      .append("\", \"SundayPrice\":\"")
				      .append(c.getString(c.getColumnIndex("sunday")))
				      .append("\", \"PHPrice\":\"")
				      .append("0.000")
				      .append("\", \"ShowOnInvoice\":\"")
				      .append("1")
				      .append("\", \"ProductGroup\":\"")
				      .append("\"}");
				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Products : " + result.toString());
		
		return result.toString();
	}

	/**
	 * The customer code matches case-insensitively; the public_holiday column goes out under the
	 * key PH, and both dates are converted back to the app format.
	 */
	public String getPaperSettingByCustomerCode(String customerCode) {
		StringBuilder result = new StringBuilder("[");
		try {
			Cursor c = db.query("paper_setting", null, "customer_code = ? COLLATE NOCASE", new String[]{customerCode}, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"CustomerCode\":\"")
				      .append(c.getString(c.getColumnIndex("customer_code")))
				      .append("\", \"ProductCode\":\"")
				      .append(c.getString(c.getColumnIndex("product_code")))
				      .append("\", \"DeliveryCharge\":\"")
				      .append(c.getString(c.getColumnIndex("delivery_charges")))
				      .append("\", \"Monday\":\"")
				      .append(c.getString(c.getColumnIndex("monday")))
				      .append("\", \"Tuesday\":\"")
				      .append(c.getString(c.getColumnIndex("tuesday")))
				      .append("\", \"Wednesday\":\"")
				      .append(c.getString(c.getColumnIndex("wednesday")))
				      .append("\", \"Thursday\":\"")
				      .append(c.getString(c.getColumnIndex("thursday")))
				      .append("\", \"Friday\":\"")
				      .append(c.getString(c.getColumnIndex("friday")))
				      .append("\", \"Saturday\":\"")
				      .append(c.getString(c.getColumnIndex("saturday")))
				      .append("\", \"Sunday\":\"")
				      .append(c.getString(c.getColumnIndex("sunday")))
				      .append("\", \"PH\":\"")
				      .append(c.getString(c.getColumnIndex("public_holiday")))
				      .append("\", \"StartDate\":\"")
				      .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("start_date"))))
				      .append("\", \"EndDate\":\"")
				      .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("end_date"))))
				      .append("\"}");

				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		result.append("]");
		
		Log.d(TAG, "Paper Setting for " + customerCode + " : " + result.toString());
		
		return result.toString();
	}

	public String getPaperTempStop(String customerCode, String fromDate, String toDate) {
		StringBuilder result = new StringBuilder("[");
		try {
			// COLLATE NOCASE binds only to the last comparison, so customer_code is matched
			// case-sensitively. The bound dates are not passed through toSqlDateFormat, so they
			// must already be in the stored form for the text comparison to order correctly. A
			// stop is returned only when its from_date and its to_date both lie strictly after the
			// given values.
			String selection = "customer_code = ? AND from_date > ? AND to_date > ? COLLATE NOCASE";
			Cursor c = db.query("paper_temp_stop", null, selection, new String[]{customerCode, fromDate, toDate}, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"CustomerCode\":\"")
				      .append(c.getString(c.getColumnIndex("customer_code")))
				      .append("\", \"ProductCode\":\"")
				      .append(c.getString(c.getColumnIndex("product_code")))
				      .append("\", \"FromDate\":\"")
				      .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("from_date"))))
				      .append("\", \"ToDate\":\"")
				      .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("to_date"))))
				      .append("\"}");
				
				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		result.append("]");
		
		Log.d(TAG, "Paper Temp Stop for " + customerCode + " between " + fromDate + " and " + toDate + ": " +  result.toString());
		
		return result.toString();
	}

	/**
	 * Filters are built as in getBlockAndUnitNo, and grouping by address1 and postal_code returns
	 * each distinct address and postal code pair once.
	 */
	public String getAddressAndPostalCode(String zoneCode, String blockNo) {
		String where = null;
		List<String> args = new ArrayList<String>();
		if (zoneCode != null && !zoneCode.equals("")) {
			where = "zone = ?";
			args.add(zoneCode);
		}
		if (blockNo != null && !blockNo.equals("")) {
			where = where != null ? where + " AND " : "";
			where += "block = ?";
			args.add(blockNo);
		}

		StringBuilder result = new StringBuilder("[");
		try {
			Cursor c = db.query("customer", new String[] { "address1", "postal_code" }, where, args.toArray(new String[args.size()]), "address1, postal_code", null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"Address1\":\"")
				      .append(json(c.getString(c.getColumnIndex("address1"))))
				      .append("\", \"PostalCode\":\"")
				      .append(c.getString(c.getColumnIndex("postal_code")))
				      .append("\"}");
				if (!c.isLast()) {
					result.append(",");
				}
				
				c.moveToNext();
			}
			
			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		result.append("]");
		
		Log.d(TAG, "Addresses : " + result.toString());
		
		return result.toString();
	}

	/**
	 * balance_amount is a FLOAT column, so SQLite compares it numerically with the text '0.00': a
	 * balance of 0.50 is listed, while 0 or a negative balance is not. Each filter after that adds
	 * " AND condition" with a placeholder. Example: custCode "C1" gives "invoice.balance_amount >
	 * '0.00' AND invoice.customer_code = ?" with ["C1"].
	 */
	public String getOutstandingInvoices(String zoneCode, String blockNo, String unitNo, String custCode, String custType, String custGroup, String custAddress, String fromDate, String toDate) {
		String where = "invoice.balance_amount > '0.00'";
		List<String> args = new ArrayList<String>();
		if (!TextUtils.isEmpty(zoneCode)) {
			where += " AND customer.zone = ?";
			args.add(zoneCode);
		}
		if (!TextUtils.isEmpty(blockNo)) {
			where += " AND customer.block = ?";
			args.add(blockNo);
		}
		if (!TextUtils.isEmpty(unitNo)) {
			where += " AND customer.unit_no = ?";
			args.add(unitNo);
		}
		if (!TextUtils.isEmpty(custCode)) {
			where += " AND invoice.customer_code = ?";
			args.add(custCode);
		}
		if (!TextUtils.isEmpty(custType)) {
			where += " AND customer.customer_type = ?";
			args.add(custType);
		}
		if (!TextUtils.isEmpty(custGroup)) {
			where += " AND customer.customer_group = ?";
			args.add(custGroup);
		}
		if (!TextUtils.isEmpty(custAddress)) {
			where += " AND customer.address1 = ?";
			args.add(custAddress);
		}
		// The date range applies only when both ends are given; a single date is ignored. Both are
		// converted to the stored form so BETWEEN compares like with like, inclusive at both ends.
		if (!TextUtils.isEmpty(fromDate) && !TextUtils.isEmpty(toDate)) {
			where += " AND invoice.invoice_date BETWEEN ? AND ?";
			args.add(Util.toSqlDateFormat(fromDate));
			args.add(Util.toSqlDateFormat(toDate));
		}

		StringBuilder result = new StringBuilder("[");
		try {
			// Only fixed SQL fragments are joined into where; every user value goes through the
			// bound args. Results come newest first by stored date.
			String sql = "SELECT invoice.*, customer.customer_name, customer.block, customer.unit_no, customer.address1, customer.customer_group, customer.address2, "
					+ "customer.contact_no, customer.commission FROM invoice JOIN customer ON invoice.customer_code=customer.customer_code WHERE " + where + " ORDER BY invoice_date DESC";

			Cursor c = db.rawQuery(sql, args.toArray(new String[args.size()]));
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"InvoiceNo\":\"")
				      .append(c.getString(c.getColumnIndex("invoice_no")))
				      .append("\", \"InvoiceDate\":\"")
				      .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("invoice_date"))))
				      .append("\", \"CustomerCode\":\"")
				      .append(c.getString(c.getColumnIndex("customer_code")))
				      .append("\", \"CustomerName\":\"")
				      .append(json(c.getString(c.getColumnIndex("customer_name"))))
				      .append("\", \"Block\":\"")
				      // household customers show their block, all others their name
				      .append(("HH".equals(c.getString(c.getColumnIndex("customer_group")))) ? c.getString(c.getColumnIndex("block")) : c.getString(c.getColumnIndex("customer_name")))
				      .append("\", \"UnitNo\":\"")
				      .append(c.getString(c.getColumnIndex("unit_no")))
				      .append("\", \"Address1\":\"")
				      .append(json(c.getString(c.getColumnIndex("address1"))))
				      .append("\", \"Address2\":\"")
				      .append(json(c.getString(c.getColumnIndex("address2"))))
				      .append("\", \"InvoiceNetTotal\":\"")
				      .append(c.getString(c.getColumnIndex("net_total")))
				      .append("\", \"InvoicePaidAmt\":\"")
				      .append(c.getString(c.getColumnIndex("paid_amount")))
				      .append("\", \"InvoiceBalanceAmt\":\"")
				      .append(c.getString(c.getColumnIndex("balance_amount")))
				      .append("\", \"SalesType\":\"")
				      .append(c.getString(c.getColumnIndex("sales_type")))
				      .append("\", \"ContactNo\":\"")
				      .append(c.getString(c.getColumnIndex("contact_no")))
				      .append("\", \"InvoiceCreditAmount\":\"")
				      .append(c.getString(c.getColumnIndex("credit_amount")))
				      .append("\", \"Remarks\":\"")
				      .append(json(c.getString(c.getColumnIndex("remarks"))))
				      .append("\", \"SubTotal\":\"")
				      .append(c.getString(c.getColumnIndex("sub_total")))
				      .append("\", \"DeliveryCharges\":\"")
				      .append(c.getString(c.getColumnIndex("delivery_charges")))
				      .append("\", \"Commission\":\"")
				      .append(c.getString(c.getColumnIndex("commission")))
				      .append("\"}");

				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Invoice List : " + result.toString());
		
		return result.toString();
	}

	/**
	 * Builds a full order sheet for one invoice: its stored detail rows, then every product priced
	 * by the customer's price code but not yet on the invoice, then every remaining product at its
	 * default price, the last two with zero quantities and prices for the invoice's weekday.
	 */
	public String getInvoiceDetail(String invoiceNo) {
		StringBuilder result = new StringBuilder("[");

		try {
			
			String customerCode = "";
			String[] dateString = new String[3];
			Cursor c = db.query("invoice", new String[] { "customer_code", "invoice_date" }, "invoice_no = ? ", new String[] { invoiceNo }, null, null, null);
			c.moveToFirst();
			// If the invoice is missing, customerCode stays "" and dateString holds nulls; the
			// lookups that follow then throw exceptions that the SQLException catch does not
			// handle.
			if (c.getCount() > 0) {
				customerCode = c.getString(c.getColumnIndex("customer_code"));
				// Splitting on '-' gives year, month and day in indexes 0, 1 and 2; the call below
				// passes them as day, month minus one and year.
				dateString = c.getString(c.getColumnIndex("invoice_date")).split("-");
			}
			c.close();

			String priceCode = getPriceCode(customerCode);
			
			// invoice_date is stored as yyyy-MM-dd; the weekday selects the price column
			String dayOfWeek = Util.getDayOfTheWeek(Integer.parseInt(dateString[2]), Integer.parseInt(dateString[1]) - 1, Integer.parseInt(dateString[0]));
			// The weekday name, lowercased with Locale.ENGLISH so device language cannot change
			// its letters, is pasted in as a column name, so it must be one of monday to sunday.
			// The five placeholders take invoiceNo, priceCode, invoiceNo, priceCode and invoiceNo,
			// in that order.
			String query = "SELECT invoice_detail.product_code AS product_code, product.product_name AS product_name, invoice_detail.issued_qty AS issued_qty, invoice_detail.add_qty AS add_qty, " +
					"invoice_detail.return_qty AS return_qty, invoice_detail.qty AS qty, invoice_detail.price AS price, invoice_detail.total_price AS total_price, product.product_display_order AS product_display_order " +
					"FROM invoice_detail JOIN product ON invoice_detail.product_code = product.product_code " +
					"WHERE invoice_no = ? UNION SELECT price_code.product_code AS product_code," +
					"product.product_name AS product_name, 0 AS issued_qty, 0 AS add_qty, 0 AS return_qty, " +
					"0 AS qty, price_code." + dayOfWeek.toLowerCase(Locale.ENGLISH) + " AS price, 0.00 AS total_price," +
					"product.product_display_order AS product_display_order FROM price_code JOIN product ON product.product_code = price_code.product_code " +
					"WHERE price_code = ? AND price_code.product_code NOT IN (SELECT product_code FROM invoice_detail " +
					"WHERE invoice_no = ?) " +
					"UNION SELECT product_code, product_name, 0 AS issued_qty, 0 AS add_qty, 0 AS return_qty, " +
					"0 AS qty, " + dayOfWeek.toLowerCase(Locale.ENGLISH) + " AS price, 0.00 AS total_price, product_display_order FROM product " +
					"WHERE product_code NOT IN (SELECT product_code FROM price_code " +
					"WHERE price_code = ?) AND product_code NOT IN (SELECT product_code FROM invoice_detail " +
					"WHERE invoice_no = ?) ORDER BY product_display_order ASC";
			c = db.rawQuery(query, new String[]{ invoiceNo, priceCode, invoiceNo, priceCode, invoiceNo });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"ProductCode\":\"")
				      .append(c.getString(c.getColumnIndex("product_code")))
				      .append("\", \"Name\":\"")
				      .append(json(c.getString(c.getColumnIndex("product_name"))))
				      .append("\", \"Qty\":\"")
				      .append(c.getString(c.getColumnIndex("qty")))
				      .append("\", \"IssueQty\":\"")
				      .append(c.getString(c.getColumnIndex("issued_qty")))
				      .append("\", \"AddQty\":\"")
				      .append(c.getString(c.getColumnIndex("add_qty")))
				      .append("\", \"ReturnQty\":\"")
				      .append(c.getString(c.getColumnIndex("return_qty")))
				      .append("\", \"Price\":\"")
				      .append(c.getString(c.getColumnIndex("price")))
				      .append("\", \"Total\":\"")
				      .append(c.getString(c.getColumnIndex("total_price")))
				      .append("\"}");

				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Invoice Detail for " + invoiceNo + " : " + result.toString());
		
		return result.toString();
	}

	/**
	 * Returns only the rows actually stored for the invoice, without the zero-quantity filler
	 * products getInvoiceDetail adds, sorted by display order.
	 */
	public String getInvoiceDetailForPrinting(String invoiceNo) {
		StringBuilder result = new StringBuilder("[");

		try {
			String query = "SELECT invoice_detail.product_code AS product_code, product.product_name AS product_name, invoice_detail.issued_qty AS issued_qty, invoice_detail.add_qty AS add_qty, " +
					"invoice_detail.return_qty AS return_qty, invoice_detail.qty AS qty, invoice_detail.price AS price, invoice_detail.total_price AS total_price, product.product_display_order AS product_display_order " + 
					"FROM invoice_detail JOIN product ON invoice_detail.product_code = product.product_code WHERE invoice_no = ?  " +
					"ORDER BY product_display_order ASC";
			// Detail rows whose product code has no product row drop out, because this is an inner
			// join.
			Cursor c = db.rawQuery(query, new String[]{ invoiceNo });

			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"ProductCode\":\"")
				      .append(c.getString(c.getColumnIndex("product_code")))
				      .append("\", \"Name\":\"")
				      .append(json(c.getString(c.getColumnIndex("product_name"))))
				      .append("\", \"Qty\":\"")
				      .append(c.getString(c.getColumnIndex("qty")))
				      .append("\", \"IssueQty\":\"")
				      .append(c.getString(c.getColumnIndex("issued_qty")))
				      .append("\", \"AddQty\":\"")
				      .append(c.getString(c.getColumnIndex("add_qty")))
				      .append("\", \"ReturnQty\":\"")
				      .append(c.getString(c.getColumnIndex("return_qty")))
				      .append("\", \"Price\":\"")
				      .append(c.getString(c.getColumnIndex("price")))
				      .append("\", \"Total\":\"")
				      .append(c.getString(c.getColumnIndex("total_price")))
				      .append("\"}");

				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Invoice Detail for For Prinitng - " + invoiceNo + " : " + result.toString());
		
		return result.toString();
	}

	public String getInvoiceDetailWithoutPriceForPrinting(String invoiceNo) {
		StringBuilder result = new StringBuilder("[");

		try {
			// Groups by product and sums every numeric column, price included. With one row per
			// product, as the save methods keep it, the sums equal the stored values; two rows for
			// P1 with qty 3 and 2 at price 1.00 give qty 5 and price 2.00.
			String query = "SELECT invoice_detail.product_code AS product_code, product.product_name AS product_name, SUM(invoice_detail.issued_qty) AS issued_qty, SUM(invoice_detail.add_qty) AS add_qty, " +
					"SUM(invoice_detail.return_qty) AS return_qty, SUM(invoice_detail.qty) AS qty, SUM(invoice_detail.price) AS price, SUM(invoice_detail.total_price) AS total_price, " +
					"product.product_display_order AS product_display_order FROM invoice_detail JOIN product ON invoice_detail.product_code = product.product_code WHERE invoice_no = ? " +
					"GROUP BY invoice_detail.product_code ORDER BY product_display_order ASC";
			Cursor c = db.rawQuery(query, new String[]{ invoiceNo });
			
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
				      .append("\"ProductCode\":\"")
				      .append(c.getString(c.getColumnIndex("product_code")))
				      .append("\", \"Name\":\"")
				      .append(json(c.getString(c.getColumnIndex("product_name"))))
				      .append("\", \"Qty\":\"")
				      .append(c.getString(c.getColumnIndex("qty")))
				      .append("\", \"IssueQty\":\"")
				      .append(c.getString(c.getColumnIndex("issued_qty")))
				      .append("\", \"AddQty\":\"")
				      .append(c.getString(c.getColumnIndex("add_qty")))
				      .append("\", \"ReturnQty\":\"")
				      .append(c.getString(c.getColumnIndex("return_qty")))
				      .append("\", \"Price\":\"")
				      .append(c.getString(c.getColumnIndex("price")))
				      .append("\", \"Total\":\"")
				      .append(c.getString(c.getColumnIndex("total_price")))
				      .append("\"}");

				if (!c.isLast()) {
					result.append(",");
				}

				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Invoice Detail for Printing Without Price - " + invoiceNo + " : " + result.toString());
		
		return result.toString();
	}

	/**
	 * At most one object comes back; an unknown invoice, or one whose customer code matches no
	 * customer, gives "[]".
	 */
	public String getInvoiceHeader(String invoiceNo) {
		StringBuilder result = new StringBuilder("[");

		try {
			String query = "SELECT invoice.*, customer.customer_name, customer.block, customer.unit_no, " +
					"customer.invoice_format, customer.print_copies " +
					"FROM invoice JOIN customer ON invoice.customer_code=customer.customer_code " +
					"WHERE invoice_no = ?";
			Cursor c = db.rawQuery(query, new String[]{ invoiceNo });
			c.moveToFirst();
			
			if (c.getCount() > 0) {
				result.append("{")
				      .append("\"InvoiceNo\":\"")
				      .append(c.getString(c.getColumnIndex("invoice_no")))
				      .append("\", \"InvoiceDate\":\"")
				      .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("invoice_date"))))
				      .append("\", \"CustomerCode\":\"")
				      .append(c.getString(c.getColumnIndex("customer_code")))
				      .append("\", \"CustomerName\":\"")
				      .append(json(c.getString(c.getColumnIndex("customer_name"))))
				      .append("\", \"Block\":\"")
				      .append(c.getString(c.getColumnIndex("block")))
				      .append("\", \"UnitNo\":\"")
				      .append(c.getString(c.getColumnIndex("unit_no")))
				      .append("\", \"InvoiceNetTotal\":\"")
				      .append(c.getString(c.getColumnIndex("net_total")))
				      .append("\", \"InvoicePaidAmt\":\"")
				      .append(c.getString(c.getColumnIndex("paid_amount")))
				      .append("\", \"InvoiceBalanceAmt\":\"")
				      .append(c.getString(c.getColumnIndex("balance_amount")))
				      .append("\", \"SalesType\":\"")
				      .append(c.getString(c.getColumnIndex("sales_type")))
				      .append("\", \"InvoiceCreditAmount\":\"")
				      .append(c.getString(c.getColumnIndex("credit_amount")))
				      .append("\", \"InvoiceSubTotal\":\"")
				      .append(c.getString(c.getColumnIndex("sub_total")))
				      .append("\", \"InvoiceDeliveryCharges\":\"")
				      .append(c.getString(c.getColumnIndex("delivery_charges")))
				      .append("\", \"Commission\":\"")
				      .append(c.getString(c.getColumnIndex("commission")))
				      .append("\", \"InvoiceFormat\":\"")
				      .append(c.getString(c.getColumnIndex("invoice_format")))
				      .append("\", \"PrintCopies\":\"")
				      .append(c.getString(c.getColumnIndex("print_copies")))
				      .append("\"}");
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Invoice Header for " + invoiceNo + " : " + result.toString());
		
		return result.toString();
	}

	/**
	 * customerInvoice is caret-separated: invoice number, date, customer code, sub total.
	 * customerInvoiceDetails holds bang-separated product^qty^price entries. String.split keeps a
	 * leading empty field, so "^D^C1^10.00" yields ["", "D", "C1", "10.00"] and goes to
	 * createInvoice.
	 */
	public String saveInvoice(String customerInvoice, String customerInvoiceDetails) {
		String[] invoice = customerInvoice.split("\\^");
		// an empty invoice number means a new invoice
		if (invoice[0] == null || "".equals(invoice[0])) {
			return createInvoice(customerInvoice, customerInvoiceDetails);
		}
		else {
			return editInvoice(customerInvoice, customerInvoiceDetails);
		}
	}

	/**
	 * data holds bang-separated receipts, each caret-separated with date in 1, customer in 2,
	 * invoice in 3, net total in 4, paid in 5, credit in 6 and pay mode in 7. The Result field
	 * holds the new receipt numbers joined with commas, or is empty if anything throws.
	 */
	public String saveReceipt(String routeCode, String userName, String data) {
		StringBuilder result = new StringBuilder("[");
		result.append("{")
			.append("\"Result\" : \"");
		String[] receipts = data.split("\\!");

		try {
			StringBuilder returnString = new StringBuilder();
			// All receipts and their invoice updates share one transaction, so a failure on any
			// entry rolls back every receipt and every counter change in the call.
			db.beginTransaction();
			for (int i = 0; i < receipts.length; i++) {
				String[] receiptDetails = receipts[i].split("\\^");
				String invoiceNo = receiptDetails[3];
				String netTotal = receiptDetails[4];
				String paidAmount = receiptDetails[5];
				String creditAmount = receiptDetails[6];
				// Inside the transaction this read sees the counter raised by updateReceiptNumber
				// in the previous loop pass, so each receipt gets the next number.
				String receiptNo = getNextReceiptNumber(true);

				ContentValues values = new ContentValues();
				values.put("receipt_no", receiptNo);
				values.put("receipt_date", Util.toSqlDateFormat(receiptDetails[1]));
				values.put("customer_code", receiptDetails[2]);
				values.put("invoice_no", receiptDetails[3]);
				values.put("net_total", netTotal);
				values.put("paid_amount", paidAmount);
				values.put("credit_amount", creditAmount);
				values.put("pay_mode", receiptDetails[7]);
				values.put("create_user", userName);
				values.put("create_date", Util.toSqlDateFormat(Util.getCurrentDate()));
				values.put("modify_user", userName);
				values.put("modify_date", Util.toSqlDateFormat(Util.getCurrentDate()));
				values.put("route_code", routeCode);
				values.put("is_modified", 1);
				// The insert result is not checked: a receipt number that already exists returns
				// -1 and the loop goes on to update the invoice anyway.
				db.insert("receipt", null, values);

				Cursor c = db.query("invoice", new String[] { "paid_amount", "balance_amount", "credit_amount" },
						"invoice_no = ? ", new String[] { invoiceNo }, null, null, null);
				c.moveToFirst();
				if (c.getCount() > 0) {
					// Paid is added to paid_amount and taken from balance_amount, while credit is
					// only added to credit_amount. Example: paid 5.00, balance 10.00, credit 0 and
					// a receipt of 4 paid with 1 credit give paid 9.00, balance 6.00 and credit
					// 1.00.
					double dPaidAmount = c.getDouble(c.getColumnIndex("paid_amount")) + Double.parseDouble(paidAmount);
					double dBalanceAmount = c.getDouble(c.getColumnIndex("balance_amount")) - Double.parseDouble(paidAmount);
					double dCreditAmount = c.getDouble(c.getColumnIndex("credit_amount")) + Double.parseDouble(creditAmount);

					ContentValues invoiceValues = new ContentValues();
					// Amounts are stored as two-decimal text, which column affinity turns back
					// into numbers.
					invoiceValues.put("paid_amount", String.format("%.2f", dPaidAmount));
					invoiceValues.put("balance_amount", String.format("%.2f", dBalanceAmount));
					invoiceValues.put("credit_amount", String.format("%.2f", dCreditAmount));
					// The invoice is stamped with the settings user id, while the receipt row uses
					// the userName parameter.
					invoiceValues.put("modify_user", settings.getUserId());
					invoiceValues.put("modify_date", Util.toSqlDateFormat(Util.getCurrentDate()));
					invoiceValues.put("is_modified", 1);

					db.update("invoice", invoiceValues, "invoice_no = ? ", new String[] { invoiceNo });
				}
				c.close();

				returnString.append(receiptNo);
				if (i != receipts.length - 1) {
					returnString.append(",");
				}
				// The counter rises after every receipt, whether or not its invoice was found.
				updateReceiptNumber();
			}
			
			result.append(returnString);
			// Marked successful only after the loop finishes; any exception skips this and the
			// endTransaction in finally rolls back.
			db.setTransactionSuccessful();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			result.append("\"");
			db.endTransaction();
		}
		
		result.append("}")
			  .append("]");

		Log.d("Save Receipt Result", result.toString());
		
		return result.toString();
	}

	/**
	 * paperReturnDetails holds bang-separated entries, each caret-separated with product code in
	 * 1, returned quantity in 2, added quantity in 3 and unit price in 4. The caller supplies the
	 * recalculated netTotal, subTotal and commission; only the balance is derived here.
	 */
	public String savePaperReturn(String invoiceNo, String netTotal, String subTotal, String commission, String paperReturnDetails) {
		StringBuilder result = new StringBuilder("[");
		result.append("{")
			.append("\"Result\" : \"");
		String[] returnedPapers = paperReturnDetails.split("\\!");

		try {
			db.beginTransaction();
			for (int i = 0; i < returnedPapers.length; i++) {
				String[] returnedPaperDetails = returnedPapers[i].split("\\^");
				String productCode = returnedPaperDetails[1];
				// Non-numeric quantities or prices throw NumberFormatException, which the general
				// catch handles, and the whole call is rolled back.
				int returnQty = Integer.parseInt(returnedPaperDetails[2]);
				int addQty = Integer.parseInt(returnedPaperDetails[3]);
				double price = Double.parseDouble(returnedPaperDetails[4]);

				Cursor c = db.query("invoice_detail", new String[] { "add_qty", "return_qty", "qty" },
						"invoice_no = ? AND product_code = ? ", new String[] { invoiceNo, productCode }, null, null, null);
				c.moveToFirst();
				if (c.getCount() > 0) {
					int iAddQty = c.getInt(c.getColumnIndex("add_qty"));
					int iReturnQty = c.getInt(c.getColumnIndex("return_qty"));
					int iQty = c.getInt(c.getColumnIndex("qty"));

					// Added copies raise the quantity and returns lower it, and the total is
					// repriced at the new price. Example: qty 10, add 2, return 3, price 0.80 give
					// qty 9 and total 7.20, and the stored add and return counts grow by 2 and 3.
					iQty = iQty + addQty - returnQty;
					double dTotalPrice = iQty * price;

					ContentValues values = new ContentValues();
					values.put("return_qty", iReturnQty + returnQty);
					values.put("add_qty", iAddQty + addQty);
					values.put("price", String.format("%.2f", price));
					values.put("qty", iQty);
					values.put("total_price", String.format("%.2f", dTotalPrice));
					values.put("is_modified", 1);

					db.update("invoice_detail", values, "invoice_no = ? AND product_code = ? ", new String[] { invoiceNo, productCode });
				}
				else {
					// A product not yet on the invoice starts from zero issued copies: qty is the
					// added count and the return count is stored but not subtracted. Example: add
					// 2, return 1, price 1.50 give qty 2 and total 3.00.
					double dTotalPrice = addQty * price;
					ContentValues detailValues = new ContentValues();
					detailValues.put("invoice_no", invoiceNo);
					detailValues.put("product_code", productCode);
					detailValues.put("issued_qty", 0);
					detailValues.put("add_qty", addQty);
					detailValues.put("return_qty", returnQty);
					detailValues.put("qty", addQty);
					detailValues.put("price", price);
					detailValues.put("total_price", String.format("%.2f", dTotalPrice));
					detailValues.put("is_modified", 1);

					db.insert("invoice_detail", null, detailValues);
				}

				c.close();
			}

			Cursor c = db.query("invoice", new String[] { "paid_amount" }, "invoice_no = ? ", new String[] { invoiceNo }, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				// The balance is the new net total less what was already paid: net 20.00 with 5.00
				// paid gives 15.00.
				double dBalanceAmount = Double.parseDouble(netTotal) - c.getDouble(c.getColumnIndex("paid_amount"));

				ContentValues invoiceValues = new ContentValues();
				invoiceValues.put("net_total", netTotal);
				invoiceValues.put("sub_total", subTotal);
				invoiceValues.put("commission", commission);
				invoiceValues.put("balance_amount", String.format("%.2f", dBalanceAmount));
				invoiceValues.put("modify_user", settings.getUserId());
				invoiceValues.put("modify_date", Util.toSqlDateFormat(Util.getCurrentDate()));
				invoiceValues.put("is_modified", 1);

				db.update("invoice", invoiceValues, "invoice_no = ? ", new String[] { invoiceNo });

				// The commit depends on the invoice row existing; for an unknown invoice the
				// detail changes are rolled back and Result stays empty.
				db.setTransactionSuccessful();
				result.append("True");
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			result.append("\"");
			db.endTransaction();
		}
		
		result.append("}")
			  .append("]");

		Log.d("Save Paper Return Result", result.toString());
		
		return result.toString();
	}

	/**
	 * Removes the header and its detail rows together; a missing invoice still returns true.
	 * Receipts for the invoice are not touched, and nothing is left flagged for export.
	 */
	public boolean deleteInvoice(String invoiceNo) {
		try {
			db.beginTransaction();
			db.delete("invoice", "invoice_no = ? ", new String[] { invoiceNo });
			db.delete("invoice_detail", "invoice_no = ? ", new String[] { invoiceNo });
			db.setTransactionSuccessful();
		}
		catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * Takes the next invoice number, stores a header with the commission taken from the sub total
	 * and zero paid, adds one detail row per paper entry, then raises the invoice counter. Result
	 * carries the new invoice number, or stays empty on failure.
	 */
	private String createInvoice(String invoiceDetails, String paperDetails) {
		StringBuilder result = new StringBuilder("[");
		result.append("{")
			  .append("\"Result\" : \"");

		String[] invoice = invoiceDetails.split("\\^");
		db.beginTransaction();

		String invoiceNo = getNextInvoiceNumber(true);
		String invoiceDate = invoice[1];
		String customerCode = invoice[2];
		double subTotal = Double.parseDouble(invoice[3]);
		// Commission is the customer's percentage of the sub total. Example: sub total 50.00 at 10
		// gives onePercent 0.50, commission 5.00, net and balance 45.00. Delivery charges are
		// recorded but not added to the net total.
		double onePercent = subTotal / 100;
		double commissionInPercent = getCommission(customerCode);

		try {
			double commission = onePercent * commissionInPercent;
			double netTotal = subTotal - commission;

			ContentValues values = new ContentValues();
			values.put("invoice_no", invoiceNo);
			values.put("invoice_date", Util.toSqlDateFormat(invoiceDate));
			values.put("customer_code", customerCode);
			values.put("net_total", String.format("%.2f", netTotal));
			values.put("paid_amount", 0.00);
			values.put("balance_amount", String.format("%.2f", netTotal));
			values.put("credit_amount", 0.00);
			values.put("sub_total", String.format("%.2f", subTotal));
			values.put("sales_type", "RSSA");
			values.put("remarks", "");
			values.put("delivery_charges", getDeliveryCharges(customerCode));
			values.put("commission", String.format("%.2f", commission));
			values.put("modify_user", settings.getUserId());
			values.put("modify_date", Util.toSqlDateFormat(Util.getCurrentDate()));
			values.put("is_modified", 1);

			db.insert("invoice", null, values);

			String papers[] = paperDetails.split("\\!");
			for (int i = 0; i < papers.length; i++) {
				String[] productDetail = papers[i].split("\\^");
				// Each entry is product^qty^price; qty must be a whole number for
				// Integer.parseInt, and 3 at 1.20 gives a total of 3.60.
				double dTotalPrice = Integer.parseInt(productDetail[1]) * Double.parseDouble(productDetail[2]);
				ContentValues detailValues = new ContentValues();
				detailValues.put("invoice_no", invoiceNo);
				detailValues.put("product_code", productDetail[0]);
				detailValues.put("issued_qty", productDetail[1]);
				detailValues.put("add_qty", 0);
				detailValues.put("return_qty", 0);
				detailValues.put("qty", productDetail[1]);
				detailValues.put("price", productDetail[2]);
				detailValues.put("total_price", String.format("%.2f", dTotalPrice));
				detailValues.put("is_modified", 1);

				db.insert("invoice_detail", null, detailValues);
			}

			// The counter is raised inside the transaction, after all inserts, so a failed save
			// rolls it back and the same number is offered next time.
			updateInvoiceNumber();
			db.setTransactionSuccessful();
			result.append(invoiceNo);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}

		result.append("\"}")
			  .append("]");
		
		Log.d("Save Invoice", result.toString());
		
		return result.toString();
	}

	/**
	 * The invoice number comes from field 0; the date in field 1 is not read, so the stored date,
	 * sales type and delivery charges stay as they were. Commission is recomputed from the
	 * customer's current percentage, as in createInvoice.
	 */
	private String editInvoice(String invoiceDetails, String paperDetails) {
		StringBuilder result = new StringBuilder("[");
		result.append("{")
			  .append("\"Result\" : \"");

		String[] invoice = invoiceDetails.split("\\^");
		db.beginTransaction();

		String invoiceNo = invoice[0];
		String customerCode = invoice[2];
		double subTotal = Double.parseDouble(invoice[3]);
		double onePercent = subTotal / 100;
		double commissionInPercent = getCommission(customerCode);

		try {
			double commission = onePercent * commissionInPercent;
			double netTotal = subTotal - commission;

			// What was already paid stays paid, as when a paper return changes the total.
			Cursor paid = db.query("invoice", new String[] { "paid_amount" }, "invoice_no = ? ", new String[] { invoiceNo }, null, null, null);
			double paidAmount = paid.moveToFirst() ? paid.getDouble(0) : 0;
			paid.close();

			ContentValues values = new ContentValues();
			values.put("net_total", String.format("%.2f", netTotal));
			// Example: a new net total of 45.00 with 20.00 already paid gives a balance of 25.00;
			// an invoice that is not found counts as 0 paid.
			values.put("balance_amount", String.format("%.2f", netTotal - paidAmount));
			values.put("sub_total", String.format("%.2f", subTotal));
			values.put("commission", String.format("%.2f", commission));
			values.put("modify_user", settings.getUserId());
			values.put("modify_date", Util.toSqlDateFormat(Util.getCurrentDate()));
			values.put("is_modified", 1);
			db.update("invoice", values, "invoice_no = ? ", new String[] { invoiceNo });

			String papers[] = paperDetails.split("\\!");
			for (int i = 0; i < papers.length; i++) {
				String[] productDetail = papers[i].split("\\^");
				double dTotalPrice = Integer.parseInt(productDetail[1]) * Double.parseDouble(productDetail[2]);

				ContentValues detailValues = new ContentValues();
				// Every listed product is reset to its issued quantity with add and return counts
				// set to 0, so earlier paper-return changes to that product are replaced. Products
				// left out of paperDetails keep their existing rows.
				detailValues.put("issued_qty", productDetail[1]);
				detailValues.put("add_qty", 0);
				detailValues.put("return_qty", 0);
				detailValues.put("qty", productDetail[1]);
				detailValues.put("price", productDetail[2]);
				detailValues.put("total_price", String.format("%.2f", dTotalPrice));
				detailValues.put("is_modified", 1);

				// update returns the number of rows changed, which decides between changing an
				// existing line and inserting a new one.
				int updatedRows = db.update("invoice_detail", detailValues, "invoice_no = ? AND product_code = ? ", new String[] { invoiceNo, productDetail[0] });

				// the product was not on the invoice yet
				if (updatedRows == 0) {
					// The same values object is reused for the insert, with the two key columns
					// added that an update must not change.
					detailValues.put("invoice_no", invoiceNo);
					detailValues.put("product_code", productDetail[0]);

					db.insert("invoice_detail", null, detailValues);
				}
			}

			db.setTransactionSuccessful();
			result.append(invoiceNo);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
		
		result.append("\"}")
			  .append("]");

		Log.d("Save Invoice", result.toString());
		
		return result.toString();
	}

	/**
	 * Reads the first device row without changing it; updateInvoiceNumber raises the counter. With
	 * no device row both parts stay empty and "" is returned.
	 */
	public String getNextInvoiceNumber(boolean prefix) {
		String invoiceNumber = "";
		String invoicePrefix = "";

		Cursor c = db.query("device", null, null, null, null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			if (prefix) {
				invoicePrefix = c.getString(c.getColumnIndex("invoice_prefix"));
			}
			invoiceNumber = c.getString(c.getColumnIndex("next_invoice_no"));
		}

		// pad the number to six digits
		if (invoiceNumber.length() == 1) {
			invoiceNumber = "00000" + invoiceNumber;
		}
		else if (invoiceNumber.length() == 2) {
			invoiceNumber = "0000" + invoiceNumber;
		}
		else if (invoiceNumber.length() == 3) {
			invoiceNumber = "000" + invoiceNumber;
		}
		else if (invoiceNumber.length() == 4) {
			invoiceNumber = "00" + invoiceNumber;
		}
		else if (invoiceNumber.length() == 5) {
			invoiceNumber = "0" + invoiceNumber;
		}

		invoiceNumber = invoicePrefix + invoiceNumber;
		
		Log.d("invoiceNo Format", invoiceNumber);
		
		c.close();

		return invoiceNumber;
	}

	/**
	 * Unlike invoice numbers, receipt numbers are not padded: prefix R and counter 42 give "R42".
	 * With no device row the result is "".
	 */
	public String getNextReceiptNumber(boolean prefix) {
		String receiptNumber = "";
		Cursor c = db.query("device", null, null, null, null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			if (prefix) {
				receiptNumber = c.getString(c.getColumnIndex("receipt_prefix"));
			}
			receiptNumber = receiptNumber + c.getString(c.getColumnIndex("next_receipt_no"));
		}

		c.close();

		return receiptNumber;
	}

	/**
	 * Reads the counter from the first device row and writes counter + 1 to every row, since the
	 * update has no WHERE; with no rows, nothing is written. It also flags the device row as
	 * modified.
	 */
	private void updateInvoiceNumber() {
		int invoiceNumber = 0;

		Cursor c = db.query("device", null, null, null, null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			invoiceNumber = c.getInt(c.getColumnIndex("next_invoice_no"));
		}

		c.close();

		ContentValues values = new ContentValues();
		values.put("next_invoice_no", String.valueOf(invoiceNumber + 1));
		values.put("is_modified", 1);

		db.update("device", values, null, null);
	}

	/**
	 * Same read-then-write step as updateInvoiceNumber, for the receipt counter; saveReceipt calls
	 * it once per stored receipt.
	 */
	private void updateReceiptNumber() {
		int receiptNumber = 0;

		Cursor c = db.query("device", null, null, null, null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			receiptNumber = c.getInt(c.getColumnIndex("next_receipt_no"));
		}

		c.close();

		ContentValues values = new ContentValues();
		values.put("next_receipt_no", String.valueOf(receiptNumber + 1));
		values.put("is_modified", 1);
		db.update("device", values, null, null);
	}

	/**
	 * Returns "" for an unknown product code or after a SQLException.
	 */
	protected String getProductName(String productCode) {
		String result = "";

		try {
			Cursor c = db.query("product", new String[] { "product_name" }, "product_code = ? ", new String[] { productCode }, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				result = c.getString(c.getColumnIndex("product_name"));
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The customer code matches case-sensitively here. commission is a TEXT column, and getDouble
	 * converts it through SQLite, giving 0 for null or non-numeric text; an unknown customer also
	 * gives 0.00.
	 */
	private Double getCommission(String customerCode) {
		Double result = 0.00;
		try {
			Cursor c = db.query("customer", new String[] { "commission" }, "customer_code = ? ", new String[] { customerCode }, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				try {
					result = c.getDouble(c.getColumnIndex("commission"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same lookup as getCommission for delivery_charges, returning 0.00 when the customer is
	 * unknown.
	 */
	private Double getDeliveryCharges(String customerCode) {
		Double result = 0.00;
		try {
			Cursor c = db.query("customer", new String[] { "delivery_charges" }, "customer_code = ? ", new String[] { customerCode }, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				try {
					result = c.getDouble(c.getColumnIndex("delivery_charges"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Replaces the handle that closeDB closed; needed before any other method after a close.
	 */
	public void openDB() {
		db = getWritableDatabase();
	}

	public void closeDB() {
		db.close();
	}

	/**
	 * Only invoice and receipt flags count; invoice_detail rows are flagged together with their
	 * invoice header, and device flags are ignored.
	 */
	public boolean isDBModified() {
		boolean flag = false;
		if (getModifiedDataCount("invoice") > 0 || getModifiedDataCount("receipt") > 0) {
			flag = true;
		}

		return flag;
	}

	public int getModifiedDataCount(String tableName) {
		// tableName is pasted into the SQL, so it must name a table with an is_modified column:
		// invoice, invoice_detail, receipt or device. The rows are fetched only to be counted.
		String countQuery = "SELECT  * FROM " + tableName + " WHERE is_modified = 1";
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Each flagged invoice becomes twelve caret-separated fields, from number and date to
	 * modify_user and modify date, with records separated by "!". No flagged rows gives "".
	 */
	public String getModifiedInvoiceHeaders() {
		StringBuilder result = new StringBuilder();

		try {
			Cursor c = db.query("invoice", null, "is_modified = ? ", new String[]{"1"}, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append(c.getString(c.getColumnIndex("invoice_no")))
					  .append("^")
					  .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("invoice_date"))))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("customer_code")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("sub_total")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("delivery_charges")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("commission")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("net_total")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("paid_amount")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("balance_amount")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("credit_amount")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("modify_user")))
					  .append("^")
					  .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("modify_date"))));
					
					if (!c.isLast()) {
						result.append("!");
					}

					c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("Modified Invoice Header", result.toString());
		return result.toString();
	}

	public String getModifiedInvoiceDetails() {
		StringBuilder result = new StringBuilder();
		try {
			// Only flagged invoices that also have flagged detail rows are listed; an invoice
			// flagged only by saveReceipt has just its header exported.
			String query = "SELECT invoice_no,invoice_date,modify_user,modify_date FROM invoice WHERE is_modified = '1' AND invoice_no"
					+ " IN (SELECT DISTINCT invoice_no FROM invoice_detail WHERE is_modified = '1' )";
			Log.d(TAG, query);
			Cursor c = db.rawQuery(query, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String invoiceNo = c.getString(c.getColumnIndex("invoice_no"));
				// Layout: number^date^user^modifyDate, then "}", then the flagged lines as
				// product^qty^price^total^issued^return^add separated by "!", with invoices
				// separated by "|". Example: "N1^d^u^m}P1^3^1.20^3.60^3^0^0|N2^...".
				result.append(invoiceNo)
					  .append("^")
					  .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("invoice_date"))))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("modify_user")))
					  .append("^")
					  .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("modify_date"))))
					  .append("}");
				
				Cursor detailCursor = db.query("invoice_detail", null, "invoice_no = ? AND is_modified = ? ", new String[] { invoiceNo, "1" }, null, null, null);
				detailCursor.moveToFirst();
				while (!detailCursor.isAfterLast()) {
					result.append(detailCursor.getString(detailCursor.getColumnIndex("product_code")))
						  .append("^")
						  .append(detailCursor.getString(detailCursor.getColumnIndex("qty")))
						  .append("^")
						  .append(detailCursor.getString(detailCursor.getColumnIndex("price")))
						  .append("^")
						  .append(detailCursor.getString(detailCursor.getColumnIndex("total_price")))
						  .append("^")
						  .append(detailCursor.getString(detailCursor.getColumnIndex("issued_qty")))
						  .append("^")
						  .append(detailCursor.getString(detailCursor.getColumnIndex("return_qty")))
						  .append("^")
						  .append(detailCursor.getString(detailCursor.getColumnIndex("add_qty")));
						
						if (!detailCursor.isLast()) {
							result.append("!");
						}
						
						detailCursor.moveToNext();
				}
				detailCursor.close();
				
				if (!c.isLast()) {
					result.append("|");
				}
				
				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("Modified Invoice Detail", result.toString());
		return result.toString();
	}

	/**
	 * Each flagged receipt becomes twelve caret-separated fields, records separated by "!";
	 * route_code is stored but not exported.
	 */
	public String getModifiedReceipts() {
		StringBuilder result = new StringBuilder();

		try {
			Cursor c = db.query("receipt", null, "is_modified = ? ", new String[] { "1" }, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append(c.getString(c.getColumnIndex("receipt_no")))
					  .append("^")
					  .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("receipt_date"))))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("customer_code")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("invoice_no")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("net_total")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("paid_amount")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("credit_amount")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("pay_mode")))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("create_user")))
					  .append("^")
					  .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("create_date"))))
					  .append("^")
					  .append(c.getString(c.getColumnIndex("modify_user")))
					  .append("^")
					  .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("modify_date"))));
					
					if (!c.isLast()) {
						result.append("!");
					}
					
					c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("Modified Receipts", result.toString());
		return result.toString();
	}

	/**
	 * Clears every flag on invoices and their detail rows, so it must follow the export with no
	 * saves in between, or those saves would never be sent.
	 */
	public void invoicesUploaded() {
		ContentValues values = new ContentValues();
		values.put("is_modified", 0);
		db.update("invoice", values, "is_modified = ? ", new String[]{ "1" });
		db.update("invoice_detail", values, "is_modified = ? ", new String[]{ "1" });
	}

	/**
	 * Same as invoicesUploaded for receipts; invoice flags set by saveReceipt are cleared only by
	 * invoicesUploaded.
	 */
	public void receiptsUploaded() {
		ContentValues values = new ContentValues();
		values.put("is_modified", 0);
		db.update("receipt", values, "is_modified = ? ", new String[]{ "1" });
	}

	public boolean isPaperReturned(String invoiceNo) {
		boolean result = false;

		// Any detail row with a positive add or return quantity counts as a paper return,
		// including rows stored by savePaperReturn for new products.
		Cursor c = db.query("invoice_detail", null, "invoice_no = ? AND (add_qty > 0 OR return_qty > 0)", new String[] { invoiceNo }, null, null, null);
		if (c.getCount() > 0) {
			result = true;
		}

		c.close();

		return result;
	}

	/**
	 * receiptNumbers is comma-separated; each receipt is queried on its own, and unknown numbers
	 * add nothing.
	 */
	public String getMultipleReceipts(String receiptNumbers) {

		StringBuilder result = new StringBuilder("[");
		String[] receiptNumberArray = receiptNumbers.split("\\,");

		for (int i = 0; i < receiptNumberArray.length; i++) {

			try {
				// Receipt amounts are aliased r_paid and r_credit so they do not clash with the
				// invoice's paid_amount and credit_amount in the same row; the invoice columns
				// give the running totals and the aliases give this receipt alone.
				String query = "SELECT receipt.receipt_no, receipt.receipt_date, receipt.paid_amount AS r_paid, " +
						"receipt.credit_amount AS r_credit, receipt.pay_mode, invoice.invoice_no, invoice.invoice_date, " +
						"invoice.sub_total, invoice.net_total, invoice.paid_amount, invoice.credit_amount, " +
						"invoice.balance_amount, invoice.sales_type, invoice.delivery_charges, invoice.commission, " +
						"customer.customer_code, customer.customer_name, customer.customer_group, " +
						"customer.block, customer.unit_no, customer.address1, customer.address2, customer.postal_code " +
						"FROM receipt JOIN invoice ON receipt.invoice_no = invoice.invoice_no " +
						"JOIN customer ON receipt.customer_code = customer.customer_code " +
						"WHERE receipt_no = ?";
				Cursor c = db.rawQuery(query, new String[]{ receiptNumberArray[i] });
				c.moveToFirst();

				if (c.getCount() > 0) {
					// Paper nests the full getInvoiceDetail array, zero-quantity filler products
					// included; PaidAmount and CreditAmount repeat the ReceiptPaid and
					// ReceiptCredit values.
					result.append("{")
					      .append("\"ReceiptNo\":\"")
					      .append(c.getString(c.getColumnIndex("receipt_no")))
					      .append("\", \"ReceiptDate\":\"")
					      .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("receipt_date"))))
					      .append("\", \"InvoiceNo\":\"")
					      .append(c.getString(c.getColumnIndex("invoice_no")))
					      .append("\", \"InvoiceDate\":\"")
					      .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("invoice_date"))))
					      .append("\", \"CustomerCode\":\"")
					      .append(c.getString(c.getColumnIndex("customer_code")))
					      .append("\", \"CustomerName\":\"")
					      .append(json(c.getString(c.getColumnIndex("customer_name"))))
					      .append("\", \"CustomerGroup\":\"")
					      .append(c.getString(c.getColumnIndex("customer_group")))
					      .append("\", \"Block\":\"")
					      .append(c.getString(c.getColumnIndex("block")))
					      .append("\", \"UnitNo\":\"")
					      .append(c.getString(c.getColumnIndex("unit_no")))
					      .append("\", \"Address1\":\"")
					      .append(json(c.getString(c.getColumnIndex("address1"))))
					      .append("\", \"Address2\":\"")
					      .append(json(c.getString(c.getColumnIndex("address2"))))
					      .append("\", \"PostalCode\":\"")
					      .append(c.getString(c.getColumnIndex("postal_code")))
					      .append("\", \"SubTotal\":\"")
					      .append(c.getString(c.getColumnIndex("sub_total")))
					      .append("\", \"InvoiceTotal\":\"")
					      .append(c.getString(c.getColumnIndex("net_total")))
					      .append("\", \"ReceiptPaid\":\"")
					      .append(c.getString(c.getColumnIndex("r_paid"))).append("\", \"ReceiptCredit\":\"")
					      .append(c.getString(c.getColumnIndex("r_credit")))
					      .append("\", \"PayMode\":\"")
					      .append(c.getString(c.getColumnIndex("pay_mode")))
					      .append("\", \"TotalPaid\":\"")
					      .append(c.getString(c.getColumnIndex("paid_amount")))
					      .append("\", \"TotalCredit\":\"")
					      .append(c.getString(c.getColumnIndex("credit_amount")))
					      .append("\", \"TotalBalance\":\"")
					      .append(c.getString(c.getColumnIndex("balance_amount")))
					      .append("\", \"SalesType\":\"")
					      .append(c.getString(c.getColumnIndex("sales_type")))
					      .append("\", \"DeliveryCharges\":\"")
					      .append(c.getString(c.getColumnIndex("delivery_charges")))
					      .append("\", \"Commission\":\"")
					      .append(c.getString(c.getColumnIndex("commission")))
					      .append("\", \"PaidAmount\":\"")
					      .append(c.getString(c.getColumnIndex("r_paid"))).append("\", \"CreditAmount\":\"")
					      .append(c.getString(c.getColumnIndex("r_credit"))).append("\", \"Paper\":")
					      .append(getInvoiceDetail(c.getString(c.getColumnIndex("invoice_no"))))
					      .append("}");
				}

				if (c.getCount() > 0) {
					if (i != receiptNumberArray.length - 1) {
						result.append(",");
					}
				}

				c.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}

		result.append("]");
		
		Log.d(TAG, "Multiple Receipts : " + result.toString());
		
		return result.toString();
	}

	/**
	 * Filters combine with AND in the same order as their placeholders, and the date range applies
	 * only when both ends are given. modify_user and invoice_no are unqualified, and only receipt
	 * among the joined tables has them. Results come newest first.
	 */
	public String getReceipts(String fromDate, String toDate, String customerCode, String invoiceNo, String block, String userId) {
		String where = null;
		List<String> args = new ArrayList<String>();
		if (!TextUtils.isEmpty(fromDate) && !TextUtils.isEmpty(toDate)) {
			where = "receipt_date BETWEEN ? AND ?";
			args.add(Util.toSqlDateFormat(fromDate));
			args.add(Util.toSqlDateFormat(toDate));
		}
		if (!TextUtils.isEmpty(customerCode)) {
			where = (where != null ? where + " AND " : "") + "receipt.customer_code = ?";
			args.add(customerCode);
		}
		if (!TextUtils.isEmpty(invoiceNo)) {
			where = (where != null ? where + " AND " : "") + "invoice_no = ?";
			args.add(invoiceNo);
		}
		if (!TextUtils.isEmpty(block)) {
			where = (where != null ? where + " AND " : "") + "customer.block = ?";
			args.add(block);
		}
		if (!TextUtils.isEmpty(userId)) {
			where = (where != null ? where + " AND " : "") + "modify_user = ?";
			args.add(userId);
		}
		
		StringBuilder result = new StringBuilder("[");
		try {
			String query = "SELECT receipt.receipt_no, receipt.receipt_date, receipt.customer_code, receipt.invoice_no, receipt.net_total, receipt.paid_amount, "
				+ "receipt.credit_amount, receipt.pay_mode, customer.block FROM receipt JOIN customer ON receipt.customer_code = customer.customer_code"
				+ (where != null ? " WHERE " + where : "") + " ORDER BY receipt.receipt_date DESC";
			Cursor c = db.rawQuery(query, args.toArray(new String[args.size()]));
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
					  .append("\"ReceiptNo\":\"")
					  .append(c.getString(c.getColumnIndex("receipt_no")))
					  .append("\", \"ReceiptDate\":\"")
					  .append(Util.toAppDateFormat(c.getString(c.getColumnIndex("receipt_date"))))
					  .append("\", \"CustomerCode\":\"")
					  .append(c.getString(c.getColumnIndex("customer_code")))
					  .append("\", \"InvoiceNo\":\"")
					  .append(c.getString(c.getColumnIndex("invoice_no")))
					  .append("\", \"NetTotal\":\"")
					  .append(c.getString(c.getColumnIndex("net_total")))
					  .append("\", \"PaidAmount\":\"")
					  .append(c.getString(c.getColumnIndex("paid_amount")))
					  .append("\", \"CreditAmount\":\"")
					  .append(c.getString(c.getColumnIndex("credit_amount")))
					  .append("\", \"Paymode\":\"")
					  .append(c.getString(c.getColumnIndex("pay_mode")))
					  .append("\"}");

				if (!c.isLast()) {
					result.append(",");
				}
				
				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Receipts : " + result.toString());
		
		return result.toString();
	}

	/**
	 * Uses the same filters as getReceipts but returns only address and paid amount, oldest
	 * receipt first.
	 */
	public String getReceiptByDateAndUser(String fromDate, String toDate, String customerCode, String invoiceNo, String block, String userId) {
		String where = null;
		List<String> args = new ArrayList<String>();
		if (!TextUtils.isEmpty(fromDate) && !TextUtils.isEmpty(toDate)) {
			where = "receipt_date BETWEEN ? AND ?";
			args.add(Util.toSqlDateFormat(fromDate));
			args.add(Util.toSqlDateFormat(toDate));
		}
		if (!TextUtils.isEmpty(customerCode)) {
			where = (where != null ? where + " AND " : "") + "receipt.customer_code = ?";
			args.add(customerCode);
		}
		if (!TextUtils.isEmpty(invoiceNo)) {
			where = (where != null ? where + " AND " : "") + "invoice_no = ?";
			args.add(invoiceNo);
		}
		if (!TextUtils.isEmpty(block)) {
			where = (where != null ? where + " AND " : "") + "customer.block = ?";
			args.add(block);
		}
		if (!TextUtils.isEmpty(userId)) {
			where = (where != null ? where + " AND " : "") + "modify_user = ?";
			args.add(userId);
		}
		
		StringBuilder result = new StringBuilder("[");
		try {
			String query = "SELECT receipt.paid_amount, customer.block, customer.unit_no, customer.address1 FROM receipt JOIN customer"
				+ " ON receipt.customer_code = customer.customer_code" + (where != null ? " WHERE " + where : "") + " ORDER BY receipt.receipt_date ASC";
			Log.d(TAG, query);
			Cursor c = db.rawQuery(query, args.toArray(new String[args.size()]));
			
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.append("{")
					  .append("\"BlockNo\":\"")
					  .append(c.getString(c.getColumnIndex("block")))
					  .append("\", \"UnitNo\":\"")
					  .append(c.getString(c.getColumnIndex("unit_no")))
					  .append("\", \"Street\":\"")
					  .append(json(c.getString(c.getColumnIndex("address1"))))
					  .append("\", \"Amount\":\"")
					  .append(c.getString(c.getColumnIndex("paid_amount")))
					  .append("\"}");
				
				if (!c.isLast()) {
					result.append(",");
				}
				
				c.moveToNext();
			}

			c.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		result.append("]");
		
		Log.d(TAG, "Receipts By Date and User : " + result.toString());
		
		return result.toString();
	}

	/**
	 * A non-empty zone table is taken to mean master data has been loaded; other tables are not
	 * checked.
	 */
	public boolean hasData() {
		boolean result = false;
		String countQuery = "SELECT  * FROM zone";
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		if (count > 0) {
			result = true;
		}
		
		return result;
	}

}
