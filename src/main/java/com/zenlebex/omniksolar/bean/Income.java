/*
 * Serializable figures kept as text, passed as the "income" extra, whose presence enables the home
 * rows.
 */
package com.zenlebex.omniksolar.bean;

import java.io.Serializable;

public class Income implements Serializable {

	private static final long serialVersionUID = 1L;

	public String actualPower;
	public String todayIncome;
	public String totalIncome;
	public String etoday;
	public String etotal;
}
