/*
 * Lists the string keys used for stored preferences and related actions. Most values repeat their
 * constant names, but MASTER_TYPE maps to the shorter "type" and ID_TOKEN_EXPIRATION carries a
 * trailing underscore. Code that reads or writes these entries must therefore use the constants
 * rather than retyped names.
 */
package com.qualera.tully.Utils;

public class PreferenceKeys {

    public static final String ID_TOKEN_EXPIRATION = "ID_TOKEN_EXPIRATION_";
    public static final String LIVE_PROJECT = "LIVE_PROJECT";
    public static final String LIVE_MASTER = "LIVE_MASTER";
    public static final String ID_TOKEN = "ID_TOKEN";
    public static final String BEARER_TOKEN = "BEARER_TOKEN";
    public static final String IS_CALL_FROM_INSIDE = "IS_CALL_FROM_INSIDE";
    public static final String IS_V2_APP = "IS_V2_APP";
    public static final String IS_APP_LATEST_UPDATED = "IS_APP_LATEST_UPDATED";
    public static final String IS_ARTIST_PROFILE_READY = "IS_ARTIST_PROFILE_READY";
    public static final String MASTER_TYPE = "type";
    public static final String MANUAL_USER_LOGIN_CREDENTIALS = "MANUAL_USER_LOGIN_CREDENTIALS";
    public static final String LATENCY_OFFSET_MS = "LATENCY_OFFSET_MS";
    public static final String ACTION_LOAD_LYRIC_FOR_OTHER_APP = "ACTION_LOAD_LYRIC_FOR_OTHER_APP";
    public static final String ACTION_LOAD_BEAT_FOR_OTHER_APP = "ACTION_LOAD_BEAT_FOR_OTHER_APP";
}
