/*
 * A list of plant errors with status and errorMsg beside it.
 */
package com.zenlebex.omniksolar.bean;

import java.util.List;

public class PlantErrors {

	public String status;
	public String errorMsg;
	public List<PlantError> plantErrorList;
}
