/*
 * Serializable CO2 and tree figures for today and in total, passed as the "saving" extra.
 */
package com.zenlebex.omniksolar.bean;

import java.io.Serializable;

public class Saving implements Serializable {

	private static final long serialVersionUID = 1L;

	public String today_reducedCo2;
	public String total_reducedCo2;
	public String today_savedTrees;
	public String total_savedTrees;
}
