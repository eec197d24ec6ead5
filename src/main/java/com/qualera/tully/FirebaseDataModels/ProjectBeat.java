/*
 * Describes a project's beat as a Recording subclass that adds a beat key and an icon. Its id
 * falls back to the project id, and organizeProjectMainBeat sets both ids to one database key and
 * marks the beat as the main recording.
 */
package com.qualera.tully.FirebaseDataModels;

import android.text.TextUtils;

import com.google.firebase.database.Exclude;

import java.io.Serializable;

public class ProjectBeat extends Recording implements Serializable{
    private String beatKey;
    private String icon;

    /**
     * When no id of its own is set, the project id stands in, so a beat loaded with only projectId
     * still has an id.
     */
    @Override
    @Exclude
    public String getId() {
        String id = super.getId();
        if (id == null)
            id = getProjectId();
        return id;
    }

    /**
     * Sets both projectId and id to the same key, so getId returns that key whichever branch it
     * takes.
     */
    public void organizeProjectMainBeat(final String userDatabaseKey) {
        setProjectId(userDatabaseKey);
        setId(userDatabaseKey);
        setMainChecked(true);
        setMainRecording(true);
    }

    public String getBeatKey() {
        return beatKey;
    }

    public void setBeatKey(String beatKey) {
        this.beatKey = beatKey;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Valid only when both the tid and the download URL are non-empty; null or an empty string
     * fails.
     */
    @Exclude
    public boolean isBeatValid() {
        return !TextUtils.isEmpty(getTid()) && !TextUtils.isEmpty(getDownloadURL());
    }
}
