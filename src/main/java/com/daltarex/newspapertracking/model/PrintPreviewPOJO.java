package com.daltarex.newspapertracking.model;

import java.util.List;

public class PrintPreviewPOJO {

	private static List<PrintableReceipt> productdetails;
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
	 * @return the productdetails
	 */
	public static List<PrintableReceipt> getProductdetails() {
		return productdetails;
	}

	/**
	 * @param productdetails the productdetails to set
	 */
	public static void setProductdetails(
			List<PrintableReceipt> productdetails) {
		PrintPreviewPOJO.productdetails = productdetails;
	}

}
