/*
 * Carries one row of the paper stop list: where the unit is (zone, block, unit number), which
 * product is stopped and on which date, the row's colour and whether it is ticked. The row fields
 * belong to each instance, while the selected count is one static value for the whole process.
 * Whoever ticks or unticks rows must keep that count in step.
 */
package com.daltarex.newspapertracking.model;

/**
 * One row of the consolidated paper stop list. position is the row's index within its zone, so
 * "0" marks the first row of a zone. Rows start selected.
 */
public class PaperStopPOJO {

	/**
	 * How many rows of the current list are selected, shared by the list, its select-all box and
	 * the print button.
	 */
	private static int selectedcheckbox;

	private String position;
	private String zone;
	private String mode;
	private String block;
	private String unitNo;
	private String productCode;
	private String date;
	private String bgColor;
	/**
	 * Rows are created ticked, so a fresh list of n rows matches the selected count only after the
	 * count has been set to n.
	 */
	private boolean selected = true;

	public static int getSelectedcheckbox() {
		return selectedcheckbox;
	}

	public static void setSelectedcheckbox(int selectedcheckbox) {
		PaperStopPOJO.selectedcheckbox = selectedcheckbox;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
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

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
