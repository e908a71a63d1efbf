/*
 * Stand-in for the Zebra label printer SDK's exception (com.zebra.android.printer) for a printer
 * whose command language cannot be told.
 */
package com.zebra.android.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {

	public ZebraPrinterLanguageUnknownException(String message) {
		super(message);
	}
}
