/*
 * Failure result whose errorMessage PlantListActivity shows in an error dialog.
 */
package com.zenlebex.omniksolar.bean;

public class Error {

	public String errorMessage;
}
