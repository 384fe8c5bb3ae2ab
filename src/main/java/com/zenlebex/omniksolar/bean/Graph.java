/*
 * One chart point, all text; the kit history fills it with time and power, or date and E-Today.
 */
package com.zenlebex.omniksolar.bean;

public class Graph {

	public String datetime;
	public String power;
}
