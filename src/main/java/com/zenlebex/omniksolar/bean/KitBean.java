/*
 * Holds a kit's ipAddr, macAddr and sn; Serializable so it can go as the "kitbean" extra.
 */
package com.zenlebex.omniksolar.bean;

import java.io.Serializable;

public class KitBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ipAddr;
	public String macAddr;
	public String sn;
}
