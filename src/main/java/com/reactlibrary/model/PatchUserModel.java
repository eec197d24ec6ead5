/*
 * Carries a user record between the React Native bridge and Java: bind fills the fields and the
 * nested Profile, ArtistProfile and Account models from a snake_case ReadableMap, and createMap
 * writes them back under the same keys. Each nested model is created only when its key is present,
 * filled by its own bind, and turned back into a map by its own createMap. Account storage figures
 * are read by bind but never written by createMap.
 */
package com.reactlibrary.model;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

public class PatchUserModel extends BaseModel {

    public String email;
    public String lastName;
    public String password;
    public String firstName;
    /**
     * Stays 0 when bind finds no id key.
     */
    public int id;
    public String fid;
    public String createdAt;
    public String updatedAt;
    /**
     * Boxed, yet bind always assigns true or false; createMap passes them to putBoolean, which
     * unboxes them, so createMap needs bind to have run first.
     */
    public Boolean isStaff;
    public Boolean isActive;
    public Profile profile;
    /**
     * Both nested models are null until bind sees their key, and createMap then writes them as
     * null.
     */
    public Account account;

    public PatchUserModel() {
    }

    /**
     * A profile, account or artist profile that was never bound is written as null, and a profile
     * without phones gets an empty phone array.
     */
    @Override
    public WritableMap createMap() {
        WritableMap map = Arguments.createMap();
        map.putString("email", email);
        map.putString("last_name", lastName);
        map.putString("first_name", firstName);
        map.putString("password", password);
        map.putInt("id", id);
        map.putString("fid", fid);
        map.putString("created_at", createdAt);
        map.putString("updated_at", updatedAt);
        map.putBoolean("is_staff", isStaff);
        map.putBoolean("is_active", isActive);
        map.putMap("profile", profile != null ? profile.createMap() : null);
        map.putMap("account", account != null ? account.createMap() : null);
        return map;
    }

    @Override
    public void bind(ReadableMap props) {
        // Each string field is reset to null when its key is missing, so rebinding with a smaller
        // map clears fields the new map lacks.
        if (props.hasKey("email")) {
            this.email = props.getString("email");
        } else {
            this.email = null;
        }
        if (props.hasKey("last_name")) {
            this.lastName = props.getString("last_name");
        } else {
            this.lastName = null;
        }
        if (props.hasKey("password")) {
            this.password = props.getString("password");
        } else {
            this.password = null;
        }
        if (props.hasKey("first_name")) {
            this.firstName = props.getString("first_name");
        } else {
            this.firstName = null;
        }
        if (props.hasKey("id")) {
            this.id = props.getInt("id");
        } else {
            this.id = 0;
        }
        if (props.hasKey("fid")) {
            this.fid = props.getString("fid");
        } else {
            this.fid = null;
        }
        if (props.hasKey("created_at")) {
            this.createdAt = props.getString("created_at");
        } else {
            this.createdAt = null;
        }
        if (props.hasKey("updated_at")) {
            this.updatedAt = props.getString("updated_at");
        } else {
            this.updatedAt = null;
        }
        // getBoolean runs only when the key exists, so a missing key yields false; for example
        // {is_staff: true} gives true and {} gives false.
        this.isStaff = props.hasKey("is_staff") && props.getBoolean("is_staff");
        this.isActive = props.hasKey("is_active") && props.getBoolean("is_active");
        // Unlike the scalar fields, profile and account are left as they were when their key is
        // absent, so a rebind without them keeps the earlier nested objects.
        if (props.hasKey("profile")) {
            Profile profile = new Profile();
            profile.bind(props.getMap("profile"));
            this.profile = profile;
        }
        if (props.hasKey("account")) {
            Account account = new Account();
            account.bind(props.getMap("account"));
            this.account = account;
        }
    }

    /**
     * Nested profile holding an artist profile, an avatar string and a list of phone strings.
     */
    public static class Profile extends BaseModel {
        public ArtistProfile artistProfile;
        public String avatar;
        /**
         * Starts null and stays null until bind sees a non-null phone array; createMap still
         * writes an empty array in that case.
         */
        public List<String> phone = null;

