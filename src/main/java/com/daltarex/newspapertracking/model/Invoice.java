/*
 * An invoice as passed between screens as a Parcelable, with amounts as doubles. The Parcel
 * constructor must read exactly what writeToParcel writes: eleven strings, seven doubles, then one
 * byte for selected. getCalendar turns the date text into a calendar value for comparing dates.
 * getNewBalanceAmount works out what would be left after the amounts being entered now.
 */
package com.daltarex.newspapertracking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An outstanding invoice as listed for a customer. balanceAmount is what the invoice still owes;
 * during cash collection paidAmount and creditAmount hold the amounts being entered against it
 * now, with paymentType the pay mode chosen for them.
 */
public class Invoice implements Parcelable {

	private String number;
	/**
	 * Day/month/year text, optionally followed by a space and more text; getCalendar depends on
	 * this form.
	 */
	private String date;
	private String customerCode;
	private String customerName;
	private String block;
	private String unitNo;
	private String contactNo;
	private String address1;
	private String address2;
	private String salesType;
	private String paymentType;
	private double netTotal;
	private double paidAmount;
	private double balanceAmount;
	private double creditAmount;
	/**
	 * A percentage of the subtotal.
	 */
	private double commission;
	private double subTotal;
	private double deliveryCharges;
	/**
	 * A view flag carried through parcels as one byte, 1 or 0.
	 */
	private boolean selected;

	/**
	 * Only the number is set; strings stay null and amounts 0.
	 */
	public Invoice(String number) {
		super();
		this.number = number;
	}

	/**
	 * The arguments come as paid, credit, balance, while the parcel order is paid, balance,
	 * credit. All are doubles, so a swap is not caught by the compiler.
	 */
	public Invoice(String number, String date, double netTotal,
			double paidAmount, double creditAmount, double balanceAmount,
			double commission) {
		super();
		this.number = number;
		this.date = date;
		this.netTotal = netTotal;
		this.paidAmount = paidAmount;
		this.creditAmount = creditAmount;
		this.balanceAmount = balanceAmount;
		this.commission = commission;
	}

	/**
	 * Same order as writeToParcel: eleven strings, seven doubles, then the selected byte.
	 */
	public Invoice(Parcel in) {
		this.number = in.readString();
		this.date = in.readString();
		this.customerCode = in.readString();
		this.customerName = in.readString();
		this.block = in.readString();
		this.unitNo = in.readString();
		this.contactNo = in.readString();
		this.address1 = in.readString();
		this.address2 = in.readString();
		this.salesType = in.readString();
		this.paymentType = in.readString();
		this.netTotal = in.readDouble();
		this.paidAmount = in.readDouble();
		this.balanceAmount = in.readDouble();
		this.creditAmount = in.readDouble();
		this.commission = in.readDouble();
		this.subTotal = in.readDouble();
		this.deliveryCharges = in.readDouble();
		this.selected = in.readByte() != 0;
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

	/**
	 * The date is read as day/month/year, e.g. "3/7/2014" or "03/07/2014" is 3 July 2014; any
	 * text after the first space, such as a time of day, is ignored. The time fields are zero, so
	 * invoices of one day compare equal.
	 */
	public Calendar getCalendar() {
		// For example, "03/07/2014 10:15" becomes ["03", "07", "2014"] and then
		// GregorianCalendar(2014, 6, 3), since Calendar months start at 0. Fewer than three parts
		// throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		String[] parts = date.split(" ")[0].split("/");
		return new GregorianCalendar(Integer.parseInt(parts[2]),
				Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getBlock() {
		return block;
	}

	public void setBlock(String block) {
		this.block = block;
	}

	public String getUnitNo() {
		return unitNo;
	}

	public void setUnitNo(String unitNo) {
		this.unitNo = unitNo;
	}

	public String getContactNo() {
		return contactNo;
	}

	public void setContactNo(String contactNo) {
		this.contactNo = contactNo;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getSalesType() {
		return salesType;
	}

	public void setSalesType(String salesType) {
		this.salesType = salesType;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public double getNetTotal() {
		return netTotal;
	}

	public void setNetTotal(double netTotal) {
		this.netTotal = netTotal;
	}

	public double getPaidAmount() {
		return paidAmount;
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

	/**
	 * What the invoice would still owe once the entered paid and credit amounts are applied. For
	 * example, a balance of 45.50 with 20.00 paid and 5.00 credit leaves 20.50.
	 */
	public double getNewBalanceAmount() {
		// Nothing stops this from going negative: a balance of 10.00 with 15.00 paid gives -5.00.
		return balanceAmount - paidAmount - creditAmount;
	}

	public double getCreditAmount() {
		return creditAmount;
	}

	public void setCreditAmount(double creditAmount) {
		this.creditAmount = creditAmount;
	}

	public double getCommission() {
		return commission;
	}

	public void setCommission(double commission) {
		this.commission = commission;
	}

	public double getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(double subTotal) {
		this.subTotal = subTotal;
	}

	public void setDeliveryCharges(double deliveryCharges) {
		this.deliveryCharges = deliveryCharges;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.number);
		dest.writeString(this.date);
		dest.writeString(this.customerCode);
		dest.writeString(this.customerName);
		dest.writeString(this.block);
		dest.writeString(this.unitNo);
		dest.writeString(this.contactNo);
		dest.writeString(this.address1);
		dest.writeString(this.address2);
		dest.writeString(this.salesType);
		dest.writeString(this.paymentType);
		dest.writeDouble(this.netTotal);
		dest.writeDouble(this.paidAmount);
		dest.writeDouble(this.balanceAmount);
		dest.writeDouble(this.creditAmount);
		dest.writeDouble(this.commission);
		dest.writeDouble(this.subTotal);
		dest.writeDouble(this.deliveryCharges);
		// A boolean is written as a byte, and the constructor reads any non-zero byte back as
		// true.
		dest.writeByte((byte) (this.selected ? 1 : 0));
	}

	/**
	 * Android looks for this static CREATOR field to rebuild an Invoice from a Parcel.
	 */
	public static final Parcelable.Creator<Invoice> CREATOR = new Parcelable.Creator<Invoice>() {
		public Invoice createFromParcel(Parcel in) {
			return new Invoice(in);
		}

		public Invoice[] newArray(int size) {
			return new Invoice[size];
		}
	};
}
