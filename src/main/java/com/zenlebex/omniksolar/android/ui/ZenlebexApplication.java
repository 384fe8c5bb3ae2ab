/*
 * Holds the app-wide inverter list that KitSavingActivity sums for its savings figures.
 */
package com.zenlebex.omniksolar.android.ui;

import android.app.Application;

import com.zenlebex.omniksolar.bean.InverterDetailBean;

import java.util.ArrayList;

public class ZenlebexApplication extends Application {

	public ArrayList<InverterDetailBean> manual_inverterList = new ArrayList<InverterDetailBean>();

}
