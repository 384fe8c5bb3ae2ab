/*
 * One kit error record, keyed by inverterSN, with every field kept as text.
 */
package com.zenlebex.omniksolar.bean;

public class KitErrorBean {

	public String inverterSN;
	public String errorCode;
	public String mode;
	public String date;
}
