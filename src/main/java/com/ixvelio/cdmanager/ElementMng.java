/*
 * Plain holder for a date string, a date description and a count, all set by the constructor and
 * exposed through getters and setters, plus a separate value field.
 */
package com.ixvelio.cdmanager;

/**
 * 日時情報
 */
public class ElementMng {

	private String datestr = "";
	private String dateinfo = "";
	private int pcount = 0;

	/**
	 * Not set by the constructor, so it stays 0 until setPvalue is called.
	 */
	private int pvalue = 0;

	public ElementMng( String datestr, String dateinfo, int pcount ) {
		this.datestr = datestr;
		this.dateinfo = dateinfo;
		this.pcount = pcount;
	}

	public String getDateStr() {
		return datestr;
	}

	public void setDateStr( String datestr ) {
		this.datestr = datestr;
	}

	public String getDateInfo() {
		return dateinfo;
	}

	public void setDateInfo( String dateinfo ) {
		this.dateinfo = dateinfo;
	}

	public int getPcount() {
		return pcount;
	}

	public void setPcount( int pcount ) {
		this.pcount = pcount;
	}

	public int getPvalue() {
		return pvalue;
	}

	public void setPvalue( int pvalue ) {
		this.pvalue = pvalue;
	}
}
