/*
 * Models a project as stored in the Firebase Realtime Database. Fields marked @Exclude hold
 * client-only state, such as the id, the selection flag and the recordings and lyrics maps, and
 * are not serialized. The createdAt and modified_at getters always return the
 * ServerValue.TIMESTAMP placeholder, so a write asks the server to stamp the time; the long
 * setters receive the stored numbers. The nameindex map holds one counter per item kind:
 * getXIndexNext previews the next number and increaseXIndex commits it. Projects sort by
 * modified_at, newest first.
 */
package com.qualera.tully.FirebaseDataModels;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.qualera.tully.redesign.Studio.Model.Lyrics;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.qualera.tully.Firebase.Constants.IMPORT_RECORDING;
import static com.qualera.tully.Firebase.Constants.MIX_INDEX_NAME;
import static com.qualera.tully.Firebase.Constants.RECORDING;

public class Project implements Serializable, Comparable<Project>{
    @Exclude private String id;
    @Exclude private boolean isChecked;
    @Exclude private String lyricsData;
    @Exclude private Integer catalogId;
    @Exclude private String status;
    @Exclude private boolean isProjectUpdatedWithFakeID;
    @Exclude private String fireNodeId;

    /**
     * setProject_name keeps lowerTitle as the lowercase copy of project_name, but setLowerTitle
     * can change it on its own.
     */
    private String project_name;
    private String lowerTitle;
    private long createdAt;
    private long modified_at;
    private int recordingCount;
    private int lyricsCount;
    private long lastLyricsUpdatedAt;

    @Exclude
    private HashMap<String, Recording> recordings;

    @Exclude
    private HashMap<String, com.qualera.tully.redesign.Studio.Model.Lyrics> lyrics;

    private ProjectBeat beat;

    /**
     * Maps a counter key (import_recording, recording, mix) to the last number used for that kind
     * of item.
     */
    private Map<String, Integer> nameindex;

    @Exclude
    public Integer getCatalogId() {
        return catalogId;
    }

    @Exclude
    public void setCatalogId(Integer catalogId) {
        this.catalogId = catalogId;
    }

    /**
     * Never returns null: on first access it creates all three counters at 0. Because this getter
     * is not excluded, serializing a project that had no counters writes this default map.
     */
    public Map<String, Integer> getNameindex() {
        if (nameindex == null) {
            nameindex = new HashMap<>();
            nameindex.put(IMPORT_RECORDING, 0);
            nameindex.put(RECORDING, 0);
            nameindex.put(MIX_INDEX_NAME, 0);
        }
        return nameindex;
    }

    public void setNameindex(Map<String, Integer> nameindex) {
        this.nameindex = nameindex;
    }


