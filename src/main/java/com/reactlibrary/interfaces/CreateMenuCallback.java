/*
 * Callbacks that set a new project or asset, or replace an existing one under its old id.
 */
package com.reactlibrary.interfaces;

import com.reactlibrary.model.Asset;
import com.reactlibrary.model.NewProject;

public interface CreateMenuCallback {
    void updateProjectWithFakeId(String oldId, NewProject newProject);
    void updateAssetWithFakeId(String oldId, Asset asset);
    void setNewProject(NewProject newProject);
    void setNewAsset(Asset valueFromBridge);
}
