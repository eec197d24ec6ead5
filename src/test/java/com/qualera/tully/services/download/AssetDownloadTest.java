/*
 * Serves WAV files from a temporary folder through a local ApiServer and opens the studios with
 * TracksStudioScreen from a seed whose media URLs point at that server. One receiver collects
 * every download broadcast from AssetListService and AssetService into a list. Tests set off
 * downloads from the UI (play, opening a project, choosing a take) or from the services' starters,
 * then run the started service by hand. They poll until the files or broadcasts appear. The checks
 * cover file bytes, notification progress, the progress dialog, toasts, the play button's
 * activation and MixAudioState, and that failures and cancels delete what had arrived.
 */
package com.qualera.tully.services.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.FirebaseDataModels.Recording;
import com.qualera.tully.R;
import com.qualera.tully.redesign.controller.tracks.MixAudioState;
import com.qualera.tully.redesign.model.studio.AssetLoadingModel;
import com.qualera.tully.redesign.ui.fragment.studio.TracksStudioScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Play in the tracks studio of a project whose takes are not on the device: AssetListService downloads them behind
 * TullyProgressDialog, the files served by the local API stand-in from a temporary folder. In the main studio, a beat
 * or a chosen take not on the device comes the same way, one file, through LoadingBeatController and AssetService.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDownloadTest {
    /**
     * String.format fills each %1$s with the server's base URL; org.json accepts the single
     * quotes. Each seed size is 44 header bytes plus two bytes a sample: 40044 for 20000 samples,
     * 14044 for 7000 and 32044 for 16000, matching the served calls. Project 1's beat has no file
     * entry, so it must already be on the device.
     */
    private static final String SEED = "{'projects': [{'id': 1, 'title': 'Song'}, {'id': 2, 'title': 'Remote'}], 'assets': ["
            + "{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT', 'title': 'Beat', 'metadata': {'localFileName': 'beat.wav'}},"
            + "{'id': 21, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 1', 'metadata': {'localFileName': 'take1.wav'},"
            + " 'file': {'fileName': 'take1.wav', 'size': 40044, 'mediaUrl': '%1$stake1.wav'}},"
            + "{'id': 22, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 2', 'metadata': {'localFileName': 'take2.wav'},"
            + " 'file': {'fileName': 'take2.wav', 'size': 14044, 'mediaUrl': '%1$stake2.wav'}},"
            + "{'id': 30, 'projectId': 2, 'type': 'PROJECT_BEAT', 'title': 'Remote beat', 'file': {'fileName': 'b.wav', 'size': 32044, 'mediaUrl': '%1$s30.wav'}}]}";

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private ApiServer api;
    private String files;
    private TracksStudioScreen screen;
    /**
     * Every collected broadcast in arrival order, kept for the whole test; last picks the newest
     * one for an action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        api = ApiServer.start("token");
        // The base URL that file names are appended to, as in the seed's mediaUrl values.
        files = api.serveFiles(served.getRoot());
        screen = new TracksStudioScreen(String.format(SEED, files));
        // Project 1's beat is written straight into the asset folder, so only its takes need
        // downloading; 24000 samples at 8000 Hz make 3 s.
        screen.wav("beat.wav", TracksStudioScreen.samples(24000, 0));
        IntentFilter filter = new IntentFilter();
        // One filter for both services' progress, finished and fail actions, so no broadcast of
        // either is missed.
        for (String action : Arrays.asList(AssetListService.ACTION_DOWNLOAD_PROGRESS, AssetListService.ACTION_DOWNLOAD_FINISHED,
                AssetListService.ACTION_DOWNLOAD_FAIL, AssetService.ACTION_DOWNLOAD_FINISHED, AssetService.ACTION_DOWNLOAD_FAIL)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(screen.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() throws ReflectiveOperationException {
        screen.close();
        api.stop();
    }

    @Test
    public void playDownloadsTheMissingTakesWithProgressThenPlays() throws Exception {
        // 20000 samples make a 40044-byte file and 7000 make 14044, the sizes the seed declares
        // for the two takes.
        byte[] take1 = served("take1.wav", 20000);
        byte[] take2 = served("take2.wav", 7000);
        screen.open(1);
        tapPlay();
        DialogFragment dialog = progressDialog();
        // The dialog is up and at 0% before the service has even run, straight from the tap.
        assertEquals("Downloading… 0%", ((TextView) dialog.requireView().findViewById(R.id.dtp_progress_label)).getText().toString());
        ServiceController<AssetListService> service = screen.runService(AssetListService.class, 1);
        assertEquals(R.drawable.ic_notification_small_default, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());

        // Waiting without idling keeps the finish broadcasts queued, so the notification can be
        // checked before the studio reacts.
        awaitInBackground(() -> new File(screen.assets, "take1.wav").length() == take1.length
                && new File(screen.assets, "take2.wav").length() == take2.length);
        // Notification id 1 is the one the list download updates; the single download below uses
        // 323.
        assertEquals("the notification shows the progress", 100, progressOf(1));
        // Now the looper is idled, so the queued broadcasts and callbacks reach the studio.
        await(() -> last(AssetListService.ACTION_DOWNLOAD_FINISHED) != null);
        assertArrayEquals(take1, Files.readAllBytes(new File(screen.assets, "take1.wav").toPath()));
        assertArrayEquals(take2, Files.readAllBytes(new File(screen.assets, "take2.wav").toPath()));
        // The last progress broadcast carries 100 in "current_progress".
        assertEquals(100, last(AssetListService.ACTION_DOWNLOAD_PROGRESS).getIntExtra("current_progress", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(dialog.isAdded());
        assertTrue(screen.view(R.id.fst_play_btn).isActivated());
        // Three tracks: the local beat plus both downloaded takes.
        assertEquals("beat and both takes", 3, MixAudioState.tracks());
        assertTrue(MixAudioState.playing());
        assertDeclaredForDataSync(AssetListService.class);
        assertDeclaredForDataSync(AssetService.class);
    }

    @Test
    public void missingFileFailsAndRemovesWhatArrived() throws Exception {
        // Only take1 is served, so take2's request fails and the whole list fails with it.
        served("take1.wav", 3000);
        screen.open(1);
        ServiceController<AssetListService> service = play();
        DialogFragment dialog = progressDialog();

        await(() -> last(AssetListService.ACTION_DOWNLOAD_FAIL) != null);
        // take1 did arrive, but a failed list deletes every file it fetched.
        assertFalse(new File(screen.assets, "take1.wav").exists());
        assertFalse(new File(screen.assets, "take2.wav").exists());
        assertNull(last(AssetListService.ACTION_DOWNLOAD_FINISHED));
        assertEquals("File not found on server", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
        assertFalse(screen.view(R.id.fst_play_btn).isActivated());
        // The failure ends the service from the download thread, just after its broadcast.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void playAfterATracksFailedDownloadPlaysTheWholeMix() throws Exception {
        served("take1.wav", 3000);
        screen.open(1);
        ((RecyclerView) screen.view(R.id.fst_recycler)).getChildAt(1).findViewById(R.id.it_play_btn).performClick();
        screen.runService(AssetListService.class, 1);
        await(() -> last(AssetListService.ACTION_DOWNLOAD_FAIL) != null);
        // Serving take2 now lets the full-mix play succeed after the earlier failure.
        served("take2.wav", 3000);
        play();
        await(() -> last(AssetListService.ACTION_DOWNLOAD_FINISHED) != null);
        assertEquals("beat and both takes", 3, MixAudioState.tracks());
    }

    @Test
    public void cancelFromTheDialogStopsTheDownloadAndRemovesItsFiles() throws Exception {
        // 3000 samples each make 6044-byte files.
        byte[] take1 = served("take1.wav", 3000);
        byte[] take2 = served("take2.wav", 3000);
        screen.open(1);
        ServiceController<AssetListService> service = play();
        awaitInBackground(() -> new File(screen.assets, "take1.wav").length() == take1.length
                && new File(screen.assets, "take2.wav").length() == take2.length);

        // The dialog's cancel: the studio sends the cancel action to both download services.
        progressDialog().requireView().findViewById(R.id.dtp_cancel).performClick();
        // The cancel's start intent goes to the same running service with startId 2, as the system
        // delivers a second start.
        service.withIntent(screen.latestStart(AssetListService.class)).startCommand(0, 2);
        // AssetService gets the same cancel as its own fresh service.
        ServiceController<AssetService> single = screen.runService(AssetService.class, 1);
        // The cancelled tasks report once their threads have returned.
        await(() -> !new File(screen.assets, "take1.wav").exists() && !new File(screen.assets, "take2.wav").exists());
        // A cancelled download never reports finished.
        assertNull(last(AssetListService.ACTION_DOWNLOAD_FINISHED));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(single.get()).isStoppedBySelf());
        assertFalse(screen.view(R.id.fst_play_btn).isActivated());
    }

    @Test
    public void openingAProjectWhoseBeatIsNotOnTheDeviceDownloadsItThenPlaysIt() throws Exception {
        // 16000 samples make the 32044 bytes the seed gives asset 30, served under the name its
        // mediaUrl ends with.
        byte[] beat = served("30.wav", 16000);
        // Project 2's beat is only on the server, so opening the project starts AssetService and
        // shows the progress dialog.
        screen.openMainStudio(2);
        DialogFragment dialog = progressDialog();
        assertTrue(dialog.isAdded());
        ServiceController<AssetService> service = screen.runService(AssetService.class, 1);
        awaitInBackground(() -> new File(screen.assets, "30.wav").length() == beat.length);
        // 323 is the notification id the single-asset download updates.
        assertEquals("the notification shows the progress", 100, progressOf(323));

        await(() -> last(AssetService.ACTION_DOWNLOAD_FINISHED) != null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(dialog.isAdded());
        assertEquals(View.VISIBLE, screen.view(R.id.player_PD).getVisibility());
        // The downloaded beat becomes the player's track under its seed title.
        assertEquals("Remote beat", text(R.id.track_name_PD));
        screen.click(R.id.play_button_PD);
        assertTrue(screen.view(R.id.play_button_PD).isActivated());
    }

    @Test
    public void aTakeChosenAfterReturningFromTheTracksStudioIsDownloadedAndBecomesTheAudio() throws Exception {
        byte[] take1 = served("take1.wav", 20000);
        screen.open(1);
        // Back from the tracks studio to the main studio before choosing audio there.
        screen.activity.getOnBackPressedDispatcher().onBackPressed();
        screen.idle();
        // Row 1 is the first take, since the beat takes row 0.
        chooseTake(1);
        ServiceController<AssetService> service = screen.runService(AssetService.class, 1);
        await(() -> last(AssetService.ACTION_DOWNLOAD_FINISHED) != null);
        assertArrayEquals(take1, Files.readAllBytes(new File(screen.assets, "take1.wav").toPath()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // A take chosen this way downloads with no progress dialog.
        assertNull(progressDialog());
        assertEquals("Take 1", text(R.id.track_name_PD));
    }

    @Test
    public void aBeatMissingOnTheServerFailsAndLeavesTheStudioWithoutBeat() throws Exception {
        // Nothing named 30.wav is served, so the beat download fails.
        screen.openMainStudio(2);
        ServiceController<AssetService> service = screen.runService(AssetService.class, 1);
        await(() -> last(AssetService.ACTION_DOWNLOAD_FAIL) != null);
        assertEquals("File not found on server", last(AssetService.ACTION_DOWNLOAD_FAIL).getStringExtra(AssetService.EXTRA_FAIL_MESSAGE));
        assertFalse(new File(screen.assets, "30.wav").exists());
        assertNull(progressDialog());
        // With no beat the studio shows its no-beat view and hides the player.
        assertEquals(View.VISIBLE, screen.view(R.id.wBeat).getVisibility());
        assertEquals(View.GONE, screen.view(R.id.player_PD).getVisibility());
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aListWithATakeNeverUploadedFinishesOnceTheOthersArrive() throws Exception {
        byte[] take1 = served("take1.wav", 3000);
        // take3 has no URL and is skipped; the list still finishes once take1 arrives.
        ServiceController<AssetListService> service = startList(take("take1.wav", files), take("take3.wav", null));
        await(() -> last(AssetListService.ACTION_DOWNLOAD_FINISHED) != null);
        assertArrayEquals(take1, Files.readAllBytes(new File(screen.assets, "take1.wav").toPath()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aSecondListStartedWhileTheFirstRunsIsAwaitedToo() throws Exception {
        served("take1.wav", 3000);
        ServiceController<AssetListService> service = startList(take("take1.wav", files));
        // A second start while the first list runs; it reaches the same service below with startId
        // 2.
        AssetListService.Companion.startDownload(screen.activity, new ArrayList<>(List.of(take("take2.wav", files))));
        service.withIntent(screen.latestStart(AssetListService.class)).startCommand(0, 2);
        // take2.wav is not served, so the whole download fails and never reports finished.
        await(() -> last(AssetListService.ACTION_DOWNLOAD_FAIL) != null);
        assertNull(last(AssetListService.ACTION_DOWNLOAD_FINISHED));
    }

    @Test
    public void aRecordingDownloadedForTheUserIsSavedUnderItsName() throws Exception {
        byte[] take1 = served("take1.wav", 3000);
        Recording recording = new Recording();
        recording.setName("Verse");
        recording.setTid("take1.wav");
        recording.setProjectId("1");
        recording.setDownloadURL(files + "take1.wav");
        AssetService.startDownloadActionForRecording(screen.activity, recording, true, false);
        screen.runService(AssetService.class, 1);
        await(() -> last(AssetService.ACTION_DOWNLOAD_FINISHED) != null);
        // A download for the user lands in the app's external Music folder, named after the
        // recording's name plus .wav.
        File music = screen.activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        assertArrayEquals(take1, Files.readAllBytes(new File(music, "Verse.wav").toPath()));
    }

    /** A take to download into the asset folder; a null base is a take never uploaded (no URL). */
    private AssetLoadingModel take(String name, String base) {
        // 3044 = 44 + 3000 × 2, the size of a file served with 3000 samples.
        return new AssetLoadingModel(name, base == null ? null : base + name, 3044, new File(screen.assets, name));
    }

    /** Starts the list download as the studios do; the system runs the service. */
    private ServiceController<AssetListService> startList(AssetLoadingModel... takes) {
        AssetListService.Companion.startDownload(screen.activity, new ArrayList<>(Arrays.asList(takes)));
        return screen.runService(AssetListService.class, 1);
    }

    /** The main studio's audio choice (a tap on the track name), row'th row chosen; the beat is the first row. */
    private void chooseTake(int row) throws InterruptedException {
        screen.click(R.id.track_name_PD);
        DialogFragment select = (DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag("com.qualera.tully.redesign.dialogs.bottom_sheet.SelectAudioBottomSheet");
        RecyclerView list = select.requireView().findViewById(R.id.bssa_recording_list);
        TracksStudioScreen.layOut(list);
        list.getChildAt(row).performClick();
        screen.idle();
    }

    private String text(int id) {
        return ((TextView) screen.view(id)).getText().toString();
    }

    /** A served take of samples frames (its length known to the media shadows under its asset-folder name); its bytes. */
    private byte[] served(String name, int samples) throws Exception {
        // The name's length shifts the saw wave, so take1.wav and take2.wav, both nine characters
        // long, get identical bytes at equal sample counts.
        File file = screen.wav(name, TracksStudioScreen.samples(samples, name.length()));
        File target = new File(served.getRoot(), name);
        // Moving it out of the asset folder makes the app see the take as missing, while the media
        // shadows keep its duration under the asset-folder path it is downloaded back to.
        Files.move(file.toPath(), target.toPath());
        return Files.readAllBytes(target.toPath());
    }

    /** The studio's play button; the download service runs as the system runs a started service. */
    private ServiceController<AssetListService> play() {
        tapPlay();
        return screen.runService(AssetListService.class, 1);
    }

    private void tapPlay() {
        screen.view(R.id.fst_play_btn).performClick();
        // A single idle, without screen.click's sleeps and layout, so the service is not yet
        // running when the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment progressDialog() {
        return (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("TullyProgressDialog");
    }

    /** The manifest declares the service as a data-sync foreground service, as startForegroundService needs. */
    private void assertDeclaredForDataSync(Class<?> service) throws Exception {
        // Flags 0 is enough to read the manifest's foreground service type.
        ServiceInfo info = screen.activity.getPackageManager().getServiceInfo(new ComponentName(screen.activity, service), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, info.getForegroundServiceType());
    }

    private int progressOf(int notificationId) {
        NotificationManager manager = (NotificationManager) screen.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(notificationId);
        // Checking the title makes sure the id belongs to a download notification before its
        // progress is read.
        assertEquals("Downloading audio", notification.extras.getString(Notification.EXTRA_TITLE));
        return notification.extras.getInt(Notification.EXTRA_PROGRESS);
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /** Waits while the download threads run, running the main looper's work (callbacks, broadcasts). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; idling each round delivers what the download
        // threads post.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the condition never held, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the download threads alone; what they post to the main looper stays queued. */
    private static void awaitInBackground(BooleanSupplier condition) throws InterruptedException {
        // No looper idling here, so posted callbacks and broadcasts wait until the next idle.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
