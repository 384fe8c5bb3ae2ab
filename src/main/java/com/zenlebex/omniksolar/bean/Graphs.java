/*
 * A series of chart points with a datepower string alongside it.
 */
package com.zenlebex.omniksolar.bean;

import java.util.List;

public class Graphs {

	public String datepower;
	public List<Graph> graphList;
}
