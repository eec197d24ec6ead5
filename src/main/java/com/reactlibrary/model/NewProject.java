package com.reactlibrary.model;

import java.util.List;

/**
 * A project as JS sends it, mapped by Gson: its assets and the name counters in its metadata.
 */
public class NewProject {

    /**
     * There are no setters, so only deserialisation fills these fields; missing ids stay null, and
     * missing times read 0.
     */
    private Integer id;
    private String title;
    private long createdAt;
    private long updatedAt;
    private String fireNodeId;
    private Integer catalogId;
    /**
     * Null when the JSON has no assets, so check before iterating.
     */
    private List<Asset> assets;
    private ProjectMetaData metadata;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getFireNodeId() {
        return fireNodeId;
    }

    public Integer getCatalogId() {
        return catalogId;
    }

    public List<Asset> getAssets() {
        return assets;
    }

    public ProjectMetaData getMetadata() {
        return metadata;
    }
}
