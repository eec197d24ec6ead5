package com.qualera.tully.redesign.Studio.CallBacks;

/**
 * Told when an action was refused because the user is out of storage.
 */
public interface UserOutOfStorageCallback {
    void userOutOfStorageCallback();
}
