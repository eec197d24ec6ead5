/*
 * Notifications for project and asset changes: setting, updating or deleting a project, replacing
 * a project, lyrics, asset or file under an old id, updating an asset or the asset list, and
 * deleting an asset along with an error string.
 */
package com.reactlibrary.interfaces;

import com.reactlibrary.model.Asset;
import com.reactlibrary.model.NewProject;

import java.util.List;

public interface AssetsCallbacks {
    void setNewProject(NewProject project);
    void updateProjectWithFakeId(String oldId, NewProject newProject);
    void deleteProject(String id);
    void updateProject(NewProject newProject);
    void updateLyricsWithFakeId(String oldId, Asset newLyrics);
    void updateProjectAssets(List<Asset> assets);
    void updateAssetName(Asset asset);
    void updateAssetWithFakeId(String oldId, Asset asset);
    void updateAssetWithFile(String oldId, Asset.AFile file);
    void updateAssets(Asset asset);
    void deleteProjectAsset(String id, String error);
}
