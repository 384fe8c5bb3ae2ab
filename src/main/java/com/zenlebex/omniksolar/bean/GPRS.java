/*
 * Serializable list of inverters, so it can travel inside a Detail extra.
 */
package com.zenlebex.omniksolar.bean;

import java.io.Serializable;
import java.util.List;

public class GPRS implements Serializable {

	private static final long serialVersionUID = 1L;

	public List<Inverter> inverters;
}
