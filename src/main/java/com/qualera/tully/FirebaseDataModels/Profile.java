/*
 * Carries the signed-in user's account data as a bean. The identity fields are public; the rest
 * are private with setters, and only the audio settings and the two storage figures can be read
 * back through getters.
 */
package com.qualera.tully.FirebaseDataModels;

/**
 * The signed-in user as the app keeps it: contact, artist settings and storage figures.
 */
public class Profile {
    /**
     * Boxed, so a flag that was never set reads as null, distinct from false.
     */
    public Boolean isActive;
    public Boolean isStaff;
    public String lastName;
    public String firstName;
    /**
     * Primitive, so an unset id reads as 0 rather than null.
     */
    public int id;
    public String fid;

    private String myimg;
    private String mobile;
    private String email;
    private String artist_name;
    private String artist_option;
    private String genre;
    /**
     * Held as a single string; any structure inside it is left to whoever reads it.
     */
    private String audioSettings;
    private String createdAt;
    private String updatedAt;
    /**
     * Both storage figures read as 0 until set.
     */
    private long max_storage;
    private long used_storage;

    public void setMyimg(String myimg) {
        this.myimg = myimg;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setArtist_name(String artist_name) {
        this.artist_name = artist_name;
    }

    public void setArtist_option(String artist_option) {
        this.artist_option = artist_option;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getAudioSettings() {
        return audioSettings;
    }

    public void setAudioSettings(String audioSettings) {
        this.audioSettings = audioSettings;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getMax_storage() {
        return max_storage;
    }

    public void setMax_storage(long max_storage) {
        this.max_storage = max_storage;
    }

    public long getUsed_storage() {
        return used_storage;
    }

    public void setUsed_storage(long used_storage) {
        this.used_storage = used_storage;
    }
}
