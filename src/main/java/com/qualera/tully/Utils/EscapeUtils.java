package com.qualera.tully.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Escaping for text handed to the editor page's JavaScript.
 */
public class EscapeUtils {

    /**
     * Encodes as JavaScript's encodeURIComponent does, so the page's decodeURIComponent gives the text back;
     * the single quote stays encoded, as the text goes into a single-quoted JavaScript literal.
     */
    public static String encodeURIComponent(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("%21", "!")
                    .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
