/*
 * Describes a Realm-stored search entry keyed by a string id, with a node id, type, title, icon
 * and lowercase title, plus a link to one MetaModel. Every setter stores its argument unchanged,
 * so nothing here keeps the fields consistent with each other.
 */
package com.qualera.tully.RealmModels.Search;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class SearchModel extends RealmObject {

    @PrimaryKey
    private String id;
    /**
     * Holds a Realm link to a MetaModel row and stays null until setMeta is called.
     */
    private MetaModel meta;
    private String nodeId;
    private String type;
    private String title;
    private String icon;
    /**
     * Set separately from title and never derived from it here, so a caller that changes title
     * must also update this for the two to match.
     */
    private String lowerTitle;

    public SearchModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MetaModel getMeta() {
        return meta;
    }

    public void setMeta(MetaModel meta) {
        this.meta = meta;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon_type) {
        this.icon = icon_type;
    }

    public String getLowerTitle() {
        return lowerTitle;
    }

    public void setLowerTitle(String lowerTitle) {
        this.lowerTitle = lowerTitle;
    }
}
