/*
 * One plant error entry, all five fields kept as text.
 */
package com.zenlebex.omniksolar.bean;

public class PlantError {

	public String inverter;
	public String DateTime;
	public String state;
	public String invErrorCode;
	public String text;
}
