/*
 * Gathers app-wide constants: intent and argument keys, action names, storage names, user-facing
 * text, a date pattern, a time span, three integer effect types and a multitrack enum. Most string
 * values equal their constant names, so they double as readable identifiers, while the rest hold
 * display text or file names. Nothing here has behavior beyond these fixed values.
 */
package com.qualera.tully.Utils;

public class Constants {

    public static final String BRAIN_N_BODY_ID = "-L11111111aaaaaaaaaa";

    /**
     * Under SimpleDateFormat rules this yields month/day/year, then an unpadded hour from 1 to 12,
     * the minutes and an AM/PM marker.
     */
    public static final String DATE_FORMAT_MM_DD_YYYY_HR_MM_SSS = "MM/dd/yyyy h:mm a";
    public static final String FROM_EXTERNAL = "FROM_EXTERNAL";
    public static final String IN_RECORDING = "IN_RECORDING";
    public static final String IN_BEAT = "IN_BEAT";

    public static final String MOBILE_DATA = "mobile data";
    public static final String WIFI = "wifi";
    public static final String FREE_BEAT = "FREE_BEAT";
    public static final String FILE_AUDIO = "audio";
    public static final String UNTITLED = "Untitled";
    public static final String SOMETHING_WENT_WRONG = "Something went wrong";
    /**
     * The product 60*60*24*30 equals 2,592,000, the seconds in thirty days. It is computed in int
     * arithmetic and fits, so the cast to long loses nothing.
     */
    public static final long THIRTY_DAY_TIME = (long) (60 * 60 * 24 * 30);
    public static final String RECORDING = "Recording";
    public static final String LOCAL_DIR_IMPORT = "import";
    public static final String INTENT_PARAM_RECORDING = "PARAM_RECORDING";
    public static final String INTENT_PARAM_PROJECT = "PARAM_PROJECT";
    public static final String DB_NAME = "tully_realmdb.realm";
    public static final String TULLY_TEMP_FILES = "tully_temp_files";
    public static final String IMPORT_DATA = "IMPORT_DATA";
    public static final String PROJECT_ID = "PROJECT_ID";

    public static final String PARAM_REQUEST_FROM = "PARAM_REQUEST_FROM";
    public static final String IMPORT = "IMPORT";
    public static final String ARG_PARAM_TYPE = "ARG_PARAM_TYPE";
    public static final String ARG_PARAM_STATUS = "ARG_PARAM_STATUS";

    public static final String ACTION_GET_AUDIO_WAVEFORM = "ACTION_GET_AUDIO_WAVEFORM";
    public static final String ACTION_IMPORT_AUDIO_IN_PROJECT = "ACTION_IMPORT_AUDIO_IN_PROJECT";
    public static final String ACTION_IMPORT_AUDIO_IN_PROJECT_OLD = "ACTION_IMPORT_AUDIO_IN_PROJECT_OLD";
    public static final String IMPORT_BEAT_UNIQUE_ID = "IMPORT_BEAT_UNIQUE_ID";
    public static final String ACTION_GET_RECORDINGS_WAVEFORM = "ACTION_GET_RECORDINGS_WAVEFORM";
    public static final String ACTION_GET_PROJECT_AUDIO_WAVEFORM = "ACTION_GET_PROJECT_AUDIO_WAVEFORM";
    public static final String ACTION_AUDIO_PLACE_TO_SAVE = "ACTION_AUDIO_PLACE_TO_SAVE";

    public static final String ICON_FLAME = "flame";
    /**
     * The three effect types take distinct values 0, 1 and 2, so they can serve as switch cases or
     * array indexes.
     */
    public final static int TYPE_VOLUME = 0;
    public final static int TYPE_ECHO = 1;
    public final static int TYPE_REVERB = 2;

    public enum MULTITRACK_TYPE {
        NO_BEAT,
        WITH_BEAT
    }
}
