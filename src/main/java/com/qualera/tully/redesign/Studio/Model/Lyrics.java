/*
 * Serializable lyrics record shaped for the Firebase Realtime Database, which maps its public
 * getters and setters to stored fields. When a record is written, both timestamp getters hand
 * Firebase its server-timestamp placeholder, so the server stamps the times. The stored long
 * values come back through the setters and are read locally through the excluded ...Long getters.
 * The key id and the fake-ID flag are excluded, so they exist only on the client. Setting the
 * project name also keeps a lower-case copy that title queries use.
 */
package com.qualera.tully.redesign.Studio.Model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.Map;

public class Lyrics implements Serializable {

    private String lyrics;
    private long   updatedAt;
    private int    catalogId;

    private long   createdAt;

    private String projectId;

    private String project_name;

    /**
     * Save name in lower case for build firebase query
     */
    private String lowerTitle;

    public Lyrics() {//empty constructor for firebase
    }

    /**
     * Stores projectName in lowerTitle as given, without lower-casing it, and leaves project_name
     * null, so a caller wanting a lower-case query key must pass it already lowered or call
     * setProject_name.
     */
    public Lyrics(String projectId, String projectName, long updatedAt, long createdAt, String lyrics, int catalogId) {
        this.projectId = projectId;
        this.lowerTitle = projectName;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lyrics = lyrics;
        this.catalogId = catalogId;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String text) {
        this.lyrics = text;
    }

    public Map<String, String> getCreatedAt() {
        // Returns the placeholder rather than createdAt, so each save asks the server to stamp the
        // current time and the locally held value is not what gets written.
        return ServerValue.TIMESTAMP;
    }

    @Exclude
    public long getCreatedAtLong() {
        return createdAt;
    }
    public void setCreatedAt(long timestamp) {
        this.createdAt = timestamp;
    }


    public Map<String, String> getUpdatedAt() {
        // Like getCreatedAt, each save replaces updatedAt with the server time.
        return ServerValue.TIMESTAMP;
    }

    @Exclude
    public long getUpdatedAtLong() {
        return updatedAt;
    }
    public void setUpdatedAt(long timestamp) {
        this.updatedAt = timestamp;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String id) {
        this.projectId = id;
    }

    public String getProject_name() {
        return project_name;
    }

    public void setProject_name(String name) {
        this.project_name = name;
        // toLowerCase uses the default locale, and a null name throws a NullPointerException here.
        this.lowerTitle = name.toLowerCase();
    }

    public String getLowerTitle() {
        return lowerTitle;
    }

    public void setLowerTitle(String lowerTitle) {
        this.lowerTitle = lowerTitle;
    }

    public int getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(int catalogId) {
        this.catalogId = catalogId;
    }

    @Override
    public String toString() {
        // Leaves out catalogId, createdAt and the fake-ID flag.
        return "Lyrics{" +
                "lyrics='" + lyrics + '\'' +
                ", updatedAt=" + updatedAt +
                ", projectId='" + projectId + '\'' +
                ", project_name='" + project_name + '\'' +
                ", lowerTitle='" + lowerTitle + '\'' +
                ", id='" + id + '\'' +
                '}';
    }

    @Exclude
    private String id;

    @Exclude
    public String getId() { return id; }

    @Exclude
    public void setId(String key) { this.id = key; }

    @Exclude
    private boolean isLyricsUpdatedWithFakeID;

    @Exclude
    public boolean isLyricsUpdatedWithFakeID() {
        return isLyricsUpdatedWithFakeID;
    }

    @Exclude
    public void setLyricsUpdatedWithFakeID(boolean lyricsUpdatedWithFakeID) {
        isLyricsUpdatedWithFakeID = lyricsUpdatedWithFakeID;
    }
}