    /**
     * Copies the counters into an Object-valued map. Unlike getNameindex it creates no defaults,
     * so it returns an empty map while nameindex is null.
     */
    @Exclude
    public Map<String, Object> getNameindexObject() {
        Map<String, Object> map = new HashMap<>();
        if (nameindex != null) {
            for (Map.Entry<String,Integer> entry : nameindex.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    @Exclude
    public int getImportIndexNext() {
        return getIndexNext(IMPORT_RECORDING);
    }

    @Exclude
    public int getRecordingIndexNext() {
        return getIndexNext(RECORDING);
    }

    @Exclude
    public int getMixIndexNext() {
        return getIndexNext(MIX_INDEX_NAME);
    }

    /**
     * Returns the stored counter plus one, or 1 when the key is absent, and stores nothing. For
     * example, a mix counter of 2 gives 3 on every call until increaseMixIndex runs.
     */
    @Exclude
    private int getIndexNext(String indexKey) {
        int nextIndex = 0;
        if (getNameindex() != null) {
            Integer data = getNameindex().get(indexKey);
            if (data != null) {
                nextIndex = data;
            }
            else {
                nextIndex = 0;
            }
        }
        return ++nextIndex;
    }

    /**
     * Stores the previewed number and returns it. A recording counter at 0 becomes 1 and returns
     * 1; the next call returns 2. The null check never fails because getNameindex always creates
     * the map.
     */
    @Exclude
    public int increaseImportIndex() {
        int nextIndex = getImportIndexNext();
        if (getNameindex() != null) {
            getNameindex().put(IMPORT_RECORDING, nextIndex);
        }
        return nextIndex;
    }

    @Exclude
    public int increaseRecordingIndex() {
        int nextIndex = getRecordingIndexNext();
        if (getNameindex() != null) {
            getNameindex().put(RECORDING, nextIndex);
        }
        return nextIndex;
    }

    @Exclude
    public int increaseMixIndex() {
        int nextIndex = getMixIndexNext();
        if (getNameindex() != null) {
            getNameindex().put(MIX_INDEX_NAME, nextIndex);
        }
        return nextIndex;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getRecordingCount() {
        return recordingCount;
    }

    public void setRecordingCount(int recordingCount) {
        this.recordingCount = recordingCount;
    }

    @Exclude
    public String getLyricsData() {
        return lyricsData;
    }

    @Exclude
    public void setLyricsData(String lyricsData) {
        this.lyricsData = lyricsData;
    }

    public int getLyricsCount() {
        return lyricsCount;
    }

    public void setLyricsCount(int lyricsCount) {
        this.lyricsCount = lyricsCount;
    }

    public long getLastLyricsUpdatedAt() {
        return lastLyricsUpdatedAt;
    }

    public void setLastLyricsUpdatedAt(long lastLyricsUpdatedAt) {
        this.lastLyricsUpdatedAt = lastLyricsUpdatedAt;
    }

    /**
     * Wraps the raw createdAt value, so an unset project gives the epoch.
     */
    @Exclude
    public Date getDate() {
        return new Date(createdAt);
    }

    public Project() {
        isChecked = false;
    }

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    @Exclude
    public boolean isChecked() {
        return isChecked;
    }

    @Exclude
    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Exclude
    public HashMap<String, Recording> getRecordings() {
        return recordings;
    }

    @Exclude
    public void setRecordings(HashMap<String, Recording> recordings) {
        this.recordings = recordings;
    }

    @Exclude
    public HashMap<String, com.qualera.tully.redesign.Studio.Model.Lyrics> getLyrics() {
        return lyrics;
    }

    @Exclude
    public void setLyrics(HashMap<String, com.qualera.tully.redesign.Studio.Model.Lyrics> lyrics) {
        this.lyrics = lyrics;
    }

    /**
     * Counts recordings plus lyrics; a null map adds nothing, so a project with neither gives 0.
     */
    @Exclude
    public int getItemcount() {
        int count = 0;
        if (recordings != null) {
            count+= recordings.size();
        }
        if (getLyrics() != null) {
            count+= getLyrics().size();
        }
        return count;
    }

    /**
     * Returns an empty string instead of null.
     */
    public String getProject_name() {
        return project_name == null? "" : project_name;
    }

    /**
     * project_name must not be null, because toLowerCase is called on it. Lowercasing uses the
     * default locale.
     */
    public void setProject_name(String project_name) {
        this.project_name = project_name;
        lowerTitle = project_name.toLowerCase();
    }

    public String getLowerTitle() {
        return lowerTitle;
    }

    public void setLowerTitle(String lowerTitle) {
        this.lowerTitle = lowerTitle;
    }

    public ProjectBeat getBeat() {
        return beat;
    }

    public void setBeat(ProjectBeat beat) {
        this.beat = beat;
    }

    public Map<String, String> getCreatedAt() {
        return ServerValue.TIMESTAMP;
    }

    /**
     * Receives the stored long on read, while the getter above always supplies the placeholder for
     * writes. Use getCreatedAtLong for the real value.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Exclude
    public long getCreatedAtLong() {
        return createdAt;
    }

    public Map<String, String> getModified_at() {
        return ServerValue.TIMESTAMP;
    }

    public void setModified_at(long modified_at) {
        this.modified_at = modified_at;
    }

    @Exclude
    public long getModified_atLong() {
        return modified_at;
    }

    @Exclude
    public void setModified_atLong(long modified_at) {
        this.modified_at = modified_at;
    }

    @Exclude
    public boolean is_owner() {
        return true;
    }

    /**
     * The negation gives descending order: a project modified at 200 sorts before one modified at
     * 100, and equal times compare as 0.
     */
    @Override
    public int compareTo(Project project) {
        return - Long.compare(modified_at, project.modified_at);
    }

    @Exclude
    public boolean getProjectUpdatedWithFakeID() {
        return isProjectUpdatedWithFakeID;
    }

    @Exclude
    public void setProjectUpdatedWithFakeID(boolean projectUpdatedWithFakeID) {
        isProjectUpdatedWithFakeID = projectUpdatedWithFakeID;
    }

    @Exclude
    public String getFireNodeId() {
        return fireNodeId;
    }

    @Exclude
    public void setFireNodeId(String fireNodeId) {
        this.fireNodeId = fireNodeId;
    }
}
