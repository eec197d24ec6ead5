/*
 * Drives MainActivity's studio screens through their views to check the beat library, the choice
 * of project audio and file imports. Before each test, open starts a GraphQL server, builds the
 * activity and seeds the JS-side object with one project, its beat and take, and one library beat.
 * It also writes WAVs for those assets, opens the project through DriveModule.openProject and
 * finishes the editor's page load. Tests click views and idle the main looper after each step.
 * They then check the screen, the ShadowMediaPlayer instances caught by the create listener, and
 * the calls JS received, read through lastCall; close undoes the shared state.
 */
package com.qualera.tully.redesign.controller.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.qualera.tully.App;
import com.qualera.tully.ImportDataActivity;
import com.qualera.tully.ImportTextDataActivity;
import com.qualera.tully.MainActivity;
import com.qualera.tully.PickedFilesProvider;
import com.qualera.tully.R;
import com.qualera.tully.TestPromise;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.Utils.StorageUtils;
import com.qualera.tully.Utils.TullyJsonUtils;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.approach.network.ApolloManager;
import com.qualera.tully.redesign.dialogs.ConfirmationDialog;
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
import org.robolectric.shadows.ShadowDialog;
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
    /**
     * The project as the JS app hands it to openProject: a beat (asset 20) and a recording (asset
     * 21) on project 1, written with single quotes, which org.json accepts.
     */
    private static final String SONG = "{'id': 1, 'title': 'Song', 'catalogId': 7, 'assets': ["
            + "{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT', 'title': 'Beat.wav', 'file': {'fileName': 'beat.wav', 'size': 20044}},"
            + "{'id': 21, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 1', 'file': {'fileName': 'take.wav', 'size': 5044}}]}";
    /**
     * The substring runs from SONG's first '[' to just before its final '}', which is exactly
     * SONG's asset array. The same two assets therefore appear both inside the project and in the
     * top-level list. The seed then adds one library beat (id 30) and the token the server is
     * started with.
     */
    private static final String SEED = "{'projects': [" + SONG + "], 'assets': " + SONG.substring(SONG.indexOf('['), SONG.length() - 1)
            + ", 'beats': [{'id': 30, 'type': 'IMPORT_BEAT', 'title': 'Night', 'file': {'fileName': 'night.wav', 'size': 10044}}],"
            + " 'accessToken': 'token', 'catalogId': 7}";

    private ApiServer server;
    private ActivityController<MainActivity> activityController;
    private MainActivity activity;
    private JsAppStandIn jsApp;
    private File assets;
    /**
     * Every MediaPlayer created during a test, in creation order, so the last entry is the most
     * recent preview.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void open() throws Exception {
        // The server URL is set before the activity is built, so the app's GraphQL client points
        // at the local server from the start.
        server = ApiServer.start("token");
        ApolloManager.setServerUrl(server.graphqlUrl());
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        // Installed on the React context after setup and seeded before openProject, so every call
        // the native side sends to JS from here on is recorded.
        jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
        jsApp.seed(SEED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Files are named by asset id (20, 21, 30). By the 3044-byte check for a 3-second file, an
        // n-second WAV is 44 + 1000·n bytes, which matches the seed's sizes of 20044, 5044 and
        // 10044.
        assets = Utils.getDirectory(activity, Constants.ASSET_FOLDER);
        wav("20.wav", 20);
        wav("21.wav", 5);
        wav("30.wav", 10);
        // Registered before openProject so the players the studio creates while opening are caught
        // as well.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        TestPromise promise = new TestPromise();
        // Opens the project with the same JSON the seed holds; if the promise is rejected, its
        // message becomes the assertion text below.
        App.getInstance().getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class)
                .openProject(TullyJsonUtils.convertJsonToMap(new JSONObject(SONG)), promise);
        idle();
        assertTrue(promise.error, promise.resolved);
        // Calls the editor WebView's client as a finished page load would, so the editor is ready
        // before tests read or set its HTML.
        RichWebView web = editor().getmEditor();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
    }

    @After
    public void close() {
        // StorageUtils is a singleton that outlives the activity, so its user data is reset after
        // every test; the storage test sets full storage through fetchProfile.
        StorageUtils.INSTANCE.updateUserData(0, 0);
        // Takes the activity through the rest of its lifecycle before the server it talks to is
        // stopped.
        activityController.pause().stop().destroy();
        server.stop();
    }

    /**
     * Writes an n-second WAV into the asset folder and registers its duration with
     * ShadowMediaPlayer in milliseconds, with no preparation delay; for example, 20 seconds gives
     * 20000. The studio's players then report lengths such as the 0:20 end time.
     */
    private void wav(String name, int seconds) throws Exception {
        File file = new File(assets, name);
        StudioPlayerTest.writeWav(file, seconds);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /**
     * Runs every task due on the main looper; in Robolectric's paused looper mode, posted work
     * does not run until the looper is idled.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RichEditText editor() {
        return activity.findViewById(R.id.fsm_rich_edit_text);
    }

    /**
     * Fails at once if the view is not in the activity, then idles so the work the click posted
     * has run before the caller checks anything.
     */
    private void click(int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when no fragment has that tag, which the tests use to check that a sheet was
     * dismissed.
     */
    private DialogFragment sheet(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The rows of a sheet's list, laid out. */
    private RecyclerView list(DialogFragment sheet, int id) {
        RecyclerView list = sheet.requireView().findViewById(id);
        // Measured and laid out at a fixed 1000×3000 so the RecyclerView binds its rows and
        // getChildAt can reach them; only rows that fit that height are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private void seek(View root, int id, int progress) {
        SeekBar bar = root.findViewById(id);
        // Calls the bar's listener directly with fromUser set to true, as a drag would, so the
        // handler runs as it does for a user seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        idle();
    }

    /**
     * Takes the main studio's or the tracks studio's beat button and fails unless the sheet tagged
     * LoadingBeatBottomSheet is then shown.
     */
    private DialogFragment beatLibrary(int button) {
        click(button);
        DialogFragment library = sheet("LoadingBeatBottomSheet");
        assertNotNull(library);
        return library;
    }

    /**
     * Keeps the last recorded call that starts with the method name and a space, so a longer
     * method name with the same prefix does not match; returns null if there is none.
     */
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
    public void beatLibraryPreviewsAndLoadsTheChosenBeatAsProjectBeat() throws Exception {
        DialogFragment library = beatLibrary(R.id.btn_beat_PD);
        // Opening the library asks JS for the beats.
        assertTrue(lastCall("getBeats") != null);
        RecyclerView beats = list(library, R.id.vhs_list_sections);
        // One row: the seeded library beat, Night.
        assertEquals(1, beats.getChildCount());
        assertEquals("Night", ((TextView) beats.getChildAt(0).findViewById(R.id.ib_name)).getText().toString());
        // The JS side swaps the temporary id of a beat upload this list doesn't hold: the list stays.
        App.getInstance().getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class).updateAssetWithFakeId(-7,
                TullyJsonUtils.convertJsonToMap(new JSONObject("{'id': 41, 'type': 'IMPORT_BEAT', 'title': 'Other'}")));
        idle();
        // Laid out again so the check reads the rows as bound after the update.
        beats = list(library, R.id.vhs_list_sections);
        assertEquals("Night", ((TextView) beats.getChildAt(0).findViewById(R.id.ib_name)).getText().toString());

        View controller = library.requireView().findViewById(R.id.fhr_master_media_controller);
        beats.getChildAt(0).findViewById(R.id.ib_play).performClick();
        // Advancing the clock 2.5 s after the click leaves the started preview just past 2
        // seconds, so the controller shows 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        assertEquals("00:02", ((TextView) controller.findViewById(R.id.textTrackTimeCurrent)).getText().toString());

        // A call takes the audio focus and stops the preview; playing the beat again starts it anew (the player
        // refuses a start in a wrong state, as a device's does).
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        preview.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Calls the listener of the latest focus request directly with a transient loss.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        beats.getChildAt(0).findViewById(R.id.ib_play).performClick();
        idle();
        // The same shadow as before is started again; the test does not take a new player for the
        // second play.
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());

        // Abandoning focus with a null listener resets the shadow's last abandoned listener to
        // null. The assertSame below can then pass only if the pause gives up focus with the
        // library sheet as listener.
        audio.abandonAudioFocus(null);
        controller.findViewById(R.id.iconSmallPlayPause).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, preview.getState());
        assertSame("the pause gives the focus back", library, shadowOf(audio).getLastAbandonedAudioFocusListener());
        seek(controller, R.id.progressSmallAudio, 6);
        // Progress 6 lands at 6000 ms, so this bar's progress is read as seconds.
        assertEquals(6000, preview.getCurrentPositionRaw());
        seek(controller, R.id.seek_volume, 50);
        // Progress 50 gives a left volume of about 0.151, which is 1 − ln 50 / ln 100 = 1 −
        // 3.912/4.605; progress 100 gives full volume, 1.
        assertEquals(1 - Math.log(50) / Math.log(100), preview.getLeftVolume(), 0.001);
        seek(controller, R.id.seek_volume, 100);
        assertEquals(1, preview.getLeftVolume(), 0.001);

        // Loading the beat closes the library, sends JS a new PROJECT_BEAT asset under project 1,
        // and shows the beat's title with .wav on the player.
        beats.getChildAt(0).findViewById(R.id.ib_upload).performClick();
        idle();
        assertNull(sheet("LoadingBeatBottomSheet"));
        String sent = lastCall("createProjectAsset");
        assertTrue(sent, sent.contains("type=PROJECT_BEAT") && sent.contains("parentId=1"));
        assertEquals("Night.wav", text(R.id.track_name_PD));
        // The path is cut from the recorded call's text, from after "path=" up to the next comma
        // or closing brace. Its location and length show that 30.wav was copied into the asset
        // folder.
        File copy = new File(sent.replaceAll(".*path=([^,}]*).*", "$1"));
        assertEquals(assets, copy.getParentFile());
        assertEquals(new File(assets, "30.wav").length(), copy.length());
    }

    private DialogFragment selectAudio() {
        // Clicking the player's track name opens the audio chooser, whose tag is its full class
        // name.
        click(R.id.track_name_PD);
        DialogFragment select = sheet("com.qualera.tully.redesign.dialogs.bottom_sheet.SelectAudioBottomSheet");
        assertNotNull(select);
        return select;
    }

    @Test
    public void aPreviewedBeatGoneFromTheLibraryListLeavesItsRowToTheNextBeat() throws Exception {
        DialogFragment library = beatLibrary(R.id.btn_beat_PD);
        // Starts previewing Night, the only library beat, from the first row.
        list(library, R.id.vhs_list_sections).getChildAt(0).findViewById(R.id.ib_play).performClick();
        idle();
        // A WAV and its media info for asset 31 exist before the list that names it arrives.
        wav("31.wav", 10);
        WritableNativeArray beats = new WritableNativeArray();
        beats.pushMap(TullyJsonUtils.convertJsonToMap(new JSONObject(
                "{'id': 31, 'type': 'IMPORT_BEAT', 'title': 'Day', 'file': {'fileName': 'day.wav', 'size': 10044}}")));
        // The new list holds only Day, so the first row, where Night was previewing, now shows
        // Day.
        App.getInstance().getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class).fetchBeats(beats, null);
        idle();
        View row = list(library, R.id.vhs_list_sections).getChildAt(0);
        assertEquals("Day", ((TextView) row.findViewById(R.id.ib_name)).getText().toString());

        View controller = library.requireView().findViewById(R.id.fhr_master_media_controller);
        // A pause then a resume keeps Night playing, and the row's icon must still be the plain
        // beat shape.
        controller.findViewById(R.id.iconSmallPlayPause).performClick();
        controller.findViewById(R.id.iconSmallPlayPause).performClick();
        idle();
        assertEquals("Night plays on, Day's row stays a beat", R.drawable.shape_beat,
                shadowOf(((ImageView) row.findViewById(R.id.ib_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void chosenRecordingPlaysAndDeletingFallsBackToTheBeatThenToNoBeat() {
        // The player starts on the project beat.
        assertEquals("Beat.wav", text(R.id.track_name_PD));
        RecyclerView audios = list(selectAudio(), R.id.bssa_recording_list);
        // Row 1 of the recording list is the take; clicking it makes it the player's audio.
        assertEquals("Take 1", ((TextView) audios.getChildAt(1).findViewById(R.id.iam_name)).getText().toString());
        audios.getChildAt(1).performClick();
        idle();
        assertEquals("Take 1", text(R.id.track_name_PD));

        // Delete removes the audio now chosen. First the take goes (asset 21, recorded as 21.0)
        // and the player falls back to the beat. Deleting again removes the beat (asset 20), after
        // which the wBeat view shows and the player is gone.
        selectAudio().requireView().findViewById(R.id.bssa_delete).performClick();
        idle();
        assertEquals("deleteAsset [21.0]", lastCall("deleteAsset"));
        assertEquals("Beat.wav", text(R.id.track_name_PD));

        selectAudio().requireView().findViewById(R.id.bssa_delete).performClick();
        idle();
        assertEquals("deleteAsset [20.0]", lastCall("deleteAsset"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wBeat).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.player_PD).getVisibility());
    }

    /** The tracks studio, opened from the main studio's player; its list diffs in the background. */
    private RecyclerView openTracksStudio() throws InterruptedException {
        click(R.id.studio_button_PD);
        return settledTracks();
    }

    /**
     * Four rounds of idling with 30 ms sleeps let work posted from other threads reach the main
     * looper before the list is laid out.
     */
    private RecyclerView settledTracks() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            idle();
            Thread.sleep(30);
        }
        RecyclerView tracks = activity.findViewById(R.id.fst_recycler);
        tracks.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        tracks.layout(0, 0, 1000, 3000);
        return tracks;
    }

    /**
     * Name text of a laid-out row; row 0 holds the beat track.
     */
    private String track(RecyclerView tracks, int row) {
        return ((TextView) tracks.getChildAt(row).findViewById(R.id.it_name)).getText().toString();
    }

    /**
     * Loads the library's first row, Night, as the beat from whichever studio's button is given.
     */
    private void chooseLibraryBeat(int button) {
        list(beatLibrary(button), R.id.vhs_list_sections).getChildAt(0).findViewById(R.id.ib_upload).performClick();
        idle();
    }

    @Test
    public void changeBeatInTheTracksStudioReplacesTheFirstTrackAndThePlayersBeat() throws InterruptedException {
        RecyclerView tracks = openTracksStudio();
        assertEquals("Beat.wav", track(tracks, 0));
        // 0:20 is the 20-second beat's registered length.
        assertEquals("0:20", text(R.id.fst_mixed_track_end_time));

        chooseLibraryBeat(R.id.fst_beat_btn);
        tracks = settledTracks();
        // Night takes the beat's place in row 0 and the take stays in row 1.
        assertEquals("Night", track(tracks, 0));
        assertEquals("Take 1", track(tracks, 1));
        assertTrue(lastCall("createProjectAsset").contains("type=PROJECT_BEAT"));
        // The library's beat comes without a duration, so the end time is the take's.
        assertEquals("0:05", text(R.id.fst_mixed_track_end_time));
    }

    /**
     * The latest dialog must be showing and must carry the storage title; otherwise the test
     * fails.
     */
    private AlertDialog storageAlert() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.storage_title), ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return alert;
    }

    @Test
    public void outOfStorageImportOrChangeBeatShowTheStorageAlertAndYesAsksForMoreStorage() throws Exception {
        openTracksStudio();
        // Used storage equal to the maximum (1000 of 1000) leaves no room, so both paths below
        // must stop at the storage alert.
        App.getInstance().getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class)
                .fetchProfile(TullyJsonUtils.convertJsonToMap(new JSONObject("{'account': {'max_storage': 1000, 'used_storage': 1000}}")));

        // Import from the tracks studio's library closes the library and shows the alert; the
        // negative button only dismisses it.
        beatLibrary(R.id.fst_beat_btn).requireView().findViewById(R.id.fbl_import_btn).performClick();
        idle();
        assertNull(sheet("LoadingBeatBottomSheet"));
        storageAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        chooseLibraryBeat(R.id.fst_beat_btn);
        // Choosing a library beat also hits the alert. The positive button sends no asset to JS,
        // and the last device event emitted asks for more storage.
        storageAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(lastCall("createProjectAsset"));
        RCTDeviceEventEmitter emitter = App.getInstance().getCurrentReactContext().getJSModule(RCTDeviceEventEmitter.class);
        assertEquals("EVENT_SHOW_UPGRADE_STORAGE", emitter.getEmittedEvents().get(emitter.getEmittedEvents().size() - 1).eventName);
    }

    /** A folder a document picker shows, holding the files given as name/text pairs, or a WAV for a ".wav" name. */
    private PickedFilesProvider documents(String... files) throws Exception {
        File folder = new File(activity.getCacheDir(), "picked");
        folder.mkdirs();
        // Arguments come as name/text pairs. A ".wav" name ignores its text and becomes a 3-second
        // WAV (3044 bytes); any other name holds its text as UTF-8.
        for (int i = 0; i < files.length; i += 2) {
            if (files[i].endsWith(".wav")) {
                StudioPlayerTest.writeWav(new File(folder, files[i]), 3);
            } else {
                try (FileOutputStream out = new FileOutputStream(new File(folder, files[i]))) {
                    out.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return PickedFilesProvider.register(folder);
    }

    /** The import sheet's item at row, then the picked document (if any); returns what the sheet starts next. */
    private Intent pick(int row, PickedFilesProvider documents, String name) {
        return pick(list(sheet("ImportDataBottomSheet"), R.id.bsid_apps), row, documents, name);
    }

    /**
     * Clicks the source row. When a name is given, the start must be an ACTION_GET_CONTENT for
     * result, and the provider's URI for that name is fed back as an OK result.
     */
    private Intent pick(RecyclerView sources, int row, PickedFilesProvider documents, String name) {
        sources.getChildAt(row).performClick();
        idle();
        if (name != null) {
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(documents.uri(name)));
            idle();
        }
        // Skips any further picker starts, so the result is the next other activity started, or
        // null if there is none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && Intent.ACTION_GET_CONTENT.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    private String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void importFromTheDeviceBringsAWavIntoTheBeatLibraryOrTheProjectAndRefusesOtherFormats() throws Exception {
        // Song.wav becomes a WAV (its null text is not read); notes.wma holds the text x.
        PickedFilesProvider documents = documents("Song.wav", null, "notes.wma", "x");
        DialogFragment library = beatLibrary(R.id.btn_beat_PD);
        library.requireView().findViewById(R.id.fbl_import_btn).performClick();
        idle();
        // Row 0 is the device. Picking Song.wav hands it to ImportDataActivity, which the test
        // builds itself because Robolectric only records started activities.
        Intent handed = pick(0, documents, "Song.wav");
        assertEquals(ImportDataActivity.class.getName(), handed.getComponent().getClassName());
        Robolectric.buildActivity(ImportDataActivity.class, handed).setup();
        idle();
        String sent = lastCall("importAsset");
        assertTrue(sent, sent.contains("name=Song.wav"));
        File copy = new File(sent.replaceAll(".*path=([^,}]*).*", "$1"));
        assertEquals(assets, copy.getParentFile());
        // 3044 bytes is the 3-second WAV written for Song.wav.
        assertEquals(3044, copy.length());
        RecyclerView beats = list(library, R.id.vhs_list_sections);
        // The import adds a row ahead of Night, so there are two.
        assertEquals(2, beats.getChildCount());
        assertEquals("Song.wav", ((TextView) beats.getChildAt(0).findViewById(R.id.ib_name)).getText().toString());

        library.requireView().findViewById(R.id.fbl_import_btn).performClick();
        idle();
        // A .wma pick starts nothing further and shows the unsupported audio format alert.
        assertNull(pick(0, documents, "notes.wma"));
        assertEquals(activity.getString(R.string.error_unsupported_audio_format), alertMessage());
        library.dismiss();

        // The tracks studio's menu imports into the project.
        openTracksStudio();
        click(R.id.menu_button_TbV);
        DialogFragment menu = sheet("MultiTrackMenu");
        // Row 2 of the multi-track menu shows its data portal list, whose row 0 is the device.
        list(menu, R.id.fmm_menu).getChildAt(2).performClick();
        idle();
        handed = pick(list(menu, R.id.vmpi_data_portal_list), 0, documents, "Song.wav");
        Robolectric.buildActivity(ImportDataActivity.class, handed).setup();
        sent = lastCall("createProjectAsset");
        assertTrue(sent, sent.contains("name=Song.wav") && sent.contains("type=PROJECT_IMPORT") && sent.contains("parentId=1"));
        assertEquals(3044, new File(sent.replaceAll(".*path=([^,}]*).*", "$1")).length());
        RecyclerView tracks = settledTracks();
        // The imported file lands in row 1, between the beat and the take.
        assertEquals("Song.wav Take 1", track(tracks, 1) + " " + track(tracks, 2));
        // The row took the id the JS side gave right after the temporary one, so deleting it deletes that asset.
        tracks.getChildAt(1).findViewById(R.id.widget_delete).performClick();
        idle();
        // Confirms the deletion through any ConfirmationDialog that is shown.
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (shown instanceof ConfirmationDialog) shown.requireView().findViewById(R.id.dc_confirm).performClick();
        }
        idle();
        assertEquals("deleteAsset [32.0]", lastCall("deleteAsset"));
    }

    @Test
    public void lyricsFromATextFileReachTheEditorAndOtherFilesAreRefused() throws Exception {
        // A two-line text file to import and a PDF to refuse.
        PickedFilesProvider documents = documents("lyrics.txt", "Hello night\nand day", "lyrics.pdf", "x");
        // The import sheet is shown directly rather than from a studio button.
        ImportDataBottomSheet.newInstance(null, true, "MainStudioFragment").show(activity.getSupportFragmentManager());
        idle();
        Intent handed = pick(0, documents, "lyrics.txt");
        assertEquals(ImportTextDataActivity.class.getName(), handed.getComponent().getClassName());
        Robolectric.buildActivity(ImportTextDataActivity.class, handed).setup();
        idle();
        // The newline in the file reaches the editor's HTML as a line break.
        assertTrue(editor().getHtml(), editor().getHtml().contains("Hello night<br>and day"));

        ImportDataBottomSheet.newInstance(null, true, "MainStudioFragment").show(activity.getSupportFragmentManager());
        idle();
        assertNull(pick(0, documents, "lyrics.pdf"));
        assertEquals(activity.getString(R.string.error_unsupported_lyrics_format), alertMessage());
    }

    @Test
    public void driveAndGmailAreListedOnceInstalledAndOpenTheApp() {
        beatLibrary(R.id.btn_beat_PD).requireView().findViewById(R.id.fbl_import_btn).performClick();
        idle();
        // With no other apps installed, the import sheet lists one source.
        assertEquals(1, list(sheet("ImportDataBottomSheet"), R.id.bsid_apps).getChildCount());
        sheet("ImportDataBottomSheet").dismiss();
        idle();

        // Each package gets a launcher activity, so package queries find the docs and mail apps.
        // With Drive also marked connected, the sheet lists three rows.
        for (String app : new String[] {"com.google.android.apps.docs", "com.google.android.gm"}) {
            ComponentName main = new ComponentName(app, app + ".Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        new TullyPreferenceManager(activity).setDriveConnected(true);
        beatLibrary(R.id.btn_beat_PD).requireView().findViewById(R.id.fbl_import_btn).performClick();
        idle();
        assertEquals(3, list(sheet("ImportDataBottomSheet"), R.id.bsid_apps).getChildCount());
        // A null name skips the picker; row 1 starts the docs package.
        assertEquals("com.google.android.apps.docs", pick(1, null, null).getPackage());

        // A sheet made with a place to save keeps its request source: opening an app marks the call as from inside.
        ImportDataBottomSheet.newInstance("project", "LoadingBeatBottomSheet").show(activity.getSupportFragmentManager());
        idle();
        // The flag is removed first, so the assertion below shows that this pick set it.
        PreferenceUtil.getPref(activity).edit().remove("IS_CALL_FROM_INSIDE").commit();
        assertEquals("com.google.android.apps.docs", pick(1, null, null).getPackage());
        assertTrue(PreferenceUtil.getPref(activity).getBoolean("IS_CALL_FROM_INSIDE", false));
    }
}
