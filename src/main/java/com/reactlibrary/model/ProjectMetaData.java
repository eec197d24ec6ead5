/*
 * Gson model for a project's metadata: a __typename string and a NameIndex with integer mix,
 * import_recording and recording values. NameIndex also keeps a String-to-Integer map of those
 * three values, which updateNameIndex refreshes from the fields and getNameindex returns, creating
 * it filled with zeros if it is null.
 */
package com.reactlibrary.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class ProjectMetaData {

    @Expose
    @SerializedName("nameindex")
    private NameIndex nameIndex;
    @Expose
    @SerializedName("__typename")
    private String typename;

    public NameIndex getNameIndex() {
        return this.nameIndex;
    }

    public void setNameIndex(NameIndex nameIndex) {
        this.nameIndex = nameIndex;
    }

    public String getTypename() {
        return this.typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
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

        private Map<String, Integer> nameindex = new HashMap<>();

        public Integer getMix() {
            return this.mix;
        }

        public void setMix(Integer mix) {
            this.mix = mix;
        }

        /**
         * Copies the three current field values into the map, overwriting earlier entries; unset
         * fields go in as null values, e.g. mix 2 with the rest unset gives {mix=2,
         * import_recording=null, recording=null}.
         */
        public void updateNameIndex() {
            if (nameindex == null) {
                nameindex = new HashMap<>();
            }
            nameindex.put("mix", getMix());
            nameindex.put("import_recording", getImportRecording());
            nameindex.put("recording", getRecording());
        }

        public Integer getImportRecording() {
            return this.importRecording;
        }

        public void setImportRecording(Integer importRecording) {
            this.importRecording = importRecording;
        }

        public Integer getRecording() {
            return this.recording;
        }

        public void setRecording(Integer recording) {
            this.recording = recording;
        }

        public String getTypename() {
            return this.typename;
        }

        public void setTypename(String typename) {
            this.typename = typename;
        }

        /**
         * Seeds zeros only when the map is null; the field starts as an empty HashMap, so a
         * NameIndex built with new returns an empty map until updateNameIndex runs.
         */
        public Map<String, Integer> getNameindex() {
            if (nameindex == null) {
                nameindex = new HashMap<>();
                nameindex.put("mix", 0);
                nameindex.put("import_recording", 0);
                nameindex.put("recording", 0);
            }
            return nameindex;
        }

        /**
         * Same result as getNameindex: both return the stored map itself, so a caller's changes to
         * it show up in later calls.
         */
        public Map<String, Integer> getNameIndexMap() {
            return getNameindex();
        }
    }

}
