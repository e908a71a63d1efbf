/*
 * Describes one product line with its code, name, type, copy counts, unit price and line total.
 * The code is fixed by the constructor and every other value is stored as set. No method links
 * them, so totalPrice is not derived from quantity and price here.
 */
package com.daltarex.newspapertracking.model;

/**
 * One paper or magazine line of an invoice or receipt. The quantity is the current number of
 * copies; issuedQuantity is what was first issued, and returnQuantity and addQuantity are the
 * copies taken back or added afterwards.
 */
public class Product {

	private String code;
	private String name;
	private String type;
	/**
	 * The counts are plain ints with no range check and start at 0. A caller that keeps quantity
	 * as issued minus returned plus added must update it itself.
	 */
	private int quantity;
	private int issuedQuantity;
	private int returnQuantity;
	private int addQuantity;
	private double price;
	private double totalPrice;

	public Product(String code) {
		super();
		this.code = code;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getIssuedQuantity() {
		return issuedQuantity;
	}

	public void setIssuedQuantity(int issuedQuantity) {
		this.issuedQuantity = issuedQuantity;
	}

	public int getReturnQuantity() {
		return returnQuantity;
	}

	public void setReturnQuantity(int returnQuantity) {
		this.returnQuantity = returnQuantity;
	}

	public int getAddQuantity() {
		return addQuantity;
	}

	public void setAddQuantity(int addQuantity) {
		this.addQuantity = addQuantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}
}
