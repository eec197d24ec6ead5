/*
 * Gathers event name strings whose values are spelled the same as their constant names, so senders
 * and receivers can compare them as plain strings.
 */
package com.qualera.tully.Utils;

public class ActionEventConstant {
    public static final String ON_CALL_RECEIVE = "ON_CALL_RECEIVE";
    public static final String ON_CALL_ANSWER = "ON_CALL_ANSWER";
    public static final String ON_CALL_END = "ON_CALL_END";
    public static final String PROJECT_RECORDING_NODE_CREATE = "PROJECT_RECORDING_NODE_CREATE";
    public static final String AUDIO_FILE_RECEIVED = "AUDIO_FILE_RECEIVED";
}
