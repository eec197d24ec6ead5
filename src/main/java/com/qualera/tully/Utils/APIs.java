/*
 * Holds a single shared constant, the Datamuse words endpoint base URL.
 */
package com.qualera.tully.Utils;

public class APIs {

    public static final String RHYME_URL="https://api.datamuse.com/words";

    public APIs() {
    }
}
