/*
 * Holds one rhyme action string in a static field that is not final.
 */
package com.qualera.tully.redesign.constant;

public class BroadcastConstant {

    public static String ACTION_RHYME = "action_RHYME";
}
