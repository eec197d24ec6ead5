/*
 * Describes one take of a project as a bean that the Firebase Realtime Database mapper reads and
 * writes. The members marked @Exclude live only on the device and are never written: id, type,
 * catalog id, local file state, the retry and main-checked flags, the effect list, and the
 * getCreatedAtLong and getDate views. Everything else goes through its getter and setter,
 * including name, tid, the timing deltas, the waveform bytes and the mix and main flags.
 */
package com.qualera.tully.FirebaseDataModels;

import com.google.firebase.database.Exclude;
import com.qualera.tully.FirebaseDataModels.AudioEffects.AEffect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A take of a project (recording, mix or import) stored under the project; natural order is by
 * sequence, so takes with a lower sequence come first.
 */
public class Recording implements Serializable, Comparable<Recording> {
    @Exclude private String id;
    @Exclude private String type;
    /**
     * Boxed, so a recording without a catalog id holds null rather than 0.
     */
    @Exclude private Integer catalogId;
    @Exclude private String localPath;
    @Exclude private boolean localAvailable;
    @Exclude private boolean mainChecked;
    @Exclude private boolean errorTried;
    /**
     * Starts as an empty list, so the getter returns null only after setAudioAEffect(null). The
     * getter returns this same list, so changes made through it change this recording's effects.
     */
    @Exclude private List<AEffect> audioAEffect = new ArrayList<>();

    private String name;
    private String lowerTitle;
    private String tid;
    private String projectId;
    private String project_name;
    private String projectidis_mix;
    private String audioFileId;
    private String downloadURL;
    private String key;
    /**
     * Zero until set. isNeedToGenerateBPMOrAudioKey treats zero, like any negative value, as
     * unknown.
     */
    private float bpm;
    private long size;
    private long duration;
    private long deltaStart;
    private long deltaEnd;
    private long dynamicDeltaStart;
    private long dynamicDeltaEnd;
    private byte[] waveData;
    private long createdAt;
    private long modified_at;
    /**
     * The only field compareTo reads.
     */
    private int sequence;
    private boolean is_mix;
    private boolean mainRecording;
    private boolean mainFile;
    private boolean ofProject;

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
    }

    @Exclude
    public String getType() {
        return type;
    }

    @Exclude
    public void setType(String type) {
        this.type = type;
    }

    @Exclude
    public Integer getCatalogId() {
        return catalogId;
    }

    @Exclude
    public void setCatalogId(Integer catalogId) {
        this.catalogId = catalogId;
    }

    @Exclude
    public String getLocalPath() {
        return localPath;
    }

    @Exclude
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Exclude
    public boolean isLocalAvailable() {
        return localAvailable;
    }

    @Exclude
    public void setLocalAvailable(boolean localAvailable) {
        this.localAvailable = localAvailable;
    }

    /** Whether a failed mixdown of this track was already retried. */
    @Exclude
    public boolean isErrorTried() {
        return errorTried;
    }

    @Exclude
    public void setErrorTried(boolean errorTried) {
        this.errorTried = errorTried;
    }

    @Exclude
    public boolean isMainChecked() {
        return mainChecked;
    }

    @Exclude
    public void setMainChecked(boolean mainChecked) {
        this.mainChecked = mainChecked;
    }

    @Exclude
    public List<AEffect> getAudioAEffect() {
        return audioAEffect;
    }

    @Exclude
    public void setAudioAEffect(List<AEffect> audioAEffect) {
        this.audioAEffect = audioAEffect;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLowerTitle() {
        return lowerTitle;
    }

    public void setLowerTitle(String lowerTitle) {
        this.lowerTitle = lowerTitle;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProject_name() {
        return project_name;
    }

    public void setProject_name(String project_name) {
        this.project_name = project_name;
    }

    public String getProjectidis_mix() {
        return projectidis_mix;
    }

    public void setProjectidis_mix(String projectidis_mix) {
        this.projectidis_mix = projectidis_mix;
    }

    public String getAudioFileId() {
        return audioFileId;
    }

    public void setAudioFileId(String audioFileId) {
        this.audioFileId = audioFileId;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public float getBpm() {
        return bpm;
    }

    /** The key or the BPM is not known yet, so the audio needs analysing. */
    public boolean isNeedToGenerateBPMOrAudioKey() {
        // Either gap alone is enough. A key with bpm 0 still needs analysis, and so does bpm 120
        // with a null key.
        return key == null || bpm <= 0;
    }

    public void setBpm(float bpm) {
        this.bpm = bpm;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDeltaStart() {
        return deltaStart;
    }

    public void setDeltaStart(long deltaStart) {
        this.deltaStart = deltaStart;
    }

    public long getDeltaEnd() {
        return deltaEnd;
    }

    public void setDeltaEnd(long deltaEnd) {
        this.deltaEnd = deltaEnd;
    }

    public long getDynamicDeltaStart() {
        return dynamicDeltaStart;
    }

    public void setDynamicDeltaStart(long dynamicDeltaStart) {
        this.dynamicDeltaStart = dynamicDeltaStart;
    }

    public long getDynamicDeltaEnd() {
        return dynamicDeltaEnd;
    }

    public void setDynamicDeltaEnd(long dynamicDeltaEnd) {
        this.dynamicDeltaEnd = dynamicDeltaEnd;
    }

    /** The waveform drawn for this track's row, or null until it is known. */
    public byte[] getWaveData() {
        return waveData;
    }

    public void setWaveData(byte[] waveData) {
        this.waveData = waveData;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Exclude
    public long getCreatedAtLong() {
        return createdAt;
    }

    public long getModified_at() {
        return modified_at;
    }

    public void setModified_at(long modified_at) {
        this.modified_at = modified_at;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isIs_mix() {
        return is_mix;
    }

    public void setIs_mix(boolean is_mix) {
        this.is_mix = is_mix;
    }

    public boolean isMainRecording() {
        return mainRecording;
    }

    public void setMainRecording(boolean mainRecording) {
        this.mainRecording = mainRecording;
    }

    /**
     * Named get rather than is, but bean naming still maps it to the property mainFile, as
     * getOfProject maps to ofProject.
     */
    public boolean getMainFile() {
        return mainFile;
    }

    public void setMainFile(boolean mainFile) {
        this.mainFile = mainFile;
    }

    public boolean getOfProject() {
        return ofProject;
    }

    public void setOfProject(boolean ofProject) {
        this.ofProject = ofProject;
    }

    @Exclude
    public Date getDate() {
        // Zero, the value of an unset time, gives null rather than the epoch. Any other value is
        // taken as milliseconds, as java.util.Date expects.
        return createdAt != 0 ? new Date(createdAt) : null;
    }

    /**
     * Integer.compare avoids the overflow that subtracting two sequences could hit. For example,
     * sequence 2 sorts before 5, and equal sequences compare as 0.
     */
    @Override
    public int compareTo(Recording recording) {
        return Integer.compare(sequence, recording.sequence);
    }
}
