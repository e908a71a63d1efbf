/*
 * Gathers everything one receipt shows: its own number and date, the invoice number, date and
 * sales type it was paid against, the customer, the product lines and the money figures. It
 * computes nothing; every amount is stored as set. Keeping subtotal, delivery charges, commission,
 * total, paid, credit and balance consistent with each other is up to the code that fills it.
 */
package com.daltarex.newspapertracking.model;

import java.util.List;

/**
 * One receipt as printed or previewed: the payment, the invoice it was paid against, that
 * invoice's customer and its paper lines.
 */
public class PrintableReceipt {

	private String number;
	private String date;
	private String invoiceNumber;
	private String invoiceDate;
	private String salesType;
	private String payMode;
	/**
	 * Held by reference as given, so later changes to that Customer show on this receipt.
	 */
	private Customer customer;
	/**
	 * The list itself is kept, not copied, so adding to it after setProducts adds lines to this
	 * receipt. It stays null until set.
	 */
	private List<Product> products;
	/**
	 * All amounts are doubles that start at 0.0, so a receipt printed before a setter ran shows
	 * zero for that figure.
	 */
	private double subTotal;
	private double deliveryCharges;
	private double commission;
	private double totalAmount;
	private double paidAmount;
	private double creditAmount;
	private double balanceAmount;
	private double totalPaidAmount;

	public PrintableReceipt() {
		super();
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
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

	public String getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(String invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public String getSalesType() {
		return salesType;
	}

	public void setSalesType(String salesType) {
		this.salesType = salesType;
	}

	public void setPayMode(String payMode) {
		this.payMode = payMode;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public List<Product> getProducts() {
		return products;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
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

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public double getPaidAmount() {
		return paidAmount;
	}

	public void setPaidAmount(double paidAmount) {
		this.paidAmount = paidAmount;
	}

	public double getCreditAmount() {
		return creditAmount;
	}

	public void setCreditAmount(double creditAmount) {
		this.creditAmount = creditAmount;
	}

	public double getBalanceAmount() {
		return balanceAmount;
	}

	public void setBalanceAmount(double balanceAmount) {
		this.balanceAmount = balanceAmount;
	}

	public void setTotalPaidAmount(double totalPaidAmount) {
		this.totalPaidAmount = totalPaidAmount;
	}
}
