/*
 * Holds the product code, fixed at construction, and the from and to dates of one stop while it is
 * entered.
 */
package com.daltarex.newspapertracking.model;

/**
 * A temporary stop of one product being entered for a customer. The dates are day/month/year
 * text, empty until picked.
 */
public class PaperStop {

	private String productCode;
	private String fromDate;
	/**
	 * Both dates are null until their setters are called.
	 */
	private String toDate;

	public PaperStop(String productCode) {
		super();
		this.productCode = productCode;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}
}
