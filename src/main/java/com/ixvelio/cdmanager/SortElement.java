package com.ixvelio.cdmanager;

/**
 * 並び替え項目（一件分）
 */
public class SortElement {

	private int id;
	private String column;
	private String name;
	private int sortId;
	private int order;

	// @param id 項目ID（設定の保存キー）
	// @param column ORDER BYに付けるSQL式
	// @param name 表示名
	// @param sortId 優先順位
	// @param order 0=昇順、1=降順
	public SortElement(int id, String column, String name, int sortId, int order) {
		this.id = id;
		this.column = column;
		this.name = name;
		this.sortId = sortId;
		this.order = order;
	}

	public int getId() {
		return id;
	}

	public String getColumn() {
		return column;
	}

	public String getName() {
		return name;
	}

	public int getSortId() {
		return sortId;
	}

	/**
	 * Only sortId and order change after construction; id, column and name stay fixed.
	 */
	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
