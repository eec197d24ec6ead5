/*
 * Serializable holder for one long storage figure named masters.
 */
package com.qualera.tully.FirebaseDataModels;

import java.io.Serializable;

public class StorageUsed implements Serializable {
    private long masters;

    public long getMasters() {
        return masters;
    }

    public void setMasters(long masters) {
        this.masters = masters;
    }
}