        @Override
        public WritableMap createMap() {
            WritableMap map = Arguments.createMap();
            map.putMap("artist_profile", artistProfile != null ? artistProfile.createMap() : null);
            map.putString("avatar", avatar);
            WritableArray array = Arguments.createArray();
            // Entries are pushed in list order. An empty or null list yields an empty array.
            if (phone != null) {
                for (String ph : phone) {
                    array.pushString(ph);
                }
            }
            map.putArray("phone", array);
            return map;
        }

        @Override
        public void bind(ReadableMap props) {
            // BaseModel.bind is empty, so this call adds nothing; the same holds in ArtistProfile
            // and Account.
            super.bind(props);
            // As in the outer model, a missing artist_profile key keeps the previous artist
            // profile.
            if (props.hasKey("artist_profile")) {
                ArtistProfile profile = new ArtistProfile();
                profile.bind(props.getMap("artist_profile"));
                this.artistProfile = profile;
            }
            if (props.hasKey("avatar")) {
                this.avatar = props.getString("avatar");
            } else {
                this.avatar = null;
            }
            // A present but null phone array leaves phone unchanged; otherwise a new list is built
            // in array order and replaces the old one, e.g. ["a","b"] gives [a, b].
            if (props.hasKey("phone")) {
                List<String> phones = new ArrayList<>();
                ReadableArray array = props.getArray("phone");
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        phones.add(array.getString(i));
                    }
                    this.phone = phones;
                }
            }
        }
    }

    /**
     * Three optional strings, each reset to null when its key is missing and each written back
     * under its snake_case key.
     */
    public static class ArtistProfile extends BaseModel {

        public String audioSettings;
        public String genre;
        public String artistOption;

        @Override
        public WritableMap createMap() {
            WritableMap map = Arguments.createMap();
            map.putString("audio_settings", audioSettings);
            map.putString("genre", genre);
            map.putString("artist_option", artistOption);
            return map;
        }

        @Override
        public void bind(ReadableMap props) {
            super.bind(props);
            if (props.hasKey("audio_settings")) {
                this.audioSettings = props.getString("audio_settings");
            } else {
                this.audioSettings = null;
            }
            if (props.hasKey("genre")) {
                this.genre = props.getString("genre");
            } else {
                this.genre = null;
            }
            if (props.hasKey("artist_option")) {
                this.artistOption = props.getString("artist_option");
            } else {
                this.artistOption = null;
            }

        }
    }

    /**
     * Account record; max_storage and used_storage are filled by bind but left out of createMap,
     * so JavaScript never receives them through this model.
     */
    public static class Account extends BaseModel {

        public String name;
        public String createdAt;
        public String updatedAt;

        public long max_storage;
        public long used_storage;

        @Override
        public WritableMap createMap() {
            WritableMap map = Arguments.createMap();
            map.putString("name", name);
            map.putString("created_at", createdAt);
            map.putString("updated_at", updatedAt);
            return map;
        }

        @Override
        public void bind(ReadableMap props) {
            super.bind(props);
            if (props.hasKey("name")) {
                this.name = props.getString("name");
            } else {
                this.name = null;
            }
            if (props.hasKey("created_at")) {
                this.createdAt = props.getString("created_at");
            } else {
                this.createdAt = null;
            }
            if (props.hasKey("updated_at")) {
                this.updatedAt = props.getString("updated_at");
            } else {
                this.updatedAt = null;
            }
            // JavaScript numbers arrive as doubles and are truncated to long, so 1.5e9 becomes
            // 1500000000; a missing key gives 0, replacing any earlier value.
            max_storage = props.hasKey("max_storage") ? (long)props.getDouble("max_storage") : 0;
            used_storage = props.hasKey("used_storage") ? (long)props.getDouble("used_storage"): 0;
        }
    }
}
