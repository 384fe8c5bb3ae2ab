/*
 * One inverter's status and energy values, kept as text except the int type; Serializable so it
 * can travel inside a Detail.
 */
package com.zenlebex.omniksolar.bean;

import java.io.Serializable;

public class Inverter implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String sn;
	public String status;
	public String power;
	public String eToday;
	public String eTotal;
	public String lastupdated;
	public int type;
}
