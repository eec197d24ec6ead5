/*
 * Holds a beat's listing and download data on top of the audio file fields it inherits from
 * AudioFile, as a bean with a getter and setter per field. The id is marked @Exclude, so the
 * Firebase Realtime Database mapper neither writes it nor fills it from a node; callers must set
 * it themselves. isFreeBeat is excluded too, so it is not stored as a property. Sorting beats by
 * their natural order puts the newest createdAt first.
 */
package com.qualera.tully.FirebaseDataModels;

import com.google.firebase.database.Exclude;

import java.io.Serializable;

/**
 * A beat from the library, an import or a project: the audio file plus where it can be
 * downloaded from and how it is listed.
 */
public class BeatAudio extends AudioFile implements Serializable, Comparable<BeatAudio> {
    @Exclude public String id;
    private String name;
    private String lowerTitle;
    private String filename;
    /**
     * Public, with a getter and setter of the same name, so the mapper sees a single downloadURL
     * property. downloadURL_hr is a separate property with its own accessors.
     */
    public String downloadURL;
    private String downloadURL_hr;
    private String type;
    private String icon;
    private String price;
    private String parentId;
    private String parentName;
    private String mainName;
    private String projectId;
    private String projectName;
    private long duration;
    /**
     * The only field compareTo reads. Zero, its value when unset, sorts after every positive time.
     */
    private long createdAt;
    private int count;
    /**
     * Independent of isFreeBeat, which reads type and not this flag.
     */
    private boolean beat;
    private boolean video;
    private boolean checked;

    @Exclude
    public String getId() {
        return id;
    }

    @Exclude
    public void setId(String id) {
        this.id = id;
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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public String getDownloadURL_hr() {
        return downloadURL_hr;
    }

    public void setDownloadURL_hr(String downloadURL_hr) {
        this.downloadURL_hr = downloadURL_hr;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isBeat() {
        return beat;
    }

    public void setBeat(boolean beat) {
        this.beat = beat;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** A beat of the free catalogue (type FREE_BEAT). */
    @Exclude
    public boolean isFreeBeat() {
        // Calling equals on the constant means a beat whose type is null does not throw; it just
        // counts as not free.
        return "FREE_BEAT".equals(type);
    }

    /**
     * Negating Long.compare gives descending createdAt. For example, 200 sorts before 100. Equal
     * times compare as 0 and keep their relative order under a stable sort such as
     * Collections.sort.
     */
    @Override
    public int compareTo(BeatAudio beatAudio) {
        // Newest first, as the mixes.
        return -Long.compare(createdAt, beatAudio.createdAt);
    }
}
