/*
 * Connects the React Native JavaScript layer to the app's native Android screens under the bridge
 * name "DriveBridge". JS calls the @ReactMethod methods; map and array arguments are turned into
 * model objects through Gson, or through a model's bind method, and handed to native listeners.
 * Those listeners are held in static lists or single static slots, filled and cleared by the set
 * and remove methods. Some calls go instead to a handler taken from the current activity, when
 * that activity implements Drive, and they settle a Promise there. In the other direction, the
 * static send methods emit device events whose names JS reads from getConstants; audio output
 * routing, preferences and file export are handled here directly.
 */
package com.reactlibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.reactlibrary.interfaces.AssetsCallbacks;
import com.reactlibrary.interfaces.BeatAssetCallback;
import com.reactlibrary.interfaces.CreateMenuCallback;
import com.reactlibrary.interfaces.Drive;
import com.reactlibrary.interfaces.DriveCallbacks;
import com.reactlibrary.interfaces.ExportFilesCallback;
import com.reactlibrary.interfaces.MediaUrlCallback;
import com.reactlibrary.interfaces.MixAssetsCallback;
import com.reactlibrary.interfaces.ProfileCallback;
import com.reactlibrary.interfaces.StudioCallbacks;
import com.reactlibrary.interfaces.UpdateLyricsCallback;
import com.reactlibrary.interfaces.UserSubscriptionCallback;
import com.reactlibrary.model.Asset;
import com.reactlibrary.model.ErrorModel;
import com.reactlibrary.model.NewProject;
import com.reactlibrary.model.PatchUserModel;
import com.reactlibrary.model.SubscriptionModel;
import com.reactlibrary.model.SuccessModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveModule extends ReactContextBaseJavaModule {

    /**
     * Event names emitted to JS. getConstants exports the same strings, so the JS side can
     * subscribe without repeating the literals.
     */
    public static final String ANALYTICS_EVENT = "ANALYTICS_EVENT";
    /**
     * Output type names. setAudioOutput accepts them and getAudioOutput resolves with them, so a
     * value read from one can be passed straight back to the other.
     */
    public static final String TYPE_AUDIO_OUTPUT_SPEAKER = "TYPE_AUDIO_OUTPUT_SPEAKER";
    public static final String TYPE_AUDIO_OUTPUT_HEADPHONES = "TYPE_AUDIO_OUTPUT_HEADPHONES";
    public static final String TYPE_AUDIO_OUTPUT_BLUETOOTH = "TYPE_AUDIO_OUTPUT_BLUETOOTH";

    public static final String EVENT_SHOW_UPGRADE_STORAGE = "EVENT_SHOW_UPGRADE_STORAGE";
    public static final String EVENT_ADD_AUDIO_FROM_OUTSIDE = "EVENT_ADD_AUDIO_FROM_OUTSIDE";
    public static final String EVENT_SHOW_ADVANCED_MENU_FOR_ASSET = "EVENT_SHOW_ADVANCED_MENU_FOR_ASSET";
    public static final String EVENT_SHOW_LYRICS_BOT_MENU = "EVENT_SHOW_LYRICS_BOT_MENU";

    /**
     * Two Gson instances. Incoming bridge maps are written to JSON with this one and read back
     * into model classes with the plain instance below. Keys that match model field names then
     * fill those fields.
     */
    private static final Gson gsonWithoutExpose = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Gson gson = new Gson();

    /**
     * Request codes passed to startActivityForResult in exportFiles. The result listener uses them
     * to tell a single-file save from a folder export and to ignore results meant for other
     * screens.
     */
    private static final int REQUEST_CODE_EXPORT_SINGLE_FILE = 1001;
    private static final int REQUEST_CODE_EXPORT_FILES_TO_FOLDER = 1002;

    private static final String TAGG = "REACT_UPDATE_RESP";

    /**
     * Listener lists are static, so native screens can register without holding a module instance.
     * An entry stays until the matching remove method is called. Adding the same object twice
     * makes it notify twice; List.remove drops only one occurrence.
     */
    private static final List<StudioCallbacks> studioCallbacksList = new ArrayList<>();
    private static final List<AssetsCallbacks> assetsCallbacksList = new ArrayList<>();
    private static final List<BeatAssetCallback> beatAssetCallbacks = new ArrayList<>();
    private static final List<ProfileCallback> profileCallback = new ArrayList<>();
    /**
     * Single-slot callbacks. Setting a new one replaces the previous one, so at most one receiver
     * of each kind is notified.
     */
    private static MixAssetsCallback mixAssetsCallback = null;
    private static CreateMenuCallback createMenuCallback = null;
    private static UserSubscriptionCallback userSubscriptionCallback = null;
    private static UpdateLyricsCallback updateLyricsCallback = null;
    private static MediaUrlCallback mediaUrlCallback = null;
    private static ExportFilesCallback exportFilesCallback = null;

    DriveModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Null is ignored, so every list entry can be called without a null check.
     */
    public static void setStudioCallback(StudioCallbacks callbacks) {
        if (callbacks != null) {
            studioCallbacksList.add(callbacks);
        }
    }

    public static void setAssetsCallback(AssetsCallbacks callbacks) {
        if (callbacks != null) {
            assetsCallbacksList.add(callbacks);
        }
    }

    public static void setBeatAssetCallback(BeatAssetCallback callbacks) {
        if (callbacks != null) {
            beatAssetCallbacks.add(callbacks);
        }
    }

    public static void setProfileCallback(ProfileCallback callbacks) {
        if (callbacks != null) {
            profileCallback.add(callbacks);
        }
    }

    /**
     * Null is ignored here, so clearing this slot needs removeMixCallback rather than passing
     * null.
     */
    public static void setMixAssetsCallback(MixAssetsCallback callback){
        if(callback != null){
            mixAssetsCallback = callback;
        }
    }

    /**
     * Like setMixAssetsCallback, this ignores null; removeCreateMenuCallback is the way to clear
     * it.
     */
    public static void setCreateMenuCallback(CreateMenuCallback callback) {
        if (callback != null) {
            createMenuCallback = callback;
        }
    }

    /**
     * Unlike the mix and menu setters, this accepts null, and passing null clears the slot. The
     * same holds for the lyrics, media URL and export setters.
     */
    public static void setUserSubscriptionCallback(UserSubscriptionCallback callback) {
        userSubscriptionCallback = callback;
    }

    public static void setUpdateLyricsCallback(UpdateLyricsCallback callback) {
        updateLyricsCallback = callback;
    }

    public static void setMediaUrlCallback(MediaUrlCallback callback) {
        mediaUrlCallback = callback;
    }

    public static void removeMixCallback() {
        mixAssetsCallback = null;
    }

    public static void setExportFilesCallback (ExportFilesCallback callback) {
        exportFilesCallback = callback;
    }
    public static void removeExportFilesCallback() {
        exportFilesCallback = null;
    }
    public static void removeCreateMenuCallback() {
        createMenuCallback = null;
    }

    /**
     * Removal goes by equals on the exact registered object. Objects never registered are ignored.
     */
    public static void removeCallBack(StudioCallbacks callbacks) {
        if (callbacks != null) {
            studioCallbacksList.remove(callbacks);
        }
    }

    public static void removeAssetCallBack(AssetsCallbacks callbacks) {
        if (callbacks != null) {
            assetsCallbacksList.remove(callbacks);
        }
    }

    public static void removeBeatAssetCallback(BeatAssetCallback callbacks) {
        if (callbacks != null) {
            beatAssetCallbacks.remove(callbacks);
        }
    }

    public static void removeProfileCallback(ProfileCallback callbacks) {
        if (callbacks != null) {
            profileCallback.remove(callbacks);
        }
    }

    /**
     * Emits with no payload. The event name alone tells JS to show the storage upgrade prompt.
     */
    public static void sendEventStorageUpgrade(ReactContext reactContext) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_SHOW_UPGRADE_STORAGE, null);
    }

    /**
     * Sends {event, params} to JS. params is left out when eventParams is null. Unlike the other
     * send methods, any exception during emit is caught and printed here, so an analytics failure
     * does not reach the caller.
     */
    public static void sendEventAnalytics(ReactContext reactContext, String event, ReadableMap eventParams) {
        try {
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("event", event);
            if (eventParams != null) {
                writableMap.putMap("params", eventParams);
            }
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(ANALYTICS_EVENT, writableMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Payload keys are "path" and "name". JS receives both as strings, or as null when null is
     * passed.
     */
    public static void sendEventImportAudio(ReactContext reactContext, String path, String name) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("path", path);
        writableMap.putString("name", name);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_ADD_AUDIO_FROM_OUTSIDE, writableMap);
    }

    /**
     * id is unboxed by putInt, so a null id throws a NullPointerException before anything is
     * emitted.
     */
    public static void sendEventShowAssetAdvancedMenu(ReactContext reactContext, Integer id, String fileName, String assetType) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("id", id);
        writableMap.putString("fileName", fileName);
        writableMap.putString("assetType", assetType);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_SHOW_ADVANCED_MENU_FOR_ASSET, writableMap);
    }

    /**
     * Payload is {text}.
     */
    public static void sendEventShowLyricsBotMenu(ReactContext reactContext, String text) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("text", text);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_SHOW_LYRICS_BOT_MENU, writableMap);
    }

    /**
     * JS finds this module by this name in NativeModules.
     */
    @Override
    public String getName() {
        return "DriveBridge";
    }

    /**
     * Values are read once by JS when the module is loaded. PREF_KEY_LANG_CODE is only a key
     * string, for use with the preference methods below.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("PREF_KEY_LANG_CODE", "Locale.Selected.Language");
        constants.put("ANALYTICS_EVENT", ANALYTICS_EVENT);
        constants.put("TYPE_AUDIO_OUTPUT_SPEAKER", TYPE_AUDIO_OUTPUT_SPEAKER);
        constants.put("TYPE_AUDIO_OUTPUT_HEADPHONES", TYPE_AUDIO_OUTPUT_HEADPHONES);
        constants.put("TYPE_AUDIO_OUTPUT_BLUETOOTH", TYPE_AUDIO_OUTPUT_BLUETOOTH);
        constants.put("EVENT_SHOW_UPGRADE_STORAGE", EVENT_SHOW_UPGRADE_STORAGE);
        constants.put("EVENT_ADD_AUDIO_FROM_OUTSIDE", EVENT_ADD_AUDIO_FROM_OUTSIDE);
        constants.put("EVENT_SHOW_ADVANCED_MENU_FOR_ASSET", EVENT_SHOW_ADVANCED_MENU_FOR_ASSET);
        constants.put("EVENT_SHOW_LYRICS_BOT_MENU", EVENT_SHOW_LYRICS_BOT_MENU);
        return constants;
    }

    /**
     * The JS NativeEventEmitter calls addListener and removeListeners on the module. Emitting does
     * not depend on them, so both do nothing.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    /**
     * Forwards to the activity's handler, which must settle the promise. When the current activity
     * does not implement Drive, or offers no handler, the promise is rejected at once.
     */
    @ReactMethod()
    public void init(boolean allowDebug, Promise promise) {
        Log.e("React-Native", "method call init");

        DriveCallbacks handler = getDriveCallbacksHandler();
        if (handler != null) {
            handler.init(allowDebug, promise);
        } else {
            Log.e("React-Native", "method call init error");

            promise.reject(new RuntimeException("Not implemented yet"));
        }
    }

    /**
     * If no handler is found, the call is dropped with no error sent back to JS. login and logout
     * behave the same way.
     */
    @ReactMethod()
    public void openLatencyFixer() {
        Log.e("React-Native", "openLatencyFixer");

        DriveCallbacks handler = getDriveCallbacksHandler();
        if (handler != null) {
            handler.openLatency();
        }
    }

    @ReactMethod()
    public void login() {
        Log.e("React-Native", "method call Login");

        DriveCallbacks handler = getDriveCallbacksHandler();
        if (handler != null) {
            handler.login();
        }
    }

    @ReactMethod()
    public void logout() {
        Log.e("React-Native", "method call logout");

        DriveCallbacks handler = getDriveCallbacksHandler();
        if (handler != null) {
            handler.logout();
        }
    }

    /**
     * Reads from the app's default shared preferences. A missing key resolves to false.
     */
    @ReactMethod
    public void getBooleanPrefItem(String key, Promise promise) {
        Log.e("React-Native", "getBooleanPrefItem " + key);

        promise.resolve(PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext()).getBoolean(key, false));
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * following getBooleanPrefItem already sees the new value, even though the promise resolves
     * before the disk write ends.
     */
    @ReactMethod
    public void setBooleanPrefItem(String key, boolean value, Promise promise) {
        Log.e("React-Native", "setBooleanPrefItem " + key + " " + value);

        PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext()).edit().putBoolean(key, value).apply();
        promise.resolve(null);
    }

    /**
     * A missing key resolves to null, not to an empty string.
     */
    @ReactMethod
    public void getStringPrefItem(String key, Promise promise) {
        Log.e("React-Native", "getStringPrefItem " + key);

        promise.resolve(PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext()).getString(key, null));
    }

    @ReactMethod
    public void setStringPrefItem(String key, String value, Promise promise) {
        Log.e("React-Native", "setStringPrefItem " + key + " " + value);

        PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext()).edit().putString(key, value).apply();
        promise.resolve(null);
    }

    /**
     * Entries must be maps with "path" and "name"; null entries are logged and skipped.
     * exportFilesCallback is used without a null check, so it must be set before JS calls this.
     */
    @ReactMethod
    public void exportFiles(ReadableArray files, Promise promise) {
        int requestCode;
        List<Pair<String, String>> filesList = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (!files.isNull(i)) {
                ReadableMap readableMap = files.getMap(i);
                filesList.add(Pair.create(
                        readableMap.getString("path"),
                        readableMap.getString("name")
                ));
            } else {
                Log.e(TAGG, "Wrong parameters");
            }
        }
        Intent actionIntent;
        // The branch is chosen by the count of non-null entries. For example, [null, {path, name}]
        // gives one entry, a single-file intent and code 1001. Zero or two or more entries take
        // the folder path with code 1002.
        if (filesList.size() == 1) {
            // The single-file intent gets only the display name. The path is kept in filesList for
            // the copy once a destination is chosen.
            actionIntent = exportFilesCallback.prepareSingleIntent(filesList.get(0).second);
            requestCode = REQUEST_CODE_EXPORT_SINGLE_FILE;
        } else {
            actionIntent = exportFilesCallback.prepareMultipleFilesIntent();
            requestCode = REQUEST_CODE_EXPORT_FILES_TO_FOLDER;
        }

        // Without a foreground activity, no picker can be shown. The promise is rejected and no
        // listener is registered.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.startActivityForResult(actionIntent, requestCode);
        } else {
            Log.w(TAGG, "Export files: cannot request Intent Action, current activity is null!");
            promise.reject("CURRENT_ACTIVITY_NULL", "Current activity is null");
            return;
        }
        // The picker result comes back later through the activity result callback, so the promise
        // is held by this listener. The listener removes itself only after handling one of the two
        // export codes; results with other codes leave it registered.
        getReactApplicationContext().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int _requestCode, int resultCode, Intent data) {
                if (_requestCode == REQUEST_CODE_EXPORT_SINGLE_FILE) {
                    if (resultCode == Activity.RESULT_OK) {
                        // data.getData() is the destination Uri chosen by the user. The first
                        // entry's path is copied there, and only then is the promise resolved.
                        exportFilesCallback.exportSingleFile(filesList.get(0).first, data.getData());
                        promise.resolve(null);
                    } else {
                        promise.reject("USER_CANCELED", "Export canceled by user");
                    }
                    // Removing the listener here ends the export, so a later result with the same
                    // code cannot settle the same promise twice.
                    getReactApplicationContext().removeActivityEventListener(this);
                } else if (_requestCode == REQUEST_CODE_EXPORT_FILES_TO_FOLDER) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The whole list goes to a folder Uri, and the callback copies each file
                        // into it.
                        exportFilesCallback.exportMultipleFiles(filesList, data.getData());
                        promise.resolve(null);
                    } else {
                        promise.reject("USER_CANCELED", "Export canceled canceled by user");
                    }
                    getReactApplicationContext().removeActivityEventListener(this);
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        });
    }

    @ReactMethod
    public void restart() {
        Log.e("React-Native", "restart");

        // recreate must run on the UI thread, while React methods are invoked on a background
        // bridge thread, hence runOnUiThread. With no activity the call does nothing.
        Activity activity = getCurrentActivity();
        if(activity!=null){
            activity.runOnUiThread(activity::recreate);
        }
    }

    /**
     * type must be one of the three TYPE_AUDIO_OUTPUT_* strings. Other strings are rejected with
     * "Incorrect type", and a null type makes the String switch throw.
     */
    @ReactMethod
    public void setAudioOutput(String type, Promise promise) {
        Log.e(TAGG, "setAudioOutput " + type);
        AudioManager audioManager = ((AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        if (audioManager == null) {
            promise.reject(new RuntimeException("Service is not available"));
            return;
        }

        switch (type) {
            case TYPE_AUDIO_OUTPUT_BLUETOOTH:
                // Bluetooth is chosen only when an enabled adapter has a headset or A2DP device
                // connected. The speaker is turned off first, then SCO is started and routed.
                if (checkBlueTooth()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                    promise.resolve(null);
                } else {
                    promise.reject(new RuntimeException("Please connect a bluetooth device to select this option."));
                }
                break;
            case TYPE_AUDIO_OUTPUT_SPEAKER:
                // Speaker mode also turns SCO off and stops it, so getAudioOutput's first check
                // (SCO on) no longer matches.
                audioManager.setSpeakerphoneOn(true);
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                promise.resolve(null);
                break;
            case TYPE_AUDIO_OUTPUT_HEADPHONES:
                // Headphones are accepted only when a wired device is present. Speaker and SCO are
                // both turned off, so audio falls back to the wired output.
                if (isHeadsetOn(audioManager)) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    promise.resolve(null);
                } else {
                    promise.reject(new RuntimeException("Please connect headphones to select this output option."));
                }
                break;
            default:
                promise.reject(new RuntimeException("Incorrect type"));
        }
    }

    /**
     * Checks run in order: Bluetooth SCO, speakerphone, then a wired headset. When none applies,
     * it resolves to speaker. For example, SCO on and speakerphone on resolves to Bluetooth,
     * because that test comes first.
     */
    @ReactMethod
    public void getAudioOutput(Promise promise) {
        Log.e(TAGG, "getAudioOutput");
        AudioManager audioManager = ((AudioManager) getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        if (audioManager == null) {
            promise.reject(new RuntimeException("Service is not available"));
            return;
        }

        if (audioManager.isBluetoothScoOn()) {
            promise.resolve(TYPE_AUDIO_OUTPUT_BLUETOOTH);
        } else if (audioManager.isSpeakerphoneOn()) {
            promise.resolve(TYPE_AUDIO_OUTPUT_SPEAKER);
        } else if (isHeadsetOn(audioManager)) {
            promise.resolve(TYPE_AUDIO_OUTPUT_HEADPHONES);
        } else {
            promise.resolve(TYPE_AUDIO_OUTPUT_SPEAKER);
        }
    }

    /**
     * Below API 23 (M), getDevices does not exist, so the older isWiredHeadsetOn is used. From M
     * on, the output devices are scanned and only wired headphones or a wired headset count.
     * Bluetooth devices never make this return true.
     */
    private boolean isHeadsetOn(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, and a disabled adapter counts
     * as unavailable. Otherwise a connected headset profile or an A2DP profile is enough.
     */
    private boolean checkBlueTooth() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        return bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED ||
                bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
    }


    /**
     * The lyrics text goes only to the single lyrics callback; with none set, the text is dropped.
     */
    @ReactMethod
    public void updateOpenedProjectLyrics(String lyrics) {
        Log.e(TAGG, "updateOpenedProjectLyrics");
        if (updateLyricsCallback != null) {
            updateLyricsCallback.updateOpenedProjectLyrics(lyrics);
        }
    }

    // region project function

    @ReactMethod
    public void createProject(Promise promise) {
        Log.e(TAGG, "createProject");

        DriveCallbacks handler = getDriveCallbacksHandler();
        if (handler != null) {
            handler.createProject(promise);
        } else {
            promise.reject(new RuntimeException("Not implemented"));
        }
    }

    /**
     * The JS project map is converted to NewProject before a handler is looked up. Any failure in
     * conversion or in the handler call is caught and ends in a "Fail to open Project" rejection.
     */
    @ReactMethod
    public void openProject(ReadableMap projectModel, Promise promise) {
        Log.e(TAGG, "openProject");
        try {
            String json = gsonWithoutExpose.toJson(projectModel.toHashMap());
            NewProject model = gson.fromJson(json, NewProject.class);

            DriveCallbacks handler = getDriveCallbacksHandler();
            if (handler != null) {
                handler.openProject(model, promise);
            } else {
                promise.reject(new RuntimeException("Not implemented"));
            }
        } catch (Exception e) {
            e.printStackTrace();

            promise.reject(new RuntimeException("Fail to open Project"));
        }
    }

    /**
     * The beat map becomes an Asset that seeds the new project. This conversion sits outside any
     * try block, so a conversion exception leaves the method without settling the promise here.
     */
    @ReactMethod
    public void createProjectWithBeat(ReadableMap projectDataModel, Promise promise) {
        Log.e(TAGG, "createProjectWithBeat");
        String json = gsonWithoutExpose.toJson(projectDataModel.toHashMap());
        Asset model = gson.fromJson(json, Asset.class);

        DriveCallbacks handler = getDriveCallbacksHandler();
        if (handler != null) {
            handler.createProjectWithBeat(model, promise);
        } else {
            promise.reject(new RuntimeException("Not implemented"));
        }
    }

    /**
     * The projects arrive as an array of maps. Null entries are logged and skipped, and the rest
     * are converted in order. The finished list, which may be empty, goes to every studio
     * listener; any exception is caught and only printed.
     */
    @ReactMethod
    public void fetchProjects(ReadableArray param, String error) {
        try {
            ArrayList<NewProject> projectList = new ArrayList<>();
            for (int i = 0; i < param.size(); i++) {
                if (!param.isNull(i)) {
                    ReadableMap readableMap = param.getMap(i);
                    String json = gsonWithoutExpose.toJson(readableMap.toHashMap());
                    NewProject model = gson.fromJson(json, NewProject.class);
                    projectList.add(model);
                } else {
                    Log.e(TAGG, "Wrong parameters");
                }
            }
            Log.e(TAGG, "fetchProjects");
            if (!studioCallbacksList.isEmpty()) {
                for (int i = 0; i < studioCallbacksList.size(); i++) {
                    studioCallbacksList.get(i).onProjectList(projectList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void fetchBeats(ReadableArray param, String error) {
        try {
            ArrayList<Asset> assetList = new ArrayList<>();
            for (int i = 0; i < param.size(); i++) {
                if (!param.isNull(i)) {
                    ReadableMap readableMap = param.getMap(i);
                    String json = gsonWithoutExpose.toJson(readableMap.toHashMap());
                    Asset model = gson.fromJson(json, Asset.class);
                    assetList.add(model);
                } else {
                    Log.e(TAGG, "Wrong parameters");
                }
            }
            Log.e(TAGG, "fetchBeats");
            if (!studioCallbacksList.isEmpty()) {
                for (int i = 0; i < studioCallbacksList.size(); i++) {
                    studioCallbacksList.get(i).onBeatList(assetList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The JSON round trip runs inside the loop, so each studio listener receives its own
     * NewProject instance built from the same map.
     */
    @ReactMethod
    public void fetchProjectWith(ReadableMap param, String error) {
        try {
            if (!studioCallbacksList.isEmpty()) {
                for (int i = 0; i < studioCallbacksList.size(); i++) {
                    String json = gsonWithoutExpose.toJson(param.toHashMap());
                    NewProject model = gson.fromJson(json, NewProject.class);
                    studioCallbacksList.get(i).onProject(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as fetchBeats, but lyrics items are delivered through onLyricsList. The parsed
     * list is also logged through its toString.
     */
    @ReactMethod
    public void fetchLyrics(ReadableArray param, String error) {
        try {
            ArrayList<Asset> assetList = new ArrayList<>();
            for (int i = 0; i < param.size(); i++) {
                if (!param.isNull(i)) {
                    ReadableMap readableMap = param.getMap(i);
                    String json = gsonWithoutExpose.toJson(readableMap.toHashMap());
                    Asset model = gson.fromJson(json, Asset.class);
                    assetList.add(model);
                } else {
                    Log.e(TAGG, "Wrong parameters");
                }
            }
            Log.e(TAGG, "fetchLyrics - param " + assetList.toString());
            if (!studioCallbacksList.isEmpty()) {
                for (int i = 0; i < studioCallbacksList.size(); i++) {
                    studioCallbacksList.get(i).onLyricsList(assetList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronous bridge methods run on the JS thread and block it until they return, so listener
     * work here holds up JavaScript. Asset listeners are notified first, then the mix callback,
     * and both receive the same list instance.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setProjectAssets(ReadableArray assets, String error) {
        Log.e(TAGG, "setProjectAssets");
        try {
            List<Asset> assetList = new ArrayList<>();
            for (int i = 0; i < assets.size(); i++) {
                if (!assets.isNull(i)) {
                    ReadableMap readableMap = assets.getMap(i);
                    String json = gsonWithoutExpose.toJson(readableMap.toHashMap());
                    Asset asset = gson.fromJson(json, Asset.class);
                    assetList.add(asset);
                } else {
                    Log.e(TAGG, "Wrong parameters");
                }
            }
            Log.d("TAG", assetList.toString());
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    assetsCallbacksList.get(i).updateProjectAssets(assetList);
                }
            }
            if(mixAssetsCallback != null){
                mixAssetsCallback.updateProjectAssets(assetList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new project goes to every asset listener, then to the create menu callback if one is
     * set.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setNewProject(ReadableMap projectDataModel) {
        Log.e(TAGG, "setNewProject");
        try {
            String json = gsonWithoutExpose.toJson(projectDataModel.toHashMap());
            NewProject model = gson.fromJson(json, NewProject.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    assetsCallbacksList.get(i).setNewProject(model);
                }
            }
            if (createMenuCallback != null) {
                createMenuCallback.setNewProject(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id is the replacement id for a project first stored under a temporary one; listeners receive
     * it as a string. A null id throws inside the try and is only printed.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void updateProjectWithFakeId(Integer id, ReadableMap projectDataModel) {
        Log.e(TAGG, "updateProjectWithFakeId - id " + id);
        try {
            String json = gsonWithoutExpose.toJson(projectDataModel.toHashMap());
            NewProject model = gson.fromJson(json, NewProject.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    assetsCallbacksList.get(i).updateProjectWithFakeId(id.toString(), model);
                }
            }
            if (createMenuCallback != null) {
                createMenuCallback.updateProjectWithFakeId(id.toString(), model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id.toString() runs outside any try block, so a null id throws back across the bridge.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void deleteProject(Integer id, String error) {
        Log.e(TAGG, "deleteProject - id " + id + " error " + error);
        if (!assetsCallbacksList.isEmpty()) {
            for (int i = 0; i < assetsCallbacksList.size(); i++) {
                assetsCallbacksList.get(i).deleteProject(id.toString());
            }
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void updateProject(ReadableMap projectDataModel) {
        Log.e(TAGG, "updateProject");
        try {
            String json = gsonWithoutExpose.toJson(projectDataModel.toHashMap());
            NewProject model = gson.fromJson(json, NewProject.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    assetsCallbacksList.get(i).updateProject(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The restored project is delivered through setNewProject, so asset listeners replace their
     * project as with a new one. The create menu callback is not told.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void rollbackProjectChanges(ReadableMap param, String error) {
        Log.e(TAGG, "rollbackProjectChanges - error " + error);
        try {
            String json = gsonWithoutExpose.toJson(param.toHashMap());
            NewProject model = gson.fromJson(json, NewProject.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    assetsCallbacksList.get(i).setNewProject(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asset listeners get the new asset through updateAssets, and the create menu callback through
     * setNewAsset.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setNewProjectAsset(ReadableMap assetDataModel) {
        Log.e(TAGG, "setNewProjectAsset");
        try {
            String json = gsonWithoutExpose.toJson(assetDataModel.toHashMap());
            Asset model = gson.fromJson(json, Asset.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    assetsCallbacksList.get(i).updateAssets(model);
                }
            }
            if (createMenuCallback != null) {
                createMenuCallback.setNewAsset(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The converted asset and the id string go to asset listeners, then to the mix callback, then
     * to the create menu callback, each only when present.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void updateProjectAssetWithFakeId(Integer id, ReadableMap assetDataModel) {
        Log.e(TAGG, "updateProjectAssetWithFakeId - id " + id);
        try {
            String json = gsonWithoutExpose.toJson(assetDataModel.toHashMap());
            Asset model = gson.fromJson(json, Asset.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    assetsCallbacksList.get(i).updateAssetWithFakeId(id.toString(), model);
                }
            }
            if(mixAssetsCallback != null){
                mixAssetsCallback.updateProjectAssetsWithFakeId(id.toString(),model);
            }
            if (createMenuCallback != null) {
                createMenuCallback.updateAssetWithFakeId(id.toString(), model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The error text goes to asset listeners only; the mix callback gets just the id.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void deleteProjectAsset(Integer id, String error) {
        Log.e(TAGG, "deleteProjectAsset - id " + id);
        if (!assetsCallbacksList.isEmpty()) {
            for (int i = 0; i < assetsCallbacksList.size(); i++) {
                assetsCallbacksList.get(i).deleteProjectAsset(id.toString(), error);
            }
        }
        if(mixAssetsCallback != null){
            mixAssetsCallback.deleteAsset(id.toString());
        }
    }

    /**
     * The map describes a file, so it is read as Asset.AFile, not as a whole Asset. Asset, beat
     * and mix receivers all get the same instance.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void updateAssetWithFile(Integer id, ReadableMap fileDataModel) {
        Log.e(TAGG, "updateAssetWithFile - id " + id);
        try {
            String json = gsonWithoutExpose.toJson(fileDataModel.toHashMap());
            Asset.AFile model = gson.fromJson(json, Asset.AFile.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    assetsCallbacksList.get(i).updateAssetWithFile(id.toString(), model);
                }
            }
            if (!beatAssetCallbacks.isEmpty()) {
                for (int i = 0; i < beatAssetCallbacks.size(); i++) {
                    beatAssetCallbacks.get(i).updateAssetWithFile(id.toString(), model);

                }
            }
            if(mixAssetsCallback != null){
                mixAssetsCallback.updateProjectWithFile(id.toString(),model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion project function

    // region lyrics function

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setNewLyrics(ReadableMap assetDataModel) {
        Log.e(TAGG, "setNewLyricsAsset");
        try {
            String json = gsonWithoutExpose.toJson(assetDataModel.toHashMap());
            Asset model = gson.fromJson(json, Asset.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    model.setType("PROJECT_LYRICS");
                    assetsCallbacksList.get(i).updateAssets(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As in setNewLyrics, the type is set to "PROJECT_LYRICS" on the shared instance before each
     * listener is called.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void updateLyricsWithFakeId(Integer id, ReadableMap assetDataModel) {
        Log.e(TAGG, "updateLyricsWithFakeId");
        try {
            String json = gsonWithoutExpose.toJson(assetDataModel.toHashMap());
            Asset model = gson.fromJson(json, Asset.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    model.setType("PROJECT_LYRICS");
                    assetsCallbacksList.get(i).updateLyricsWithFakeId(id.toString(), model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; no callback is notified.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void deleteLyrics(Integer id, String error) {
        Log.e(TAGG, "deleteLyrics - id " + id + " error " + error);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void updateLyrics(ReadableMap assetDataModel) {
        Log.e(TAGG, "updateLyrics");
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void rollbackLyricsChanges(ReadableMap param, String error) {
        Log.e(TAGG, "rollbackLyricsChanges - error " + error);
    }

    // endregion lyrics function

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void setNewAsset(ReadableMap assetDataModel) {
        Log.e(TAGG, "setNewAsset");
        try {
            String json = gsonWithoutExpose.toJson(assetDataModel.toHashMap());
            Asset model = gson.fromJson(json, Asset.class);
            if (!beatAssetCallbacks.isEmpty()) {
                for (int i = 0; i < beatAssetCallbacks.size(); i++) {
                    beatAssetCallbacks.get(i).onNewBeatAdded(model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the temporary-to-real id change for beat assets to every beat listener.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void updateAssetWithFakeId(Integer id, ReadableMap assetDataModel) {
        Log.e(TAGG, "updateAssetWithFakeId");
        try {
            String json = gsonWithoutExpose.toJson(assetDataModel.toHashMap());
            Asset model = gson.fromJson(json, Asset.class);
            if (!beatAssetCallbacks.isEmpty()) {
                for (int i = 0; i < beatAssetCallbacks.size(); i++) {
                    beatAssetCallbacks.get(i).updateAssetWithFakeId(id.toString(), model);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the id and error; no callback is notified.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void deleteAsset(int id, String error) {
        Log.e(TAGG, "deleteAsset - id " + id + " error " + error);
    }

    /**
     * Asset listeners receive the model through updateAssetName, while the mix callback gets the
     * full asset through updateAsset.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public void updateAsset(ReadableMap assetDataModel) {
        Log.e(TAGG, "updateAsset");
        try {
            String json = gsonWithoutExpose.toJson(assetDataModel.toHashMap());
            Asset model = gson.fromJson(json, Asset.class);
            if (!assetsCallbacksList.isEmpty()) {
                for (int i = 0; i < assetsCallbacksList.size(); i++) {
                    assetsCallbacksList.get(i).updateAssetName(model);
                }
            }
            if(mixAssetsCallback != null){
                mixAssetsCallback.updateAsset(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void rollbackAssetChanges(ReadableMap param, String error) {
        Log.e(TAGG, "rollbackAssetChanges - error " + error);
    }

    /**
     * PatchUserModel fills itself from the map through bind. Any failure there or in a listener is
     * caught and only printed.
     */
    @ReactMethod
    public void fetchProfile(ReadableMap param) {
        try {
            PatchUserModel patchUserModel = new PatchUserModel();
            patchUserModel.bind(param);
            if (!profileCallback.isEmpty()) {
                for (int i = 0; i < profileCallback.size(); i++) {
                    profileCallback.get(i).onProfile(patchUserModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "success" flag of true sends a SuccessModel built from the map to every profile listener.
     * Otherwise the map is read as an ErrorModel and the first GraphQL error message becomes the
     * failure text.
     */
    @ReactMethod
    public void isProfileUpdated(ReadableMap param) {
        try {
            if (param.getBoolean("success")) {
                SuccessModel model = new SuccessModel();
                model.bind(param);
                if (!profileCallback.isEmpty()) {
                    for (int i = 0; i < profileCallback.size(); i++) {
                        profileCallback.get(i).onSuccess(model);
                    }
                }
            } else {
                String json = gsonWithoutExpose.toJson(param.toHashMap());
                ErrorModel errorModel = gson.fromJson(json, ErrorModel.class);

                SuccessModel failure = new SuccessModel();
                failure.status = false;
                // A message containing "already exists" is replaced with a readable sentence about
                // the email. For example, "email already exists" becomes "There is an account
                // already associated with this email address"; any other message is passed on as
                // it is.
                if (errorModel.getError().getGraphQLErrors().get(0).getMessage().contains("already exists")) {
                    failure.error = "There is an account already associated with this email address";
                } else {
                    failure.error = errorModel.getError().getGraphQLErrors().get(0).getMessage();

                }
                if (!profileCallback.isEmpty()) {
                    for (int i = 0; i < profileCallback.size(); i++) {
                        profileCallback.get(i).onSuccess(failure);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SuccessModel failure = new SuccessModel();
            failure.status = false;
            failure.error = "Fail to Update";
            if (!profileCallback.isEmpty()) {
                for (int i = 0; i < profileCallback.size(); i++) {
                    profileCallback.get(i).onSuccess(failure);
                }
            }
        }
    }

    @ReactMethod
    public void setResources(ReadableArray param) {
        Log.e(TAGG, "method call  setResources  param   " + param);
    }

    @ReactMethod
    public void setResourcesError(String error) {
        Log.e(TAGG, "method call  setResourcesError  param   " + error);
    }

    /**
     * Each non-null map is bound into a SubscriptionModel, and null entries are skipped. The list,
     * possibly empty, goes to the subscription callback when one is set.
     */
    @ReactMethod
    public void setAccountSubscriptions(ReadableArray param) {
        try {
            ArrayList<SubscriptionModel> accountSubscriptionList = new ArrayList<>();
            for (int i = 0; i < param.size(); i++) {
                if (!param.isNull(i)) {
                    ReadableMap readableMap = param.getMap(i);
                    SubscriptionModel model = new SubscriptionModel();
                    model.bind(readableMap);
                    accountSubscriptionList.add(model);
                } else {
                    Log.e(TAGG, "Wrong parameters");
                }
            }
            if (userSubscriptionCallback != null) {
                userSubscriptionCallback.userSubscription(accountSubscriptionList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setAccountSubscriptionsError(String error) {
        Log.e(TAGG, "method call  setAccountSubscriptionsError  param   " + error);
    }

    /**
     * The path is handed to the activity's handler, which settles the promise. Without a handler
     * the promise is rejected.
     */
    @ReactMethod
    public void importFromOutside(String path, Promise promise) {
        Log.e(TAGG, "" + path);

        DriveCallbacks handler = getDriveCallbacksHandler();
        if (handler != null) {
            handler.openOtherApp(path, promise);
        } else {
            promise.reject(new RuntimeException("Not implemented"));
        }
    }

    /**
     * Maps are keyed by the id as a string. A missing "id" gives "0", a missing "mediaUrl" gives a
     * null value, and a repeated id keeps the last value. Non-map or null entries are logged and
     * skipped.
     */
    @ReactMethod
    public void setMediaURLs(ReadableArray param) {
        Map<String, String> mediaUrls = new HashMap<>();
        for (int i = 0; i < param.size(); i++) {
            if (!param.isNull(i) && param.getType(i) == ReadableType.Map) {
                ReadableMap readableMap = param.getMap(i);
                int id = 0;
                String mediaUrl = null;
                if (readableMap.hasKey("id")) {
                    id = readableMap.getInt("id");
                }
                if (readableMap.hasKey("mediaUrl")) {
                    mediaUrl = readableMap.getString("mediaUrl");
                }
                Log.e(TAGG, "method call setMediaURLs  id   " + id + "      " + mediaUrl);
                mediaUrls.put(String.valueOf(id), mediaUrl);
            } else {
                Log.e(TAGG, "Wrong parameters");
            }
        }
        // Only one entry reaches the callback: the first that the HashMap iterator yields, which
        // need not be the first in the array. For example, [{id: 5, mediaUrl: "u"}] calls
        // setMediaURL("5", "u"). With an empty map, or no callback, nothing is sent.
        if (mediaUrlCallback != null && !mediaUrls.isEmpty()) {
            Map.Entry<String, String> entry = mediaUrls.entrySet().iterator().next();
            String id = entry.getKey();
            String mediaUrl = entry.getValue();
            mediaUrlCallback.setMediaURL(id, mediaUrl);
        }
    }

    @ReactMethod
    public void setMediaURLsError(ReadableArray param, String error) {
        for (int i = 0; i < param.size(); i++) {
            // Errors are forwarded only while a network connection is up. Offline, every element
            // is logged as "Wrong parameters" and no error is sent. Online, non-map entries are
            // skipped without a log.
            if (!param.isNull(i) && isNetworkAvailable()) {
                if (param.getType(i) == ReadableType.Map) {
                    ReadableMap readableMap = param.getMap(i);
                    int id = 0;
                    if (readableMap.hasKey("id")) {
                        id = readableMap.getInt("id");
                    }
                    Log.e(TAGG, "method call setMediaURLsError  id   " + id + "      " + error);
                    if (mediaUrlCallback != null) {
                        mediaUrlCallback.setMediaURLError(String.valueOf(id), error);
                    }
                }
            } else {
                Log.e(TAGG, "Wrong parameters");
            }
        }
    }

    /**
     * With no active network, getActiveNetworkInfo returns null, which reads as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The token is passed to every studio listener. The log line leaves the token itself out.
     */
    @ReactMethod
    public void setAccessToken(String accessToken) {
        Log.e(TAGG, "method call  setAccessToken");
        try {
            if (!studioCallbacksList.isEmpty()) {
                for (int i = 0; i < studioCallbacksList.size(); i++) {
                    studioCallbacksList.get(i).onReceiveAccessToken(accessToken);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setSelectedCatalogId(Integer catalogId) {
        Log.e(TAGG, "method call  setSelectedCatalogId  " + catalogId);
        try {
            if (!studioCallbacksList.isEmpty()) {
                for (int i = 0; i < studioCallbacksList.size(); i++) {
                    // JS sends -1 when no catalog is selected, and listeners receive null in that
                    // case. For example, 7 stays 7, while -1 becomes null.
                    studioCallbacksList.get(i).onReceiveSelectedCatalogId(catalogId == -1 ? null : catalogId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the current activity is missing or does not implement Drive. The handler
     * from a Drive activity may itself be null, so callers check the result.
     */
    private DriveCallbacks getDriveCallbacksHandler() {
        Drive driveCallbacks = getCallbackActivity();
        if (driveCallbacks != null) {
            return driveCallbacks.getDriveCallbacksHandler();
        }

        return null;
    }

    private Drive getCallbackActivity() {
        Activity activity = getCurrentActivity();
        // getCurrentActivity may return null, for example while no activity is in the foreground.
        // instanceof is false for null, so that case also ends in the null return below.
        if (activity instanceof Drive) {
            Log.e("React-Native", "Activity implemented Drive");
            return (Drive) activity;
        }

        Log.e("React-Native", "Activity should implement Drive");
        return null;
    }
}
