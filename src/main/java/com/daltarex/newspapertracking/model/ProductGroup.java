/*
 * Carries one product group's code, name and seven counts, and passes them between Android
 * components as a Parcelable. The Parcel constructor reads fields in the exact order writeToParcel
 * writes them, and CREATOR connects the two for the platform's unmarshalling. The setters clamp
 * negative counts to zero.
 */
package com.daltarex.newspapertracking.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductGroup implements Parcelable {

	private String code;
	private String name;
	private int quantity;
	private int vendor;
	private int subscriber;
	private int firstsmpcps;
	private int managementads;
	private int promoads;
	private int directoutlet;

	public ProductGroup(String id, String name, int quantity, int vendor,
			int subscriber, int firstsmpcps, int managementads,
			int promoads, int directoutlet) {
		super();
		this.code = id;
		this.name = name;
		// Only quantity goes through its clamping setter here. The other six counts are stored as
		// given, so a negative argument survives construction.
		setQuantity(quantity);
		this.vendor = vendor;
		this.subscriber = subscriber;
		this.firstsmpcps = firstsmpcps;
		this.managementads = managementads;
		this.promoads = promoads;
		this.directoutlet = directoutlet;
	}

	/**
	 * Sets only the code, leaving name null and every count at zero.
	 */
	public ProductGroup(String id) {
		super();
		this.code = id;
	}

	/**
	 * Must read the same types in the same order as writeToParcel: two strings, then seven ints.
	 * Reordering only one side shifts every later value into the wrong field.
	 */
	public ProductGroup(Parcel in) {
		this.code = in.readString();
		this.name = in.readString();
		this.quantity = in.readInt();
		this.vendor = in.readInt();
		this.subscriber = in.readInt();
		this.firstsmpcps = in.readInt();
		this.managementads = in.readInt();
		this.promoads = in.readInt();
		this.directoutlet = in.readInt();
	}

	public String getCode() {
		return code;
	}

	/**
	 * Despite its name, this writes the code field, which is the value getCode returns.
	 */
	public void setId(String id) {
		this.code = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		// For example, setQuantity(-3) stores 0 and setQuantity(5) stores 5; the other count
		// setters follow the same rule.
		this.quantity = quantity < 0 ? 0 : quantity;
	}

	public int getVendor() {
		return vendor;
	}

	public void setVendor(int vendor) {
		this.vendor = vendor < 0 ? 0 : vendor;
	}

	public int getSubscriber() {
		return subscriber;
	}

	public void setSubscriber(int subscriber) {
		this.subscriber = subscriber < 0 ? 0 : subscriber;
	}

	public int getFirstsmpcps() {
		return firstsmpcps;
	}

	public void setFirstsmpcps(int firstsmpcps) {
		this.firstsmpcps = firstsmpcps < 0 ? 0 : firstsmpcps;
	}

	public int getManagementads() {
		return managementads;
	}

	public void setManagementads(int managementads) {
		this.managementads = managementads < 0 ? 0 : managementads;
	}

	public int getPromoads() {
		return promoads;
	}

	public void setPromoads(int promoads) {
		this.promoads = promoads < 0 ? 0 : promoads;
	}

	public int getDirectoutlet() {
		return directoutlet;
	}

	public void setDirectoutlet(int directoutlet) {
		this.directoutlet = directoutlet < 0 ? 0 : directoutlet;
	}

	@Override
	public String toString() {
		return "ProductGroup [code=" + code + ", name=" + name + ", quantity="
				+ quantity + ", vendor=" + vendor + ", subscriber="
				+ subscriber + ", firstsmpcps=" + firstsmpcps
				+ ", managementads=" + managementads + ", promoads=" + promoads
				+ ", directoutlet=" + directoutlet + "]";
	}

	@Override
	public int describeContents() {
		// Zero because only strings and ints are written, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.code);
		dest.writeString(this.name);
		dest.writeInt(this.quantity);
		dest.writeInt(this.vendor);
		dest.writeInt(this.subscriber);
		dest.writeInt(this.firstsmpcps);
		dest.writeInt(this.managementads);
		dest.writeInt(this.promoads);
		dest.writeInt(this.directoutlet);
	}

	public static final Parcelable.Creator<ProductGroup> CREATOR = new Parcelable.Creator<ProductGroup>() {
		public ProductGroup createFromParcel(Parcel in) {
			return new ProductGroup(in);
		}

		public ProductGroup[] newArray(int size) {
			return new ProductGroup[size];
		}
	};
}
