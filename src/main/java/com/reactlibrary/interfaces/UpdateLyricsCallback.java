/*
 * Receives new lyrics text for the opened project.
 */
package com.reactlibrary.interfaces;

public interface UpdateLyricsCallback {
    void updateOpenedProjectLyrics(String lyrics);
}
