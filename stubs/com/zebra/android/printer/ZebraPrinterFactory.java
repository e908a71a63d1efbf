/*
 * Stand-in for the Zebra label printer SDK's printer factory (com.zebra.android.printer). A real
 * factory asks the printer for its command language; the stand-in's printer is a file that takes
 * the CPCL the app sends, so there is nothing to ask and the language is never unknown.
 */
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;
import com.zebra.android.comm.ZebraPrinterConnectionException;

public class ZebraPrinterFactory {

	private ZebraPrinterFactory() {
	}

	public static ZebraPrinter getInstance(ZebraPrinterConnection connection)
			throws ZebraPrinterConnectionException, ZebraPrinterLanguageUnknownException {
		return new ZebraPrinter(connection);
	}
}
