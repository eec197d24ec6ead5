/*
 * Converts a beat between React Native maps and Java fields: bind reads a ReadableMap, createMap
 * writes the fields back, and isFreeBeat tests the type string. bind takes the id from the ampId
 * key while createMap writes it under id, so a map produced by createMap does not rebind to the
 * same id.
 */
package com.reactlibrary.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class BeatModel extends BaseModel {

    private static final String TYPE_FREE_BEAT = "FREE_BEAT";

    public String id;
    public int bpm;
    public long createdAt;
    public String downloadURL;
    public long duration;
    public String filename;
    public String key;
    public String lowerTitle;
    public String title;
    public long size;
    public String type;


    /**
     * Every field is written, null strings included, so JavaScript always sees all eleven keys.
     */
    @Override
    public WritableMap createMap() {
        WritableMap map = Arguments.createMap();
        map.putString("id", id);
        map.putInt("bpm", bpm);
        // Long fields go out as doubles because WritableMap has no long setter; a double holds
        // whole numbers exactly up to 2^53.
        map.putDouble("createdAt", createdAt);
        map.putString("downloadURL", downloadURL);
        map.putDouble("duration", duration);
        map.putString("filename", filename);
        map.putString("key", key);
        map.putString("lowerTitle", lowerTitle);
        map.putString("title", title);
        map.putDouble("size", size);
        map.putString("type", type);
        return map;
    }

    @Override
    public void bind(ReadableMap props) {

        // String fields are reset to null when their key is absent, but the numeric fields below
        // keep their previous value when absent or null, which is 0 on a fresh instance.
        if (props.hasKey("ampId")) {
            this.id = props.getString("ampId");
        } else {
            this.id = null;
        }
        if (props.hasKey("bpm") && !props.isNull("bpm")) {
            this.bpm = props.getInt("bpm");
        }
        if (props.hasKey("createdAt") && !props.isNull("createdAt")) {
            // The cast truncates toward zero, so a createdAt of 1712.9 becomes 1712.
            this.createdAt = (long) props.getDouble("createdAt");
        }
        if (props.hasKey("downloadURL")) {
            this.downloadURL = props.getString("downloadURL");
        } else {
            this.downloadURL = null;
        }
        if (props.hasKey("duration") && !props.isNull("duration")) {
            this.duration = (long) props.getDouble("duration");
        }
        if (props.hasKey("filename")) {
            this.filename = props.getString("filename");
        } else {
            this.filename = null;
        }
        if (props.hasKey("key")) {
            this.key = props.getString("key");
        } else {
            this.key = null;
        }
        if (props.hasKey("lowerTitle")) {
            this.lowerTitle = props.getString("lowerTitle");
        } else {
            this.lowerTitle = null;
        }
        if (props.hasKey("title")) {
            this.title = props.getString("title");
        } else {
            this.title = null;
        }
        if (props.hasKey("size") && !props.isNull("size")) {
            this.size = (long) props.getDouble("size");
        }
        if (props.hasKey("type")) {
            this.type = props.getString("type");
        } else {
            this.type = null;
        }
    }

    /**
     * Exact, case-sensitive match: a type of "FREE_BEAT" is free, while "free_beat" or a null type
     * is not.
     */
    public boolean isFreeBeat() {
        return type != null && type.equals(TYPE_FREE_BEAT);
    }
}
