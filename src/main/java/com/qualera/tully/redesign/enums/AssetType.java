/*
 * Lists the six kinds of audio asset as plain constants that carry no data.
 */
package com.qualera.tully.redesign.enums;

public enum AssetType {
    MASTER, PROJECT, BEAT, MIX, PROJECT_BEAT, RECORDING
}
