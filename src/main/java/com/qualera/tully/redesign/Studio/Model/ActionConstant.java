/*
 * Integer codes 1001 to 1007 that name studio actions: play, record, multi-track, loading a beat
 * and mixing, plus removing a recording or a track.
 */
package com.qualera.tully.redesign.Studio.Model;

public class ActionConstant {
    public static final int ACTION_PLAY = 1001;
    public static final int ACTION_RECORD = 1002;
    public static final int ACTION_REMOVE_RECORD = 1003;
    public static final int ACTION_MULTI_TRACK = 1004;
    public static final int ACTION_REMOVE_MULTI_TRACK = 1005;
    public static final int ACTION_LOAD_BEAT = 1006;
    public static final int ACTION_MIX_TRACK = 1007;
}
