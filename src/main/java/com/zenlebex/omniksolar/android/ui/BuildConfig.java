package com.zenlebex.omniksolar.android.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
