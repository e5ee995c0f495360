package com.mellelor;

public final class BuildConfig {
    /** The login screen offers the choice of API server (pref "api_server_setting"). */
    public static final boolean SHOW_SERVER_SETTINGS = true;
}
