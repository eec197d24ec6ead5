@file:JvmName("DefaultLyricsViewControllerKt")

package com.qualera.tully.redesign.controller.studio.lyrics

import org.jsoup.nodes.Document

/**
 * Shared settings reused for every call, so a document's output settings are replaced by one that
 * turns pretty printing off.
 */
private val outputSettingNoPretty = Document.OutputSettings().prettyPrint(false)

/**
 * Returns the document's text; by default pretty printing is turned off first.
 */
fun Document.getText(prettyPrint: Boolean = false): String {
    return if (prettyPrint) text() else outputSettings(outputSettingNoPretty).text()
}
