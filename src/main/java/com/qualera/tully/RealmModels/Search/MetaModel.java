/*
 * Describes one Realm-stored metadata record keyed by a string id. It holds a parent id, a size,
 * recording and lyrics counts and a type string. The class is a plain bean: each field has a
 * getter and setter with no checks, and SearchModel links to it through its meta field.
 */
package com.qualera.tully.RealmModels.Search;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MetaModel extends RealmObject {

    /**
     * Realm uses this as the primary key, so each id maps to at most one stored MetaModel.
     */
    @PrimaryKey
    private String id;
    private String parent_id;
    private long size;
    private int recordingCount;
    private int lyricsCount;
    private String type;



    /**
     * Realm needs a public no-argument constructor to build managed instances.
     */
    public MetaModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLyricsCount() {
        return lyricsCount;
    }

    public void setLyricsCount(int lyricsCount) {
        this.lyricsCount = lyricsCount;
    }

    public int getRecordingCount() {
        return recordingCount;
    }

    public void setRecordingCount(int recordingCount) {
        this.recordingCount = recordingCount;
    }
}
