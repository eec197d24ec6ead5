/*
 * Callbacks for beat assets: replace by old id, attach a file, add a beat.
 */
package com.reactlibrary.interfaces;

import com.reactlibrary.model.Asset;

public interface BeatAssetCallback {
    void updateAssetWithFakeId(String oldId, Asset asset);
    void updateAssetWithFile(String oldId, Asset.AFile file);
    void onNewBeatAdded(Asset asset);
}
