/*
 * Holds one device entry parsed from the address XML: from and to are hex strings bounding an
 * inclusive address range, and type is the value returned on a match.
 */
package com.cylalix.adiplugins;

public class BtAddressBean {
	private String from;
	private String to;
	private String type;
	

	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}	
	
	@Override
	public String toString() {
		return "BtAdressBean [from=" + from + ", to=" + to + ", type=" + type
				+ "]";
	}
}
