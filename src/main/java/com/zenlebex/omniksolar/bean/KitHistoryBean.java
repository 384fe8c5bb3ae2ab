/*
 * One kit_history row; insertKitDataIntoDatabase writes all fields but _id, which SQLite assigns.
 */
package com.zenlebex.omniksolar.bean;

public class KitHistoryBean {

	public long _id;
	public String sn;
	public String power;
	public String e_today;
	public String e_total;
	public String date;
	public String time;
}
