/*
 * Summarises one receipt for the summary list: its number, fixed at construction, plus the date,
 * invoice, customer, pay mode, amounts and a selection flag.
 */
package com.daltarex.newspapertracking.model;

/**
 * One receipt row of the receipt summary, with a selected flag for printing.
 */
public class Receipt {

	private String number;
	private String date;
	private String invoiceNumber;
	private String customerCode;
	private String paymode;
	private double netTotal;
	private double creditAmount;
	private double paidAmount;
	/**
	 * Starts false, the Java default, so every receipt begins unselected; toggle is the only way
	 * to change it.
	 */
	private boolean selected;

	public Receipt(String number) {
		super();
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public void setPaymode(String paymode) {
		this.paymode = paymode;
	}

	public double getNetTotal() {
		return netTotal;
	}

	public void setNetTotal(double netTotal) {
		this.netTotal = netTotal;
	}

	public void setCreditAmount(double creditAmount) {
		this.creditAmount = creditAmount;
	}

	public double getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(double paidAmount) {
		this.paidAmount = paidAmount;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Flips the selected flag.
	 */
	public void toggle() {
		// This flips rather than sets, so two toggles for the same tap leave the row as it was.
		// Each tap must call it exactly once.
		selected = !selected;
	}
}
