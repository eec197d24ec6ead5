/*
 * Forwards app events to the React Native side through DriveModule, using whichever React context
 * App currently holds. Each method first checks that context for null. When there is none, it
 * returns without sending, so events raised before the React layer is up are dropped rather than
 * queued.
 */
package com.qualera.tully.Utils;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.reactlibrary.DriveModule;
import com.qualera.tully.App;
import com.qualera.tully.FirebaseDataModels.Recording;
import com.qualera.tully.redesign.firebase.models.Mix;
import com.qualera.tully.redesign.model.asset.AssetType;

import javax.annotation.Nullable;

public class ReactEventHelper {

    public static void sendEventStorageUpgrade() {
        if (App.getInstance().getCurrentReactContext() != null) {
            DriveModule.sendEventStorageUpgrade(App.getInstance().getCurrentReactContext());
        }
    }

    public static void sendEventAnalytics(String event, WritableNativeMap data) {
        if (App.getInstance().getCurrentReactContext() != null) {
            DriveModule.sendEventAnalytics(App.getInstance().getCurrentReactContext(), event, data);
        }
    }

    public static void sendEventAudioImport(String audioUrl, String assetId) {
        if (App.getInstance().getCurrentReactContext() != null) {
            DriveModule.sendEventImportAudio(App.getInstance().getCurrentReactContext(), audioUrl, assetId);
        }
    }

    /**
     * Mix ids are strings but are sent as ints: "42" sends 42, and Integer.parseInt throws
     * NumberFormatException for an id that is not a decimal integer or that exceeds int range. The
     * asset type sent is the enum constant's name, PROJECT_MIX.
     */
    public static void sendEventShowAdvancedMenuForAsset(Mix mix) {
        ReactContext reactContext = App.getInstance().getCurrentReactContext();
        if (reactContext != null) {
            DriveModule.sendEventShowAssetAdvancedMenu(reactContext, Integer.parseInt(mix.getId()),
                    mix.getName(), AssetType.PROJECT_MIX.name());
        }
    }

    /**
     * Uses the same conversion as the Mix overload: a recording id such as "7" is sent as 7, a
     * non-numeric one throws, and the type sent is PROJECT_RECORDING.
     */
    public static void sendEventShowAdvancedMenuForAsset(Recording recording) {
        ReactContext reactContext = App.getInstance().getCurrentReactContext();
        if (reactContext != null) {
            DriveModule.sendEventShowAssetAdvancedMenu(reactContext, Integer.parseInt(recording.getId()),
                    recording.getName(), AssetType.PROJECT_RECORDING.name());
        }
    }

    /**
     * A null aiBotContext is accepted and passed through to DriveModule unchanged.
     */
    public static void sendEventShowLyricsBotMenu(@Nullable final String aiBotContext) {
        ReactContext reactContext = App.getInstance().getCurrentReactContext();
        if (reactContext != null) {
            DriveModule.sendEventShowLyricsBotMenu(reactContext, aiBotContext);
        }
    }
}
