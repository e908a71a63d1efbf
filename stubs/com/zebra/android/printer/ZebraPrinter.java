/*
 * Stand-in for the Zebra label printer SDK's printer (com.zebra.android.printer): a printer on an
 * open connection. Only getFileUtil, which helper/Printer calls.
 */
package com.zebra.android.printer;

import com.zebra.android.comm.ZebraPrinterConnection;

public class ZebraPrinter {

	private final FileUtil fileUtil;

	ZebraPrinter(ZebraPrinterConnection connection) {
		fileUtil = new FileUtil(connection);
	}

	public FileUtil getFileUtil() {
		return fileUtil;
	}
}
