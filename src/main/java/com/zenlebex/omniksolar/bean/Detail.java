/*
 * Serializable so it can go in an intent extra, which needs the Wifi and GPRS list elements to be
 * Serializable as well.
 */
package com.zenlebex.omniksolar.bean;

import java.io.Serializable;
import java.util.List;

public class Detail implements Serializable {

	private static final long serialVersionUID = 1L;

	public String commissioning;
	public String capacity;
	public String lastupdated;
	public List<Wifi> wifiList;
	public List<GPRS> gprsList;
}
