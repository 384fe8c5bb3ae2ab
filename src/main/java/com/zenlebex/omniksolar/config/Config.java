package com.zenlebex.omniksolar.config;

public class Config {

	// refresh interval in ms, changed by SettingActivity
	public static int REFRESH_INTERVAL = 5 * 60 * 1000;

	// the portal; on this machine its stand-in (stubs/portal) listens on 8080
	public static String SERVER_URL = "http://127.0.0.1:8080/";
}
