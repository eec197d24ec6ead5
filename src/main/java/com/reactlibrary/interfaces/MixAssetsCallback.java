/*
 * Callbacks for mix assets: replacing the full asset list, swapping in an asset or file for an old
 * id, updating one asset, or deleting one by id.
 */
package com.reactlibrary.interfaces;

import com.reactlibrary.model.Asset;

import java.util.List;

public interface MixAssetsCallback {
    void updateProjectAssets(List<Asset> allAssets);
    void updateProjectAssetsWithFakeId(String oldId, Asset asset);
    void updateProjectWithFile(String oldId, Asset.AFile file);
    void updateAsset(Asset asset);
    void deleteAsset(String id);
}
