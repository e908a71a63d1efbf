/*
 * A customer as passed between screens as a Parcelable, e.g. in the "Customer" extra.
 * writeToParcel and the Parcel constructor must handle the same six fields in the same order. Only
 * code cannot be changed after construction.
 */
package com.daltarex.newspapertracking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer as listed or printed. invoiceFormat "H" selects the household invoice layout, and
 * noOfCopies is how many copies of an invoice are printed.
 */
public class Customer implements Parcelable {

	private String code;
	private String name;
	private String block;
	private String unitNo;
	private String invoiceFormat;
	private int noOfCopies;

	/**
	 * Only the code is set; the other strings stay null and noOfCopies stays 0.
	 */
	public Customer(String code) {
		super();
		this.code = code;
	}

	/**
	 * noOfCopies stays 0 until setNoOfCopies.
	 */
	public Customer(String code, String name, String block, String unitNo,
			String invoiceFormat) {
		super();
		this.code = code;
		this.name = name;
		this.block = block;
		this.unitNo = unitNo;
		this.invoiceFormat = invoiceFormat;
	}

	/**
	 * Reads in the exact order writeToParcel writes: five strings, then the int. Changing one side
	 * without the other shifts every later field.
	 */
	public Customer(Parcel in) {
		this.code = in.readString();
		this.name = in.readString();
		this.block = in.readString();
		this.unitNo = in.readString();
		this.invoiceFormat = in.readString();
		this.noOfCopies = in.readInt();
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getInvoiceFormat() {
		return invoiceFormat;
	}

	public void setInvoiceFormat(String invoiceFormat) {
		this.invoiceFormat = invoiceFormat;
	}

	public int getNoOfCopies() {
		return noOfCopies;
	}

	public void setNoOfCopies(int noOfCopies) {
		this.noOfCopies = noOfCopies;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to report.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.code);
		dest.writeString(this.name);
		dest.writeString(this.block);
		dest.writeString(this.unitNo);
		dest.writeString(this.invoiceFormat);
		dest.writeInt(this.noOfCopies);
	}

	/**
	 * Android looks for this static CREATOR field to rebuild a Customer from a Parcel, for example
	 * from getParcelableExtra.
	 */
	public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
		public Customer createFromParcel(Parcel in) {
			return new Customer(in);
		}

		public Customer[] newArray(int size) {
			return new Customer[size];
		}
	};
}
