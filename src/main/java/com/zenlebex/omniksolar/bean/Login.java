/*
 * Holds a login token and user name, both as text.
 */
package com.zenlebex.omniksolar.bean;

public class Login {

	public String token;
	public String userName;
}
