/*
 * Holds an Income, Detail and Saving together; unlike each of them it is not Serializable.
 */
package com.zenlebex.omniksolar.bean;

public class Data {

	public Income income;
	public Detail detail;
	public Saving saving;
}
