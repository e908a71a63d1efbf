/*
 * Lays out printable documents as CPCL label text, saves the text to one private app file, and
 * sends that file to a Zebra printer over Bluetooth. Each public print method shows a progress
 * dialog and calls a builder that appends text and line commands while moving a running y
 * coordinate down the page. It then prints at once if Bluetooth is on; otherwise it registers a
 * state receiver and asks the adapter to turn on, and printing starts when STATE_ON arrives. All
 * builders write the same file name, so print always sends whatever was built last. The copy count
 * is a shared field that only printInvoice changes.
 */
package com.daltarex.newspapertracking.helper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.model.Customer;
import com.daltarex.newspapertracking.model.InvoiceHeader;
import com.daltarex.newspapertracking.model.PrintableReceipt;
import com.daltarex.newspapertracking.model.Product;
import com.daltarex.newspapertracking.util.Constants;
import com.zebra.android.comm.BluetoothPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;
import com.zebra.android.printer.ZebraPrinter;
import com.zebra.android.printer.ZebraPrinterFactory;
import com.zebra.android.printer.ZebraPrinterLanguageUnknownException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Printer implements Constants{

	/******************
	 * Configurations
	 ******************/
	private static final int LEFT_MARGIN                     = 10;
	/**
	 * Horizontal rules run from LEFT_MARGIN (10) to 564, which leaves 10 dots at each side of the
	 * 574-dot page width.
	 */
	private static final int RIGHT_MARGIN                    = 564;
	private static final int LABEL_WIDTH                     = 574;
	/**
	 * Vertical step in dots between rows. The small step places text a little below a rule inside
	 * a boxed row.
	 */
	private static final int LINE_SPACING_NORMAL             = 40;
	private static final int LINE_SPACING_SMALL              = 20;
	private static final int LINE_THICKNESS                  = 2;
	
	/*****************
	 * Font Settings
	 *****************/
	private static final int FONT                            = 5;
	/**
	 * FONT and FONT_SIZE are the fixed font arguments that text() writes into every T command, so
	 * all text on every document shares one font.
	 */
	private static final int FONT_SIZE                       = 0;

	/**
	 * Every CPCL command line that this class builds ends in a carriage return and a line feed.
	 */
	private static final String LINE_SEPARATOR               = "\r\n";
	private static final String SPACE                        = " ";
	private static final String CMD_TEXT                     = "T";
	private static final String CMD_LINE                     = "L";
	private static final int    POSTFEED                     = 50;
	/**
	 * Appended as the last command of every label, after all layout commands.
	 */
	private static final String CMD_PRINT                    = "PRINT" + LINE_SEPARATOR;	
	/**
	 * A single shared file. Each builder overwrites it, and print() reads it back by the same
	 * name, so building one document replaces any earlier one.
	 */
	private static final String FILE_NAME                    = "TEMP.LBL";
	/**
	 * PW sets the page width to LABEL_WIDTH.
	 */
	private static final String HEADER                       = "PW " + LABEL_WIDTH + LINE_SEPARATOR + "TONE 0" + LINE_SEPARATOR + "SPEED 3" + LINE_SEPARATOR + "CPCL50" + LINE_SEPARATOR + "NO-PACEBAR-SENSE" + LINE_SEPARATOR;


	/**
	 * Called on the UI thread after every print attempt ends, whether the send worked or failed.
	 */
	public interface OnCompletionListener{
		void onCompleted();
	}

	private SettingsManager settings;
	/**
	 * Assigned on the print worker thread each time a connection opens.
	 */
	private ZebraPrinter printer;
	private BluetoothAdapter bluetoothAdapter;
	private String macAddress;
	private Context context;
	private UIHelper helper;
	/**
	 * Number of times the whole label file is sent. It starts at 1, and only printInvoice
	 * overwrites it, so later receipt or report prints on the same object reuse the last invoice
	 * customer's count.
	 */
	private int copiesToPrint = 1;
	private OnCompletionListener listener;

	/**
	 * The pattern needs six two-digit hex groups. The back-reference \1 forces the later
	 * separators to match the first one, so "00:11:22:33:44:55" passes and "00:11-22:33:44:55"
	 * fails. On a mismatch it throws, and the message is the address followed by a string
	 * resource.
	 */
	public Printer(Context context, String macAddress) {
		if(!macAddress.matches("[0-9A-Fa-f]{2}([-:])[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}$")){
			throw new IllegalArgumentException(macAddress + context.getString(R.string.is_not_valid_mac_address));
		}
		this.context = context;
		this.macAddress = macAddress;
		this.helper = new UIHelper(context);
		this.settings = new SettingsManager(context);
		// getDefaultAdapter returns null on devices without Bluetooth, and the null checks in the
		// Bluetooth helpers below rely on that.
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public void setOnCompletionListener(OnCompletionListener listener){
		this.listener = listener;
	}

	/**
	 * The file is built before the copy count is read. If building throws, the count stays
	 * unchanged and only the error dialog shows. When Bluetooth is off, print is deferred to the
	 * receiver on STATE_ON, which reads the copiesToPrint field rather than a local value.
	 */
	public void printInvoice(InvoiceHeader invoiceHeader, List<Product> products, List<InvoiceHeader> outstandingInvoices) {
		helper.showProgressDialog(context.getString(R.string.print), context.getString(R.string.creating_file_for_printing));
		try {
			createInvoiceFile(invoiceHeader, products, outstandingInvoices);
			// Sets the shared field, so a later printReceipt or printReport on this object sends
			// this many copies too.
			copiesToPrint = invoiceHeader.getCustomer().getNoOfCopies();
			if(isBluetoothEnabled()){
				print(copiesToPrint);
			} else {
				// Enable Bluetooth
				context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				enableBluetooth();
			}
		} catch (IOException e) {
			e.printStackTrace();
			helper.dismissProgressDialog();
			helper.showErrorDialog(R.string.error_creating_file_for_printing);			
		} catch (Exception e) {
			helper.dismissProgressDialog();
			e.printStackTrace();			
		}
	}

	/**
	 * Follows the same flow as printInvoice but never sets the copy count, so it prints 1 copy
	 * unless an earlier printInvoice on this object changed it.
	 */
	public void printReceipt(List<PrintableReceipt> receipts, boolean isSingleCustomer) {
		helper.showProgressDialog(R.string.print, R.string.creating_file_for_printing);
		try {
			createReceiptFile(receipts, isSingleCustomer);
			if(isBluetoothEnabled()){
				print(copiesToPrint);
			} else {
				// Enable Bluetooth
				context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				enableBluetooth();
			}
		} catch (IOException e) {
			e.printStackTrace();
			helper.dismissProgressDialog();
			helper.showErrorDialog(R.string.error_creating_file_for_printing);			
		} catch (Exception e) {
			helper.dismissProgressDialog();
			e.printStackTrace();			
		}
	}

	/**
	 * Builds the one-row-per-receipt summary rather than full receipts, and then prints it the
	 * same way as printReceipt.
	 */
	public void printReceiptSummary(List<PrintableReceipt> receipts, boolean isSingleCustomer) {
		helper.showProgressDialog(R.string.print, R.string.creating_file_for_printing);
		try {
			receiptSummary(receipts, isSingleCustomer);
			if(isBluetoothEnabled()){
				print(copiesToPrint);
			} else {
				// Enable Bluetooth
				context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				enableBluetooth();
			}
		} catch (IOException e) {
			e.printStackTrace();
			helper.dismissProgressDialog();
			helper.showErrorDialog(R.string.error_creating_file_for_printing);			
		} catch (Exception e) {
			helper.dismissProgressDialog();
			e.printStackTrace();			
		}
	}

	/**
	 * Prints the amount-collection report. A non-numeric Amount value makes the builder throw
	 * NumberFormatException, which reaches the generic catch.
	 */
	public void printReport(String fromDate, String toDate, String userId, List<HashMap<String, String>> reportList) {
		helper.showProgressDialog(R.string.print, R.string.creating_file_for_printing);
		try {
			createReportFile(fromDate, toDate, userId, reportList);
			if(isBluetoothEnabled()){
				print(copiesToPrint);
			} else {
				// Enable Bluetooth
				context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				enableBluetooth();
			}
		} catch (IOException e) {
			e.printStackTrace();
			helper.dismissProgressDialog();
			helper.showErrorDialog(R.string.error_creating_file_for_printing);			
		} catch (Exception e) {
			helper.dismissProgressDialog();
			e.printStackTrace();			
		}
	}

	/**
	 * Prints blocks in the order given by headerDataList, with rows taken from childDataList under
	 * each block name.
	 */
	public void printBlockDistributionList(List<String> headerDataList, HashMap<String, List<HashMap<String, String>>> childDataList) {
		helper.showProgressDialog(R.string.print, R.string.creating_file_for_printing);
		try {
			createBlockDistributionFile(headerDataList, childDataList);
			if(isBluetoothEnabled()){
				print(copiesToPrint);
			} else {
				// Enable Bluetooth
				context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				enableBluetooth();
			}
		} catch (IOException e) {
			e.printStackTrace();
			helper.dismissProgressDialog();
			helper.showErrorDialog(R.string.error_creating_file_for_printing);			
		} catch (Exception e) {
			helper.dismissProgressDialog();
			e.printStackTrace();			
		}
	}

	/**
	 * Unlike the other print methods, this one has no separate IOException branch, so a file error
	 * only dismisses the dialog, with no error message.
	 */
	public void printPaperStopList(List<HashMap<String, String>> paperStopList, Bundle args,
			List<String> headerZoneList) {
		helper.showProgressDialog(R.string.print, R.string.creating_file_for_printing);
		try {
			createPaperStopFile(paperStopList, args, headerZoneList);
			if(isBluetoothEnabled()){
				print(copiesToPrint);
			} else {
				// Enable Bluetooth
				context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				enableBluetooth();
			}
		} catch (Exception e) {
			helper.dismissProgressDialog();
			e.printStackTrace();			
		}
	}

	/**
	 * Chooses between two layouts by the customer's invoice format. "H" gives a delivery order
	 * with a boxed table and signature lines; any other value gives a priced invoice. Both layouts
	 * end by sizing the page from the final y and writing the file.
	 */
	private void createInvoiceFile(InvoiceHeader invoiceHeader,
			List<Product> products, List<InvoiceHeader> outstandingInvoices) throws IOException {
		int y = 0;
		String cpclConfigLabel;
		if(invoiceHeader.getCustomer().getInvoiceFormat().equals("H")){

			// The header helpers append to this builder and return the advanced y, which must be
			// passed back in on each call.
			StringBuilder temp = new StringBuilder();
			y = printTitle(y, "DELIVERY ORDER", temp);
			y += LINE_SPACING_NORMAL;
			// CENTER switches CPCL justification so the company lines print centered. LEFT at the
			// next switch restores normal placement for the rows that follow.
			temp.append("CENTER").append(LINE_SEPARATOR);
			y = printCompanyDetails(y, temp, false);
			y += LINE_SPACING_NORMAL;
			
			Customer customer = invoiceHeader.getCustomer();

			y += LINE_SPACING_NORMAL;
			temp.append(text(LEFT_MARGIN, y, customer.getName()));
			
			y += LINE_SPACING_NORMAL;
			temp.append("LEFT").append(LINE_SEPARATOR);
			cpclConfigLabel = temp.toString();
			y += LINE_SPACING_NORMAL;
			// Key-value rows in this file all use the same three columns: the label at x 10, the
			// colon at 150, and the value at 180.
			cpclConfigLabel += text(LEFT_MARGIN, y, "DO No") + text(150, y, " : ") + text(180, y, invoiceHeader.getNumber());
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "DO Date") + text(150, y, " : ") + text(180, y, invoiceHeader.getDate());
			y += LINE_SPACING_NORMAL;
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.ENGLISH);
			y += LINE_SPACING_NORMAL;
			Calendar cal = Calendar.getInstance();
			String formattedTime = dateFormat.format(cal.getTime());
			cpclConfigLabel += text(LEFT_MARGIN, y, "Print Time") + text(150, y, " : ") + text(180, y, formattedTime);
			// The y += inside the argument moves y first, so the rule is drawn at the new
			// position.
			cpclConfigLabel += horizontalLine(y += LINE_SPACING_NORMAL, LINE_THICKNESS);

			// Each boxed row saves its top y, puts text 20 dots lower, and draws vertical lines
			// from the top down to text y + 40, then draws the bottom rule at that same y. From a
			// top of 400, text sits at 420, verticals reach 460, and the rule is at 460, so the
			// box edges join exactly.
			int verticalLineStart = y;
			cpclConfigLabel += text(LEFT_MARGIN + 10, y += LINE_SPACING_SMALL, "Items");
			cpclConfigLabel += verticalLine(LEFT_MARGIN, verticalLineStart, LEFT_MARGIN, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
			cpclConfigLabel += verticalLine(LEFT_MARGIN + 317, verticalLineStart, LEFT_MARGIN + 317, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
			cpclConfigLabel += text(LEFT_MARGIN + 333, y, "Qty");
			cpclConfigLabel += verticalLine(LEFT_MARGIN + 391, verticalLineStart, LEFT_MARGIN + 391, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
			cpclConfigLabel += text(LEFT_MARGIN + 410, y, "Add");
			cpclConfigLabel += verticalLine(LEFT_MARGIN + 475, verticalLineStart, LEFT_MARGIN + 475, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
			cpclConfigLabel += text(LEFT_MARGIN + 488, y, "Total");
			// LEFT_MARGIN + 554 equals RIGHT_MARGIN (564), so the right edge of the box meets the
			// ends of the horizontal rules.
			cpclConfigLabel += verticalLine(LEFT_MARGIN + 554, verticalLineStart, LEFT_MARGIN + 554, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
			cpclConfigLabel += horizontalLine(y += LINE_SPACING_NORMAL, LINE_THICKNESS);
			
			for(Product product : products){
				// Delivery orders drop a product only when both issued and final quantity are
				// zero; add quantity is ignored by this test.
				if(product.getIssuedQuantity() == 0 && product.getQuantity() == 0)
					continue;
				verticalLineStart = y;
				// Names are cut to 19 characters to fit the Items column, which ends at the
				// vertical line at x 327.
				cpclConfigLabel += text(LEFT_MARGIN + 10, y += LINE_SPACING_SMALL, product.getName().length() > 19 ? product.getName().substring(0, 19) : product.getName());
				cpclConfigLabel += verticalLine(LEFT_MARGIN, verticalLineStart, LEFT_MARGIN, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
				cpclConfigLabel += verticalLine(LEFT_MARGIN + 317, verticalLineStart, LEFT_MARGIN + 317, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
				cpclConfigLabel += text(LEFT_MARGIN + 330, y, product.getIssuedQuantity());
				cpclConfigLabel += verticalLine(LEFT_MARGIN + 391, verticalLineStart, LEFT_MARGIN + 391, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
				cpclConfigLabel += text(LEFT_MARGIN + 414, y, product.getAddQuantity());
				cpclConfigLabel += verticalLine(LEFT_MARGIN + 475, verticalLineStart, LEFT_MARGIN + 475, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
				cpclConfigLabel += text(LEFT_MARGIN + 493, y, product.getQuantity());
				cpclConfigLabel += verticalLine(LEFT_MARGIN + 554, verticalLineStart, LEFT_MARGIN + 554, y + LINE_SPACING_NORMAL, LINE_THICKNESS);
				cpclConfigLabel += horizontalLine(y += LINE_SPACING_NORMAL, LINE_THICKNESS);

			}
			
    		// Each signature block leaves 160 dots blank and draws a 260-dot line from x 10 to
    		// 270, then puts its caption 20 dots below.
    		y += (LINE_SPACING_NORMAL * 4);
    		cpclConfigLabel += CMD_LINE + " " + LEFT_MARGIN + " " + y + " " + (LEFT_MARGIN + 260) + " " + y + " " + LINE_THICKNESS + LINE_SEPARATOR;
    		cpclConfigLabel += text(LEFT_MARGIN, y += LINE_SPACING_SMALL, "Hotel Stamp & Signature");

    		y += (LINE_SPACING_NORMAL * 4);
    		cpclConfigLabel += CMD_LINE + " " + LEFT_MARGIN + " " + y + " " + (LEFT_MARGIN + 260) + " " + y + " " + LINE_THICKNESS + LINE_SEPARATOR;
    		cpclConfigLabel += text(LEFT_MARGIN, y += LINE_SPACING_SMALL, "Vendor's Signature");
			
		} else {
			
			StringBuilder temp = new StringBuilder();
			// A null or "RSSA" sales type takes the heading from settings; any other type prints
			// "INVOICE". The same test later picks the table layout.
			if(invoiceHeader.getSalesType() == null || invoiceHeader.getSalesType().equals("RSSA")){
				y = printTitle(y, settings.getInvoiceHeading(), temp);
			} else {
				y = printTitle(y, "INVOICE", temp);
			}	
			y = printCompanyDetails(y, temp, true);
			y = printCustomerDetails(y, invoiceHeader.getCustomer(), temp);
	
			cpclConfigLabel = temp.toString();
			// Numbers longer than three characters that start with "IMA" replace the number, date
			// and product table with a single Manual Remarks line, but the totals below still
			// print. A number that is exactly "IMA" falls to the else branch.
			if(invoiceHeader.getNumber().length() > 3 && invoiceHeader.getNumber().substring(0, 3).equals("IMA")){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Manual Remarks : " + invoiceHeader.getRemarks());
			} else {
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Invoice No") + text(150, y, " : ") + text(180, y, invoiceHeader.getNumber());
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Invoice Date") + text(150, y, " : ") + text(180, y, invoiceHeader.getDate());
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
				// Picks one of three tables. Null or "RSSA" gets a code-based table with issue,
				// add, return, copies, price and cost. Other types get a name-based table, with or
				// without a price column depending on the pricing setting.
				if(invoiceHeader.getSalesType() == null || invoiceHeader.getSalesType().equals("RSSA")){
					
					y += LINE_SPACING_NORMAL;
					cpclConfigLabel += text(LEFT_MARGIN, y, "Items") + 
							text(LEFT_MARGIN + 84, y, "Issue") + 
							text(LEFT_MARGIN + 154, y, "Add") + 
							text(LEFT_MARGIN + 225, y, "Ret") + 
							text(LEFT_MARGIN + 281, y, "Copies") + 
							text(LEFT_MARGIN + 385, y, "Price") + 
							text(LEFT_MARGIN + 466, y, "Cost(s$)");
					y += LINE_SPACING_NORMAL;
					cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
					for(Product product : products){
						// This layout skips a product only when issued, add and final quantities
						// are all zero, because add quantity is printed here as its own column.
						if(product.getIssuedQuantity() == 0 && product.getAddQuantity() == 0 && product.getQuantity() == 0)
							continue;
						y += LINE_SPACING_NORMAL;
						cpclConfigLabel += text(LEFT_MARGIN, y, product.getCode()) + 
								text(LEFT_MARGIN + 107, y, product.getIssuedQuantity()) +
								text(LEFT_MARGIN + 174, y, product.getAddQuantity()) + 
								text(LEFT_MARGIN + 231, y, product.getReturnQuantity()) + 
								text(LEFT_MARGIN + 298, y, product.getQuantity()) +
								text(LEFT_MARGIN + 388, y, product.getPrice()) +
								text(LEFT_MARGIN + 476, y, product.getTotalPrice());
					}
					
				} else {
					if(settings.getPrintPricingForHH()){
						
						y += LINE_SPACING_NORMAL;
						cpclConfigLabel += text(LEFT_MARGIN, y, "Items") + 
								text(LEFT_MARGIN + 236, y, "Copies") + 
								text(LEFT_MARGIN + 345, y, "Price") + 
								text(LEFT_MARGIN + 443, y, "Cost(s$)");
						y += LINE_SPACING_NORMAL;
						cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
						for(Product product : products){
							if(product.getIssuedQuantity() == 0 && product.getQuantity() == 0)
								continue;
							y += LINE_SPACING_NORMAL;
							// Names are cut to 13 characters here, and to 15 in the table without
							// a price column, because that table gives the name more width.
							cpclConfigLabel += text(LEFT_MARGIN, y, product.getName().length() > 13 ? product.getName().substring(0, 13) : product.getName()) +
									text(LEFT_MARGIN + 253, y, product.getQuantity()) +
									text(LEFT_MARGIN + 345, y, product.getPrice()) +
									text(LEFT_MARGIN + 460, y, product.getTotalPrice());
						}
						
					} else {
						
						y += LINE_SPACING_NORMAL;
						cpclConfigLabel += text(LEFT_MARGIN, y, "Items") + 
								text(LEFT_MARGIN + 276, y, "Copies") + 
								text(LEFT_MARGIN + 450, y, "Cost(s$)");
						y += LINE_SPACING_NORMAL;
						cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
						for(Product product : products){
							if(product.getIssuedQuantity() == 0 && product.getQuantity() == 0)
								continue;
							y += LINE_SPACING_NORMAL;
							cpclConfigLabel += text(LEFT_MARGIN, y, product.getName().length() > 15 ? product.getName().substring(0, 15) : product.getName()) +
									text(LEFT_MARGIN + 300, y, product.getQuantity()) +
									text(LEFT_MARGIN + 460, y, product.getTotalPrice());
						}
						
					}
				}
			}
	
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
			
			// Sub total, service charges and commission rows appear only when they are non-zero;
			// the Net Total row always prints. The double overload of text() renders the amounts
			// to two decimals.
			if(invoiceHeader.getSubTotal() != 0){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Sub Total") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, invoiceHeader.getSubTotal());
			}
	
			if(invoiceHeader.getDeliveryCharges() != 0){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += 	text(LEFT_MARGIN, y, "Service Charges") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, invoiceHeader.getDeliveryCharges());
			}
			
			if(invoiceHeader.getCommission() != 0){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += 	text(LEFT_MARGIN, y, "Commission") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, invoiceHeader.getCommission());
			}
			
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += 	text(LEFT_MARGIN, y, "Net Total") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, invoiceHeader.getNetTotal());
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
			
			// A null sales type never prints outstanding invoices, even though it gets the RSSA
			// title and table. Otherwise the RSSA or the other-type setting decides.
			// outstandingInvoices is only read inside this branch.
			if((invoiceHeader.getSalesType() != null) && ((invoiceHeader.getSalesType().equals("RSSA") && settings.getPrintOutstandingForRS()) || 
					(!invoiceHeader.getSalesType().equals("RSSA") && settings.getPrintOutstandingForHH()))){
				
				// Sums the balance of each listed invoice and prints the sum as a second "Net
				// Total". For example, balances of 12.00 and 3.50 give 15.50.
				double outstandingInvoiceTotal = 0;
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Outstanding Invoice");
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Invoice No") + 
						text(LEFT_MARGIN + 230, y, "Date") + 
						text(LEFT_MARGIN + 405, y, "Amount(s$)");
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
				for(InvoiceHeader outstandingInvoice : outstandingInvoices){
					y += LINE_SPACING_NORMAL;
					cpclConfigLabel += text(LEFT_MARGIN, y, outstandingInvoice.getNumber()) +
							text(LEFT_MARGIN + 230, y, outstandingInvoice.getDate()) +
							text(LEFT_MARGIN + 444, y, outstandingInvoice.getBalanceAmount());
					outstandingInvoiceTotal += outstandingInvoice.getBalanceAmount();
				}
				
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
				
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Net Total") + 
						text(LEFT_MARGIN + 301, y, " : ") + 
						text(LEFT_MARGIN + 460, y, outstandingInvoiceTotal);
			
			}
		
		}
		
		// Adds 120 dots below the last row. The start line carries the label height in its height
		// field, so the page length grows with the content; extra copies come from sending the
		// file again, not from this line.
		y += LINE_SPACING_NORMAL * 3;
		// The start line must come first, then the fixed HEADER settings, then the layout, and
		// PRINT last.
		cpclConfigLabel = "! 0 200 200 " + y + " 1" + LINE_SEPARATOR + HEADER + cpclConfigLabel + CMD_PRINT;
		// MODE_PRIVATE replaces any earlier contents of the file. getBytes uses the platform
		// default charset.
		FileOutputStream os = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		os.write(cpclConfigLabel.getBytes());
		os.flush();
		os.close();
	}

	/**
	 * Prints one full receipt block per entry: numbers, product table, totals and payment lines.
	 * The total of paid amounts follows at the end. With isSingleCustomer, one header from the
	 * first receipt's customer covers all entries; otherwise each entry repeats the title, company
	 * and customer header.
	 */
	private void createReceiptFile(List<PrintableReceipt> receipts, boolean isSingleCustomer) throws IOException{
		int y = 0;
		String cpclConfigLabel = "";
		double totalPaid = 0;

		// Header
		if(isSingleCustomer){
			StringBuilder temp = new StringBuilder();
			y = printTitle(y, "RECEIPT", temp);
			y = printCompanyDetails(y, temp, true);
			// An empty list throws here, and printReceipt's generic catch only dismisses the
			// dialog.
			y = printCustomerDetails(y, receipts.get(0).getCustomer(), temp);
			cpclConfigLabel += temp.toString();
		}

		for(PrintableReceipt receipt : receipts){

			// Header
			if(!isSingleCustomer){
				StringBuilder temp = new StringBuilder();
				y = printTitle(y, "RECEIPT", temp);
				y = printCompanyDetails(y, temp, true);
				y = printCustomerDetails(y, receipt.getCustomer(), temp);
				cpclConfigLabel += temp.toString();
			}

			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Receipt No") + text(150, y, " : ") + text(180, y, receipt.getNumber());
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Receipt Date") + text(150, y, " : ") + text(180, y, receipt.getDate());
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Invoice No") + text(150, y, " : ") + text(180, y, receipt.getInvoiceNumber());
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Invoice Date") + text(150, y, " : ") + text(180, y, receipt.getInvoiceDate());
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);

			// Same three-way choice as the invoice table, except that the non-RSSA receipt layout
			// always includes the price column.
			if(receipt.getSalesType() == null || receipt.getSalesType().equals("RSSA")){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Items") + text(LEFT_MARGIN + 74, y, "Issue") + text(LEFT_MARGIN + 144, y, "Add") + text(LEFT_MARGIN + 214, y, "Ret") + text(LEFT_MARGIN + 281, y, "Copies") + text(LEFT_MARGIN + 371, y, "Price") + text(LEFT_MARGIN + 466, y, "Cost(s$)");
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
				for(Product product : receipt.getProducts()){
					if(product.getIssuedQuantity() == 0 && product.getAddQuantity() == 0 && product.getQuantity() == 0)
						continue;
					y += LINE_SPACING_NORMAL;
					cpclConfigLabel += text(LEFT_MARGIN, y, product.getCode()) + 
							text(LEFT_MARGIN + 97, y, product.getIssuedQuantity()) +
							text(LEFT_MARGIN + 164, y, product.getAddQuantity()) + 
							text(LEFT_MARGIN + 231, y, product.getReturnQuantity()) + 
							text(LEFT_MARGIN + 298, y, product.getQuantity()) +
							text(LEFT_MARGIN + 388, y, product.getPrice()) +
							text(LEFT_MARGIN + 476, y, product.getTotalPrice());
				}
			} else {
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Items") + text(LEFT_MARGIN + 236, y, "Copies") + text(LEFT_MARGIN + 339, y, "Price") + text(LEFT_MARGIN + 443, y, "Cost(s$)");
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
				for(Product product : receipt.getProducts()){
					if(product.getIssuedQuantity() == 0 && product.getQuantity() == 0)
						continue;
					y += LINE_SPACING_NORMAL;
					cpclConfigLabel += text(LEFT_MARGIN, y, product.getName().length() > 13 ? product.getName().substring(0, 13) : product.getName()) +
							text(LEFT_MARGIN + 253, y, product.getQuantity()) +
							text(LEFT_MARGIN + 356, y, product.getPrice()) +
							text(LEFT_MARGIN + 460, y, product.getTotalPrice());
				}
			}
			
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
			
			if(receipt.getSubTotal() != 0){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += 	text(LEFT_MARGIN, y, "Sub Total") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, receipt.getSubTotal());
			}
	
			if(receipt.getDeliveryCharges() != 0){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += 	text(LEFT_MARGIN, y, "Service Charges") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, receipt.getDeliveryCharges());
			}
			
			if(receipt.getCommission() != 0){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += 	text(LEFT_MARGIN, y, "Commission") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, receipt.getCommission());
			}
			
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += 	text(LEFT_MARGIN, y, "Net Total") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, receipt.getTotalAmount());
			
			// Receipt
			y += LINE_SPACING_NORMAL;
			// Paid amount always prints; credit and balance rows appear only when non-zero.
			cpclConfigLabel += text(LEFT_MARGIN, y, "Paid Amount") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, receipt.getPaidAmount());
			if(receipt.getCreditAmount() != 0){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Credit Amount") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, receipt.getCreditAmount());
			}
			if(receipt.getBalanceAmount() != 0){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Balance Amount") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, receipt.getBalanceAmount());
			}
			// Adds each receipt's paid amount to the final total. For example, 10.50 and 4.25 give
			// "14.75" in the Total Paid row.
			totalPaid += receipt.getPaidAmount();
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
			// Leaves an extra blank row of spacing before the next receipt's block.
			y += LINE_SPACING_NORMAL;
		}
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += text(LEFT_MARGIN, y, "Total Paid") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, String.format("%.2f", totalPaid));

		y += LINE_SPACING_NORMAL * 3;
		cpclConfigLabel = "! 0 200 200 " + y + " 1" + LINE_SEPARATOR + HEADER + cpclConfigLabel + CMD_PRINT;
		FileOutputStream os = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		os.write(cpclConfigLabel.getBytes());
		os.flush();
		os.close();
	}

	/**
	 * Prints one row per receipt (receipt number, invoice number, invoice date, net total, paid)
	 * and then the summed paid amount. With isSingleCustomer, a single header, the first receipt's
	 * date and one column-heading row come first. Otherwise each row gets its own title, company
	 * and customer header, and no column headings are printed.
	 */
	private void receiptSummary(List<PrintableReceipt> receipts, boolean isSingleCustomer) throws IOException{
		int y = 0;
		String cpclConfigLabel = "";
		double totalPaid = 0;

		// Header
		if(isSingleCustomer){
			StringBuilder temp = new StringBuilder();
			y = printTitle(y, "RECEIPT", temp);
			y = printCompanyDetails(y, temp, true);
			y = printCustomerDetails(y, receipts.get(0).getCustomer(), temp);
			
			y += LINE_SPACING_NORMAL;
			temp.append(text(LEFT_MARGIN, y, "Receipt Date"));
			temp.append(text(150, y, " : "));
			temp.append(text(180, y, receipts.get(0).getDate()));
			
			cpclConfigLabel += temp.toString();
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
			
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "RptNo") + 
					text(LEFT_MARGIN + 130, y, "InvNo") + 
					text(LEFT_MARGIN + 250, y, "InvDate") + 
					text(LEFT_MARGIN + 350, y, "NetTotal") + 
					text(LEFT_MARGIN + 460, y, "PaidAmt");
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
		}


		for(PrintableReceipt receipt : receipts){

			// Header
			if(!isSingleCustomer){
				StringBuilder temp = new StringBuilder();
				y = printTitle(y, "RECEIPT", temp);
				y = printCompanyDetails(y, temp, true);
				y = printCustomerDetails(y, receipt.getCustomer(), temp);
				cpclConfigLabel += temp.toString();
			}

			y += LINE_SPACING_NORMAL;
			// Invoice dates longer than five characters are cut to their first five characters to
			// fit between the invoice number and net total columns.
			cpclConfigLabel += text(LEFT_MARGIN, y, receipt.getNumber()) +
					text(LEFT_MARGIN + 130, y, receipt.getInvoiceNumber()) + 
					text(LEFT_MARGIN + 260, y, receipt.getInvoiceDate().length() > 5 ? receipt.getInvoiceDate().substring(0, 5) : receipt.getInvoiceDate()) +
					text(LEFT_MARGIN + 350, y, receipt.getTotalAmount()) +
					text(LEFT_MARGIN + 460, y, receipt.getPaidAmount());
			
			totalPaid += receipt.getPaidAmount();
		}
		
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);

		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += text(LEFT_MARGIN, y, "Total Paid") + text(LEFT_MARGIN + 300, y, " : ") + text(LEFT_MARGIN + 460, y, String.format("%.2f", totalPaid));

		y += LINE_SPACING_NORMAL * 3;
		cpclConfigLabel = "! 0 200 200 " + y + " 1" + LINE_SEPARATOR + HEADER + cpclConfigLabel + CMD_PRINT;
		FileOutputStream os = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		os.write(cpclConfigLabel.getBytes());
		os.flush();
		os.close();
	}
	/**
	 * Builds the collection report: a title, company, date range and user, then one row per map.
	 * Each map needs Block, UnitNo, Street and Amount keys. Amount prints as given, while the
	 * total is parsed and summed.
	 */
	private void createReportFile(String fromDate, String toDate, String userId,
			List<HashMap<String, String>> reportList) throws IOException {
		
		double total = 0;
		int y = 0;
		StringBuilder temp = new StringBuilder();
		y = printTitle(y, "AMOUNT COLLECTION", temp);
		y = printCompanyDetails(y, temp, true);
		String cpclConfigLabel = temp.toString();
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += text(LEFT_MARGIN, y, "From Date") + text(150, y, " : ") + text(180, y, fromDate);
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += text(LEFT_MARGIN, y, "To Date") + text(150, y, " : ") + text(180, y, toDate);
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += text(LEFT_MARGIN, y, "User") + text(150, y, " : ") + text(180, y, userId);
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
		
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += text(LEFT_MARGIN, y, "Block") + 
				text(LEFT_MARGIN + 114, y, "Unit No") +
				text(LEFT_MARGIN + 286, y, "Street") +
				text(LEFT_MARGIN + 443, y, "Amount");
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
		
		for(HashMap<String, String> map : reportList){
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, map.get("Block")) +
					text(LEFT_MARGIN + 124, y, map.get("UnitNo")) +
					text(LEFT_MARGIN + 225, y, map.get("Street").length() > 13 ? map.get("Street").substring(0, 13) : map.get("Street")) +
					text(LEFT_MARGIN + 460, y, map.get("Amount"));
			// Parses each Amount string to build the total. For example, "12.5" and "7" give a
			// Total row of 19.50.
			total += Double.parseDouble(map.get("Amount"));
		}
		
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += text(LEFT_MARGIN, y, "Total") + text(LEFT_MARGIN + 301, y, " : ") + text(LEFT_MARGIN + 460, y, total);
		
		y += LINE_SPACING_NORMAL * 3;
		cpclConfigLabel = "! 0 200 200 " + y + " 1" + LINE_SEPARATOR + HEADER + cpclConfigLabel + CMD_PRINT;
		FileOutputStream os = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		os.write(cpclConfigLabel.getBytes());
		os.flush();
		os.close();
		
	}


	/**
	 * For each block name in order, prints a centered block heading, a ruled two-column heading
	 * and that block's unit and product rows. A block name with no entry in the map gives a null
	 * list, and the loop then throws.
	 */
	private void createBlockDistributionFile(List<String> headerDataList, HashMap<String, List<HashMap<String, String>>> listDataChild) throws IOException {

		int y = 0;
		StringBuilder temp = new StringBuilder();
		y = printTitle(y, "BLOCK DISTRIBUTION LIST", temp);
		// Company details are printed without the closing rule; the first block heading follows
		// after one spacing.
		y = printCompanyDetails(y, temp, false);

		y += LINE_SPACING_NORMAL;
		String cpclConfigLabel = temp.toString();

		for(String blockName : headerDataList){
			cpclConfigLabel += "CENTER" + LINE_SEPARATOR;
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(0, y, "Block : " + blockName) + "LEFT" + LINE_SEPARATOR;
			cpclConfigLabel += horizontalLine(y += LINE_SPACING_NORMAL, LINE_THICKNESS);

			y += LINE_SPACING_SMALL;
			cpclConfigLabel += text(LEFT_MARGIN + 5, y, "Unit No") + text(LEFT_MARGIN + 110, y, "Product Code");
			cpclConfigLabel += horizontalLine(y += LINE_SPACING_NORMAL, LINE_THICKNESS);
			y += LINE_SPACING_SMALL;

			List<HashMap<String, String>> childList = listDataChild.get(blockName);
			for(HashMap<String, String> map: childList){
				// Rows here draw at the current y and then advance, unlike most tables in this
				// class, which advance first. The 20-dot step after the heading rule is what keeps
				// the first row off that rule.
				cpclConfigLabel += text(LEFT_MARGIN + 5, y, map.get("UnitNo")) + text(LEFT_MARGIN + 110, y, map.get("ProductCode"));
				y += LINE_SPACING_NORMAL;
			}
		}

		y += LINE_SPACING_NORMAL * 3;
		cpclConfigLabel = "! 0 200 200 " + y + " 1" + LINE_SEPARATOR + HEADER + cpclConfigLabel + CMD_PRINT;
		FileOutputStream os = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		os.write(cpclConfigLabel.getBytes());
		os.flush();
		os.close();
	}

	/**
	 * Prints filter lines from args, then one section per zone. Each section lists the
	 * paperStopList entries whose "zone" value matches that zone. There is no title or company
	 * header. The map keys mix cases ("block", "unitNo", "ProductCode", "Date", "Mode") and must
	 * match exactly.
	 */
	private void createPaperStopFile(List<HashMap<String, String>> paperStopList, Bundle args,
			List<String> headerZoneList) throws IOException {
		int y = 0;
		String cpclConfigLabel = "";				
		
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += text(LEFT_MARGIN, y, "From") + text(LEFT_MARGIN + 55, y, " : ") + text(LEFT_MARGIN + 75, y, args.getString("fromDate")) +
				text(LEFT_MARGIN + 272, y, "To") + text(LEFT_MARGIN + 335, y, " : ") + text(LEFT_MARGIN + 350, y, args.getString("toDate"));
		
		// Zone and route share one row: zone at x 10 and route at x 282 on the same y. Each is cut
		// to 12 characters, and "All" prints when the value is empty or absent.
		if(!TextUtils.isEmpty(args.getString("zone_name"))){
			String zone_name = args.getString("zone_name"); 
			if(zone_name.length() > 12){
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Zone") + text(LEFT_MARGIN + 55, y, " : ") + text(LEFT_MARGIN + 75, y, zone_name.substring(0, 12));
			} else {
				y += LINE_SPACING_NORMAL;
				cpclConfigLabel += text(LEFT_MARGIN, y, "Zone") + text(LEFT_MARGIN + 55, y, " : ") + text(LEFT_MARGIN + 75, y, zone_name);
			}
		} else {
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Zone") + text(LEFT_MARGIN + 55, y, " : ") + text(LEFT_MARGIN + 75, y, "All");
		}

		if(!TextUtils.isEmpty(args.getString("route"))){
			String route = args.getString("route");
			if(route.length() > 12){
				cpclConfigLabel += text(LEFT_MARGIN + 272, y, "Route") + text(LEFT_MARGIN + 335, y, " : ") + text(LEFT_MARGIN + 350, y, route.substring(0, 12));
			} else {
				cpclConfigLabel += text(LEFT_MARGIN + 272, y, "Route") + text(LEFT_MARGIN + 335, y, " : ") + text(LEFT_MARGIN + 350, y, route);
			}
		} else {
			cpclConfigLabel += text(LEFT_MARGIN + 272, y, "Route") + text(LEFT_MARGIN + 335, y, " : ") + text(LEFT_MARGIN + 350, y, "All");
		}	
		
		// Block, drop point, driver and delivery man each get their own row, and only when set.
		if(!TextUtils.isEmpty(args.getString("block"))){	
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Block") + text(LEFT_MARGIN + 160, y, " : ") + text(LEFT_MARGIN + 180, y, args.getString("block"));
		}
		if(!TextUtils.isEmpty(args.getString("dropPoint"))){	
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Drop Point") + text(LEFT_MARGIN + 160, y, " : ") + text(LEFT_MARGIN + 180, y, args.getString("dropPoint"));
		}
		if(!TextUtils.isEmpty(args.getString("driver"))){
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Driver") + text(LEFT_MARGIN + 160, y, " : ") + text(LEFT_MARGIN + 180, y, args.getString("driver"));
		}
		if(!TextUtils.isEmpty(args.getString("deliveryMan"))){
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Delivery Man") + text(LEFT_MARGIN + 160, y, " : ") + text(LEFT_MARGIN + 180, y, args.getString("deliveryMan"));		
		}
		
		y += LINE_SPACING_NORMAL;
		cpclConfigLabel += horizontalLine(y, LINE_THICKNESS);
				
		// Scans the whole stop list once for every zone, so only entries whose zone appears in
		// headerZoneList are printed.
		for(String zoneName : headerZoneList){
			cpclConfigLabel += "CENTER" + LINE_SEPARATOR;
			y += LINE_SPACING_NORMAL;
			cpclConfigLabel += text(0, y, "Zone : " + zoneName) + "LEFT" + LINE_SEPARATOR;
			cpclConfigLabel += horizontalLine(y += LINE_SPACING_NORMAL, LINE_THICKNESS);

			y += LINE_SPACING_SMALL;
			cpclConfigLabel += text(LEFT_MARGIN, y, "Block") + 
					text(LEFT_MARGIN + 70, y, "Unit No") + 
					text(LEFT_MARGIN + 180, y, "Product Code") + 
					text(LEFT_MARGIN + 370, y, "Date") + 
					text(LEFT_MARGIN + 470, y, "Mode");
			cpclConfigLabel += horizontalLine(y += LINE_SPACING_NORMAL, LINE_THICKNESS);
			y += LINE_SPACING_SMALL;

			for(HashMap<String, String> map: paperStopList){
				if(zoneName.equals(map.get("zone"))){
					Log.i("value", map.get("block") + map.get("unitNo") + map.get("ProductCode") + map.get("Date") + map.get("Mode"));
					cpclConfigLabel += text(LEFT_MARGIN, y, map.get("block")) +
							text(LEFT_MARGIN + 70, y, map.get("unitNo")) +
							text(LEFT_MARGIN + 180, y, map.get("ProductCode")) +
							text(LEFT_MARGIN + 340, y, map.get("Date")) +
							text(LEFT_MARGIN + 470, y, map.get("Mode"));
					y += LINE_SPACING_NORMAL;
				}
			}
		}
		
		y += LINE_SPACING_NORMAL * 3;
		cpclConfigLabel = "! 0 200 200 " + y + " 1" + LINE_SEPARATOR + HEADER + cpclConfigLabel + CMD_PRINT;
		FileOutputStream os = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
		os.write(cpclConfigLabel.getBytes());
		os.flush();
		os.close();
	
	}
	
	/**
	 * With no adapter, it shows the no-support dialog and returns false. If Bluetooth is already
	 * on, it does nothing and returns false. Otherwise it returns the result of enable(), which
	 * only starts turning the radio on; printing waits for the STATE_ON broadcast.
	 */
	private boolean enableBluetooth(){
		boolean status = false;
		if(bluetoothAdapter == null){
			helper.showErrorDialog(R.string.no_bluetooth_support);
		} else {
			if(!bluetoothAdapter.isEnabled()){
				status = bluetoothAdapter.enable();
			}
		}
		return status;
	}

	/**
	 * Turns the radio off only when an adapter exists and is on, and reports whether the request
	 * was made.
	 */
	private boolean disableBluetooth(){
		boolean status = false;
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled()){
			status = bluetoothAdapter.disable();
		} 
		return status;
	}

	/**
	 * Returns false when there is no adapter, which sends callers to enableBluetooth, where the
	 * no-support dialog is shown.
	 */
	private boolean isBluetoothEnabled(){
		boolean status = false;
		if(bluetoothAdapter != null){
			status = bluetoothAdapter.isEnabled(); 
		}
		return status;
	}

	/**
	 * STATE_ON starts printing with the current copy count. STATE_TURNING_OFF unregisters this
	 * receiver; the disableBluetooth call at the end of print produces that state. Every other
	 * state is ignored, and a missing extra reads as ERROR.
	 */
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

				switch (state) {
				case BluetoothAdapter.STATE_ON:
					print(copiesToPrint);
					break;
				case BluetoothAdapter.STATE_TURNING_OFF: 
					context.unregisterReceiver(bluetoothReceiver);
					break;
				}
			}
		}
	};

	/**
	 * Runs on a new thread because opening the Bluetooth connection and sending the file block.
	 * The parameter takes its value from the field at each call site.
	 */
	private void print(final int copiesToPrint) {

		helper.updateProgressDialog(R.string.connecting_to_printer);

		new Thread(new Runnable() {
			@Override
			public void run() {

				// Gives this worker thread a Looper, which Android requires before code on a
				// thread creates Handlers or Toasts. The helper calls below that are not wrapped
				// in runOnUiThread run on this thread.
				Looper.prepare();

				// Instantiate a Bluetooth connection to the printer.
				ZebraPrinterConnection connection = new BluetoothPrinterConnection(macAddress);
				try  {
					// Open the connection - physical connection is established here.
					connection.open();
					// Gets an instance of the printer from the printer factory
					printer = ZebraPrinterFactory.getInstance(connection);

					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							helper.updateProgressDialog(R.string.printing_in_progress);
						}
					});

					// Reads the same file the builders wrote. Each pass sends the whole label, so
					// the printer gets copiesToPrint complete pages. A count of zero or less sends
					// nothing but still reaches the success toast.
					File filepath = context.getFileStreamPath(FILE_NAME);
					for(int i = 1; i <= copiesToPrint; i++){
						printer.getFileUtil().sendFileContents(filepath.getAbsolutePath());
					}

					helper.showLongToast(R.string.printed_successfully);

				} catch (ZebraPrinterConnectionException e) {
					helper.showErrorDialog(R.string.unable_to_find_printer);
				} catch (ZebraPrinterLanguageUnknownException e) {
					helper.showErrorDialog(e.getMessage());
				} finally {
					// Close the connection to release resources, whether or not sending worked.
					try {
						connection.close();
					} catch (ZebraPrinterConnectionException e) {
						e.printStackTrace();
					}
					// The dialog is dismissed and Bluetooth turned off after every attempt,
					// successful or not, even if the radio was already on when printing began.
					helper.dismissProgressDialog();
					disableBluetooth();

					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(listener != null) listener.onCompleted();
						}
					});
				}

				// Quit first, so that the loop returns at once and the thread ends.
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();            
	}

	/**
	 * Integers print in plain decimal form.
	 */
	private String text(int x, int y, int number){
		return text(x, y,   String.valueOf(number));
	}

	/**
	 * Doubles print with two decimals using the default locale, so 3.5 becomes "3.50".
	 */
	private String text(int x, int y, double number){
		return text(x, y, String.format("%.2f", number));
	}

	/**
	 * Builds one CPCL text command. For example, text(10, 40, "RECEIPT") gives "T 5 0 10 40
	 * RECEIPT" followed by CR LF.
	 */
	private String text(int x, int y, String text){
		return CMD_TEXT + SPACE + FONT + SPACE + FONT_SIZE + SPACE + x + SPACE + y + SPACE + text + LINE_SEPARATOR;
	}

	/**
	 * Always spans the full printable width. For example, y 120 with thickness 2 gives "L 10 120
	 * 564 120 2".
	 */
	private String horizontalLine(int y, int thickness){
		return CMD_LINE + SPACE + LEFT_MARGIN + SPACE + y + SPACE + RIGHT_MARGIN + SPACE + y + SPACE + thickness + LINE_SEPARATOR;
	}

	/**
	 * General line command between two points. The tables use it with equal x values to draw
	 * column separators.
	 */
	private String verticalLine(int x0, int y0, int x1, int y1, int thickness){
		return CMD_LINE + SPACE + x0 + SPACE + y0 + SPACE + x1 + SPACE + y1 + SPACE + thickness + LINE_SEPARATOR;
	}

	/**
	 * Switches to CENTER, writes the title one spacing below y, and switches back to LEFT. x is 0
	 * because centering decides the position. It returns the title's y.
	 */
	private int printTitle(int y, String title, StringBuilder cpclConfigLabel){
		cpclConfigLabel.append("CENTER").append(LINE_SEPARATOR);
		cpclConfigLabel.append(text(0, y += LINE_SPACING_NORMAL, title));
		cpclConfigLabel.append("LEFT").append(LINE_SEPARATOR);
		return y;
	}

	/**
	 * Writes one row per non-empty company field and skips empty ones without using up a row. With
	 * only name and phone set, y grows by 80, plus 40 more when the closing rule is drawn. Every
	 * key must be present, because a missing key gives null.
	 */
	private int printCompanyDetails(int y, StringBuilder cpclConfigLabel, boolean printLineAtEnd){
		HashMap<String, String> company = settings.getCompanyDetails();
		if(!company.get("company_name").equals("")) cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, company.get("company_name")));
		if(!company.get("additional_company_name").equals("")) cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, company.get("additional_company_name")));
		if(!company.get("address1").equals("")) cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, company.get("address1")));
		if(!company.get("address2").equals("")) cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, company.get("address2")));
		if(!company.get("address3").equals("")) cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, company.get("address3")));
		if(!company.get("country").equals("")) cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, company.get("country")));
		if(!company.get("phone").equals("")) cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, "Phone : " + company.get("phone")));
		if(printLineAtEnd) cpclConfigLabel.append(horizontalLine(y += LINE_SPACING_NORMAL, LINE_THICKNESS));
		return y;
	}
	
	/**
	 * Always adds three rows (120 dots): code, name and block with unit. An empty name prints "-",
	 * and names longer than 23 characters are cut to 23.
	 */
	private int printCustomerDetails(int y, Customer customer, StringBuilder cpclConfigLabel){
		cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, "Cust Code"));
		cpclConfigLabel.append(text(150, y, " : "));
		cpclConfigLabel.append(text(180, y, customer.getCode()));
		cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, "Cust Name"));
		cpclConfigLabel.append(text(150, y, " : "));
		if(TextUtils.isEmpty(customer.getName())){
			cpclConfigLabel.append(text(180, y, "-"));
		} else {
			cpclConfigLabel.append(text(180, y, customer.getName().length() > 23 ? customer.getName().substring(0, 23) : customer.getName()));
		}
		cpclConfigLabel.append(text(LEFT_MARGIN, y += LINE_SPACING_NORMAL, "Block"));
		cpclConfigLabel.append(text(150, y, " : "));
		cpclConfigLabel.append(text(180, y, customer.getBlock() + " , " + customer.getUnitNo()));
		return y;
	}

}
