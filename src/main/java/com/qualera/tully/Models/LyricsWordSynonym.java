package com.qualera.tully.Models;

/**
 * One word of the rhyme API's answer (a JSON array of these); only the word is read.
 */
public class LyricsWordSynonym {
    private String word;

    public String getWord() {
        return word;
    }
}
