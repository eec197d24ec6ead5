package com.qualera.tully.redesign.controller.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.qualera.tully.App;
import com.qualera.tully.FolderDocumentsProvider;
import com.qualera.tully.ImportDataActivity;
import com.qualera.tully.ImportTextDataActivity;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.TestPromise;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.Utils.StorageUtils;
import com.qualera.tully.Utils.TullyJsonUtils;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.approach.network.ApolloManager;
import com.qualera.tully.redesign.manager.TullyPreferenceManager;
import com.qualera.tully.redesign.ui.view.richTextView.RichEditText;
import com.qualera.tully.redesign.ui.view.richTextView.RichWebView;
import com.qualera.tully.redesign.dialogs.bottom_sheet.ImportDataBottomSheet;
import com.reactlibrary.DriveModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import jsapp.JsAppStandIn;

/**
 * The beat library, the choice of the project's audio and the imports, from the studios MainActivity opens for a
 * project (opened as the JS app opens it) whose beat and take are on the device, with one beat in the library.
 */
@RunWith(RobolectricTestRunner.class)
public class BeatsAndImportTest {
    private static final String SONG = "{'id': 1, 'title': 'Song', 'catalogId': 7, 'assets': ["
            + "{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT', 'title': 'Beat.wav', 'file': {'fileName': 'beat.wav', 'size': 20044}},"
            + "{'id': 21, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 1', 'file': {'fileName': 'take.wav', 'size': 5044}}]}";
    private static final String SEED = "{'projects': [" + SONG + "], 'assets': " + SONG.substring(SONG.indexOf('['), SONG.length() - 1)
            + ", 'beats': [{'id': 30, 'type': 'IMPORT_BEAT', 'title': 'Night', 'file': {'fileName': 'night.wav', 'size': 10044}}],"
            + " 'accessToken': 'token', 'catalogId': 7}";

    private ApiServer server;
    private ActivityController<MainActivity> activityController;
    private MainActivity activity;
    private JsAppStandIn jsApp;
    private File assets;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void open() throws Exception {
        server = ApiServer.start("token");
        ApolloManager.setServerUrl(server.graphqlUrl());
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
        jsApp.seed(SEED);
        assets = Utils.getDirectory(activity, Constants.ASSET_FOLDER);
        wav("20.wav", 20);
        wav("21.wav", 5);
        wav("30.wav", 10);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TestPromise promise = new TestPromise();
        App.getInstance().getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class)
                .openProject(TullyJsonUtils.convertJsonToMap(new JSONObject(SONG)), promise);
        idle();
        assertTrue(promise.error, promise.resolved);
        RichWebView web = editor().getmEditor();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
    }

    @After
    public void close() {
        StorageUtils.INSTANCE.updateUserData(0, 0);
        activityController.pause().stop().destroy();
        server.stop();
    }

    private void wav(String name, int seconds) throws Exception {
        File file = new File(assets, name);
        StudioPlayerTest.writeWav(file, seconds);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RichEditText editor() {
        return activity.findViewById(R.id.fsm_rich_edit_text);
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DialogFragment sheet(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The rows of a sheet's list, laid out. */
    private RecyclerView list(DialogFragment sheet, int id) {
        RecyclerView list = sheet.requireView().findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private void seek(View root, int id, int progress) {
        SeekBar bar = root.findViewById(id);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        idle();
    }

    private DialogFragment beatLibrary(int button) {
        click(button);
        DialogFragment library = sheet("LoadingBeatBottomSheet");
        assertNotNull(library);
        return library;
    }

    private String lastCall(String method) {
        String found = null;
        for (String call : jsApp.getReceivedCalls()) {
            if (call.startsWith(method + " ")) {
                found = call;
            }
        }
        return found;
    }

    @Test
    public void beatLibraryPreviewsAndLoadsTheChosenBeatAsProjectBeat() {
        DialogFragment library = beatLibrary(R.id.btn_beat_PD);
        assertTrue(lastCall("getBeats") != null);
        RecyclerView beats = list(library, R.id.vhs_list_sections);
        assertEquals(1, beats.getChildCount());
        assertEquals("Night", ((TextView) beats.getChildAt(0).findViewById(R.id.ib_name)).getText().toString());

        View controller = library.requireView().findViewById(R.id.fhr_master_media_controller);
        beats.getChildAt(0).findViewById(R.id.ib_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        assertEquals("00:02", ((TextView) controller.findViewById(R.id.textTrackTimeCurrent)).getText().toString());

        controller.findViewById(R.id.iconSmallPlayPause).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, preview.getState());
        seek(controller, R.id.progressSmallAudio, 6);
        assertEquals(6000, preview.getCurrentPositionRaw());
        seek(controller, R.id.seek_volume, 50);
        assertEquals(1 - Math.log(50) / Math.log(100), preview.getLeftVolume(), 0.001);

        beats.getChildAt(0).findViewById(R.id.ib_upload).performClick();
        idle();
        assertNull(sheet("LoadingBeatBottomSheet"));
        String sent = lastCall("createProjectAsset");
        assertTrue(sent, sent.contains("type=PROJECT_BEAT") && sent.contains("parentId=1"));
        assertEquals("Night.wav", text(R.id.track_name_PD));
        File copy = new File(sent.replaceAll(".*path=([^,}]*).*", "$1"));
        assertEquals(assets, copy.getParentFile());
        assertEquals(new File(assets, "30.wav").length(), copy.length());
    }
}
