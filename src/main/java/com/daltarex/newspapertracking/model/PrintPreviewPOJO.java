/*
 * Holds the print-preview receipts and products in static fields. One setter call makes a list
 * visible to every later getter in the process, until another set call replaces it.
 */
package com.daltarex.newspapertracking.model;

import java.util.List;

public class PrintPreviewPOJO {

	private static List<PrintableReceipt> receipts;
	private static List<Product> product;

	/**
	 * @return the product
	 */
	public static List<Product> getProduct() {
		return product;
	}

	/**
	 * @param product the product to set
	 */
	public static void setProduct(List<Product> product) {
		PrintPreviewPOJO.product = product;
	}

	/**
	 * @return the receipts
	 */
	public static List<PrintableReceipt> getReceipts() {
		return receipts;
	}

	/**
	 * @param receipts the receipts to set
	 */
	public static void setReceipts(
			List<PrintableReceipt> receipts) {
		PrintPreviewPOJO.receipts = receipts;
	}

}
