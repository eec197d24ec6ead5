/*
 * Gson model for an asset's metadata: JSON keys map to fields through @SerializedName, and plain
 * getters and setters expose them. The nested NameIndex holds integer mix, import_recording and
 * recording values plus a __typename string. Boxed fields stay null whenever their key is absent
 * from the JSON.
 */
package com.reactlibrary.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AssetMetadata {

    /**
     * Primitive, so a document without has_media_cover_processed reads as false rather than null.
     */
    @SerializedName("has_media_cover_processed")
    private boolean hasMediaCoverProcessed;

    public boolean isHasMediaCoverProcessed() {
        return hasMediaCoverProcessed;
    }

    public void setHasMediaCoverProcessed(boolean hasMediaCoverProcessed) {
        this.hasMediaCoverProcessed = hasMediaCoverProcessed;
    }

    @Expose
    @SerializedName("nameindex")
    private NameIndex nameIndex;
    /**
     * bpm, deltaStart and orderId are boxed, so callers that unbox them must check for null first,
     * for example when a beat's JSON has no bpm key.
     */
    @SerializedName("bpm")
    private Float bpm;

    @SerializedName("key")
    private String key;

    @SerializedName("deltaStart")
    private Float deltaStart;

    @SerializedName("localFileName")
    private String localFileName;
    @SerializedName("order_id")
    private Integer orderId;

    public Float getBpm() {
        return bpm;
    }

    public void setBpm(Float bpm) {
        this.bpm = bpm;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Float getDeltaStart() {
        return deltaStart;
    }

    public void setDeltaStart(Float deltaStart) {
        this.deltaStart = deltaStart;
    }

    public String getLocalFileName() {
        return localFileName;
    }

    public void setLocalFileName(String localFileName) {
        this.localFileName = localFileName;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public NameIndex getNameIndex() {
        return nameIndex;
    }

    public void setNameIndex(NameIndex nameIndex) {
        this.nameIndex = nameIndex;
    }

    public static class NameIndex {
        @Expose
        @SerializedName("mix")
        private Integer mix;
        @Expose
        @SerializedName("import_recording")
        private Integer importRecording;
        @Expose
        @SerializedName("recording")
        private Integer recording;
        @Expose
        @SerializedName("__typename")
        private String typename;

        public Integer getMix() {
            return mix;
        }

        public void setMix(Integer mix) {
            this.mix = mix;
        }

        public Integer getImportRecording() {
            return importRecording;
        }

        public void setImportRecording(Integer importRecording) {
            this.importRecording = importRecording;
        }

        public Integer getRecording() {
            return recording;
        }

        public void setRecording(Integer recording) {
            this.recording = recording;
        }

        public String getTypename() {
            return typename;
        }

        public void setTypename(String typename) {
            this.typename = typename;
        }

    }

}
