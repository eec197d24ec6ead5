/*
 * Gives access to the DriveCallbacks implementation that carries out drive actions.
 */
package com.reactlibrary.interfaces;

public interface Drive {
    DriveCallbacks getDriveCallbacksHandler();
}
