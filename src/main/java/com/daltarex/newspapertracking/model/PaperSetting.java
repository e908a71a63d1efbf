/*
 * Holds one standing order and carries it between components as a Parcelable. The Parcel
 * constructor and CREATOR read the fields back in the same order that writeToParcel writes them:
 * product code, delivery charge, start date, end date, then the counts array.
 */
package com.daltarex.newspapertracking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A customer's standing order for one product. paperCount holds the copies per day: index 0 is
 * Monday through 6 Sunday, and 7 is a public holiday.
 */
public class PaperSetting implements Parcelable {

	private String productCode;
	private double deliveryCharge;
	private String startDate;
	private String endDate;
	/**
	 * The array is stored and returned by reference, so a caller that changes it after
	 * setPaperCount or getPaperCount changes this order too. Nothing here checks its length.
	 */
	private int[] paperCount;

	public PaperSetting() {
		super();
	}

	/**
	 * Reads must follow writeToParcel's order exactly. A field added in one place but not at the
	 * same position in the other makes every later field read the wrong bytes.
	 */
	public PaperSetting(Parcel in) {
		this.productCode = in.readString();
		this.deliveryCharge = in.readDouble();
		this.startDate = in.readString();
		this.endDate = in.readString();
		this.paperCount = in.createIntArray();
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public double getDeliveryCharge() {
		return deliveryCharge;
	}

	public void setDeliveryCharge(double deliveryCharge) {
		this.deliveryCharge = deliveryCharge;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public int[] getPaperCount() {
		return paperCount;
	}

	public void setPaperCount(int[] paperCount) {
		this.paperCount = paperCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.productCode);
		dest.writeDouble(this.deliveryCharge);
		dest.writeString(this.startDate);
		dest.writeString(this.endDate);
		dest.writeIntArray(this.paperCount);
	}

	public static final Parcelable.Creator<PaperSetting> CREATOR = new Parcelable.Creator<PaperSetting>() {
		public PaperSetting createFromParcel(Parcel in) {
			return new PaperSetting(in);
		}

		public PaperSetting[] newArray(int size) {
			return new PaperSetting[size];
		}
	};
}
