/*
 * Holds one mix record as it is stored in the Firebase Realtime Database and lets it pass between
 * Android components as a Parcelable. Firebase maps the bean getters and setters to record keys,
 * and @Exclude marks the members it should skip. The two timestamp getters hand Firebase
 * ServerValue.TIMESTAMP, so a write asks the server to stamp the time, while values read back
 * arrive through the long setters. Mixes sort newest first, can be copied into a BeatAudio, and
 * can be matched against a search string.
 */
package com.qualera.tully.redesign.firebase.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.qualera.tully.FirebaseDataModels.BeatAudio;
import com.qualera.tully.redesign.common.MixExtKt;

import java.util.Date;
import java.util.Map;

public class Mix implements Parcelable, Comparable<Mix> {

    /**
     * type and id are set only through their setters, and type is not written to the parcel, so it
     * comes back null after parcelling.
     */
    @Exclude private String type;
    @Exclude private String id;

    /**
     * createdAt and modified_at hold epoch milliseconds as read back, because getDate passes
     * createdAt straight to Date.
     */
    private long deltaStart, duration, size, createdAt, modified_at;
    private boolean is_mix;
    private String downloadURL, lowerTitle, mime, name,
            projectId, projectidis_mix, tid, project_name;
    private float bpm;

    public Mix() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other scrambles every field after the change. is_mix travels as a single byte, where any
     * nonzero value means true.
     */
    protected Mix(Parcel in) {
        id = in.readString();
        deltaStart = in.readLong();
        downloadURL = in.readString();
        duration = in.readLong();
        is_mix = in.readByte() != 0;
        lowerTitle = in.readString();
        mime = in.readString();
        name = in.readString();
        projectId = in.readString();
        project_name = in.readString();
        projectidis_mix = in.readString();
        size = in.readLong();
        tid = in.readString();
        bpm = in.readFloat();
        createdAt = in.readLong();
        modified_at = in.readLong();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getDeltaStart() {
        return deltaStart;
    }

    public void setDeltaStart(long deltaStart) {
        this.deltaStart = deltaStart;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isIs_mix() {
        return is_mix;
    }

    public void setIs_mix(boolean is_mix) {
        this.is_mix = is_mix;
    }

    public String getLowerTitle() {
        return lowerTitle;
    }

    public void setLowerTitle(String lowerTitle) {
        this.lowerTitle = lowerTitle;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectidis_mix() {
        return projectidis_mix;
    }

    public void setProjectidis_mix(String projectidis_mix) {
        this.projectidis_mix = projectidis_mix;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * Returns the server timestamp placeholder instead of the stored value, so each save asks the
     * server for the time. Use getCreatedAtLong to get the value that was read back.
     */
    public Map<String, String> getCreatedAt() {
        return ServerValue.TIMESTAMP;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Exclude
    public long getCreatedAtLong() {
        return createdAt;
    }

    public String getProject_name() {
        return project_name;
    }

    public void setProject_name(String project_name) {
        this.project_name = project_name;
    }

    public float getBpm() {
        return bpm;
    }

    public void setBpm(float bpm) {
        this.bpm = bpm;
    }

    /**
     * Like getCreatedAt, this hands Firebase the placeholder; getModified_atLong returns the
     * stored value.
     */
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
    public Date getDate() {
        // Zero is taken to mean no time was recorded and yields null. For example, 1000 gives a
        // Date one second after the epoch.
        if (createdAt != 0) {
            return new Date(createdAt);
        }
        return null;
    }

    @Exclude
    public String getType() {
        return type;
    }

    @Exclude
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int compareTo(Mix mix) {
        return -Long.compare(createdAt, mix.createdAt);
    }

    /**
     * Required by Parcelable; it rebuilds each Mix through the protected Parcel constructor.
     */
    public static final Creator<Mix> CREATOR = new Creator<Mix>() {
        @Override
        public Mix createFromParcel(Parcel in) {
            return new Mix(in);
        }

        @Override
        public Mix[] newArray(int size) {
            return new Mix[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeLong(deltaStart);
        dest.writeString(downloadURL);
        dest.writeLong(duration);
        dest.writeByte((byte) (is_mix ? 1 : 0));
        dest.writeString(lowerTitle);
        dest.writeString(mime);
        dest.writeString(name);
        dest.writeString(projectId);
        dest.writeString(project_name);
        dest.writeString(projectidis_mix);
        dest.writeLong(size);
        dest.writeString(tid);
        dest.writeFloat(bpm);
        // Writes the stored long values, not the timestamp maps returned by the Firebase getters.
        dest.writeLong(getCreatedAtLong());
        dest.writeLong(getModified_atLong());
    }

    /**
     * Copies the shared fields into a new BeatAudio and also uses name as its filename.
     * deltaStart, is_mix, mime, projectidis_mix, project_name, modified_at and type are not
     * carried over.
     */
    public BeatAudio convertToBeat() {
        BeatAudio audio = new BeatAudio();
        audio.setId(id);
        audio.setDownloadURL(downloadURL);
        audio.setDuration(duration);
        audio.setLowerTitle(lowerTitle);
        audio.setName(name);
        audio.setProjectId(projectId);
        audio.setSize(size);
        audio.setTid(tid);
        audio.setBpm(bpm);
        audio.setFilename(name);
        audio.setCreatedAt(createdAt);
        return audio;
    }

    /**
     * Both contains checks are case-sensitive. lowerTitle is compared as stored, and the built
     * description is lowercased first, so search must already be lower case to match it. Any
     * exception, such as from a null lowerTitle or a null search, returns false instead of
     * propagating.
     */
    @Exclude
    public boolean match(final String search, final Context context) {
        try {
            return getLowerTitle().contains(search)
                    || MixExtKt.createDescription(this, context).toLowerCase().contains(search);
        } catch (Exception e) {
            return false;
        }
    }
}
