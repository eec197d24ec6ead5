package com.reactlibrary.interfaces;

/**
 * Reports a resolved media URL for an id, or the error for an id whose URL could not be resolved.
 */
public interface MediaUrlCallback {
    void setMediaURL(String id, String url);

    void setMediaURLError(String id, String error);
}
