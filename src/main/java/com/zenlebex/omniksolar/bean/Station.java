/*
 * One plant in PlantListActivity's list; a tap passes all its fields but power, longitude and
 * latitude to the plant screen.
 */
package com.zenlebex.omniksolar.bean;

public class Station {

	public String stationID;
	public String name;
	public String timezone;
	public String country;
	public String province;
	public String city;
	public String street;
	public String pic;
	public String unit;
	public String power;
	public String longitude;
	public String latitude;
}
