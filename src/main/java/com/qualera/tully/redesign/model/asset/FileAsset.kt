package com.qualera.tully.redesign.model.asset

/**
 * A local file handed to the JS app for upload; tmp marks a file the app may still move.
 */
class FileAsset {
    var name: String? = null
    /**
     * An Int, so sizes only go up to Int.MAX_VALUE bytes.
     */
    var size: Int = 0
    var path: String? = null
    var tmp: Boolean = false
    var uri: String? = null
    var type: String? = null
}
