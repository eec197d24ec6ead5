package com.qualera.tully.redesign.model.asset

/**
 * Kinds of asset the JS app keeps; the names are the type strings sent over the bridge.
 */
enum class AssetType {
    /**
     * Renaming an entry changes the type string sent over the bridge.
     */
    PROJECT_BEAT,
    PROJECT_RECORDING,
    IMPORT_BEAT,
    PROJECT_MIX,
    PROJECT_IMPORT,
    PROJECT_LYRICS
}
