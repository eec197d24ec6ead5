/*
 * Holds one asset's fields, filled by field name during mapping. Only id, type, title, projectId,
 * catalogId and metadata have setters, so the other fields keep their mapped values. Boxed Integer
 * and Long fields stay null when a key is absent, while the primitive timestamps default to 0.
 */
package com.reactlibrary.model;

/**
 * An asset (beat, recording, mix, import or lyrics) as JS sends it, mapped by Gson; the uploaded file
 * is in {@link AFile}.
 */
public class Asset {

    private Integer id;
    private String type;
    private String title;
    private Integer projectId;
    private Integer catalogId;
    private AssetMetadata metadata;
    private AFile file;
    private String hqAudio;
    private long createdAt;
    private long updatedAt;
    private String content;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Integer getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(Integer catalogId) {
        this.catalogId = catalogId;
    }

    public AssetMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(AssetMetadata metadata) {
        this.metadata = metadata;
    }

    public AFile getFile() {
        return file;
    }

    public String getHqAudio() {
        return hqAudio;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        // Leaves out metadata, file and content, so two assets that differ only there print the
        // same.
        return "Asset{id=" + id + ", type=" + type + ", title=" + title + ", projectId=" + projectId + "}";
    }

    /**
     * Has no setters, so its values come only from mapping.
     */
    public static class AFile {
        private String mediaUrl;
        /**
         * size is boxed, so a missing size stays null rather than 0.
         */
        private Long size;
        private String fileName;
        private long createdAt;

        public String getMediaUrl() {
            return mediaUrl;
        }

        public Long getSize() {
            return size;
        }

        public String getFileName() {
            return fileName;
        }

        public long getCreatedAt() {
            return createdAt;
        }
    }
}
