package com.reactlibrary.interfaces;

/**
 * Reports a resolved media URL for an id, or the URL that failed.
 */
public interface MediaUrlCallback {
    void setMediaURL(String id, String url);

    void setMediaURLError(String localId, String url);
}
