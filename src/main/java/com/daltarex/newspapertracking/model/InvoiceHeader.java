/*
 * A plain holder that is not Parcelable; everything except the number is set through setters after
 * construction. Amounts default to 0, and the customer and strings to null, until they are set.
 * For an outstanding list row only number, date and balance are filled, so the other getters
 * return those defaults.
 */
package com.daltarex.newspapertracking.model;

/**
 * The header of an invoice as printed: its customer, date and totals. The same class holds the
 * rows of the outstanding invoice list printed below it, where only the number, date and balance
 * are set.
 */
public class InvoiceHeader {

	private String number;
	/**
	 * The whole Customer, so a header carries the customer's code, name, block, unit and invoice
	 * settings with it.
	 */
	private Customer customer;
	private String date;
	private String salesType;
	private String remarks;
	private double netTotal;
	private double paidAmount;
	private double balanceAmount;
	private double subTotal;
	private double deliveryCharges;
	private double commission;

	/**
	 * Only the number is required; every other field is optional.
	 */
	public InvoiceHeader(String number) {
		super();
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSalesType() {
		return salesType;
	}

	public void setSalesType(String salesType) {
		this.salesType = salesType;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public double getNetTotal() {
		return netTotal;
	}

	public void setNetTotal(double netTotal) {
		this.netTotal = netTotal;
	}

	public void setPaidAmount(double paidAmount) {
		this.paidAmount = paidAmount;
	}

	public double getBalanceAmount() {
		return balanceAmount;
	}

	public void setBalanceAmount(double balanceAmount) {
		this.balanceAmount = balanceAmount;
	}

	public double getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(double subTotal) {
		this.subTotal = subTotal;
	}

	public double getDeliveryCharges() {
		return deliveryCharges;
	}

	public void setDeliveryCharges(double deliveryCharges) {
		this.deliveryCharges = deliveryCharges;
	}

	public double getCommission() {
		return commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}
}
