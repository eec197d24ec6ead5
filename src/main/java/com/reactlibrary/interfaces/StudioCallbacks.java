/*
 * Receives lists of beats, projects, recordings and lyrics, a single project, the selected catalog
 * id and an access token; the last two are @Nullable, so implementations must accept null.
 */
package com.reactlibrary.interfaces;

import com.reactlibrary.model.Asset;
import com.reactlibrary.model.NewProject;

import java.util.ArrayList;

import javax.annotation.Nullable;

public interface StudioCallbacks {
    void onBeatList(ArrayList<Asset> beatsList);

    void onProjectList(ArrayList<NewProject> projectsList);

    void onRecordingList(ArrayList<Asset> recordingsList);

    void onLyricsList(ArrayList<Asset> lyricsList);

    void onProject(NewProject project);

    void onReceiveSelectedCatalogId(@Nullable Integer catalogId);

    void onReceiveAccessToken(@Nullable String accessToken);
}
