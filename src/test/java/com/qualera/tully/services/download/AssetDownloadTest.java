package com.qualera.tully.services.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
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
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.FirebaseDataModels.Recording;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.redesign.dialogs.TullyProgressDialog;
import com.qualera.tully.redesign.model.studio.AssetLoadingModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Downloads as their starters run them from MainActivity (the tracks studio's DownloadTracksController and
 * TullyProgressDialog for the list, LoadingBeatController for single assets), files served by the local API
 * stand-in from a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetDownloadTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private ApiServer api;
    private String files;
    private MainActivity activity;
    private File assets;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        api = ApiServer.start("token");
        files = api.serveFiles(served.getRoot());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Animations off, as on a test device: the progress dialog's bars settle instead of moving on.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        assets = Utils.getDirectory(activity, Constants.ASSET_FOLDER);
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AssetListService.ACTION_DOWNLOAD_PROGRESS, AssetListService.ACTION_DOWNLOAD_FINISHED,
                AssetListService.ACTION_DOWNLOAD_FAIL, AssetService.ACTION_DOWNLOAD_FINISHED, AssetService.ACTION_DOWNLOAD_FAIL)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        api.stop();
    }

    @Test
    public void listDownloadBringsEveryFileWithProgressToTheEnd() throws Exception {
        byte[] take1 = served("take1.wav", 20000);
        byte[] take2 = served("take2.wav", 7000);
        TullyProgressDialog dialog = TullyProgressDialog.newInstance(false);
        dialog.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<AssetListService> service = startList(track("take1.wav", take1.length), track("take2.wav", take2.length));
        assertEquals("Downloading… 0%", ((TextView) dialog.requireView().findViewById(R.id.dtp_progress_label)).getText().toString());
        assertEquals(R.drawable.ic_notification_small_default, shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());

        awaitInBackground(() -> new File(assets, "take2.wav").length() == take2.length);
        assertEquals(100, progressOf(1));
        await(() -> last(AssetListService.ACTION_DOWNLOAD_FINISHED) != null);
        assertArrayEquals(take1, Files.readAllBytes(new File(assets, "take1.wav").toPath()));
        assertArrayEquals(take2, Files.readAllBytes(new File(assets, "take2.wav").toPath()));
        assertEquals(100, last(AssetListService.ACTION_DOWNLOAD_PROGRESS).getIntExtra("current_progress", 0));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(dialog.isAdded());
        assertDeclaredForDataSync(AssetListService.class);
    }

    @Test
    public void missingFileFailsAndRemovesWhatArrived() throws Exception {
        byte[] take1 = served("take1.wav", 3000);
        ServiceController<AssetListService> service = startList(track("take1.wav", take1.length), track("gone.wav", 3000));

        await(() -> last(AssetListService.ACTION_DOWNLOAD_FAIL) != null);
        assertFalse(new File(assets, "take1.wav").exists());
        assertFalse(new File(assets, "gone.wav").exists());
        assertNull(last(AssetListService.ACTION_DOWNLOAD_FINISHED));
        assertEquals("File not found on server", ShadowToast.getTextOfLatestToast());
        // The failure ends the service from the download thread, just after its broadcast.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesItsFiles() throws Exception {
        byte[] take1 = served("take1.wav", 3000);
        ServiceController<AssetListService> service = startList(track("take1.wav", take1.length));
        awaitInBackground(() -> new File(assets, "take1.wav").length() == take1.length);

        // The tracks studio's cancelDownloading: both services get the cancel action.
        AssetListService.Companion.cancelDownload(activity);
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        AssetService.serviceActionCancel(activity);
        ServiceController<AssetService> single = Robolectric.buildService(AssetService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);
        // The cancelled task reports once its thread has returned.
        await(() -> !new File(assets, "take1.wav").exists());
        assertNull(last(AssetListService.ACTION_DOWNLOAD_FINISHED));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(single.get()).isStoppedBySelf());
    }

    @Test
    public void singleRecordingArrivesWithItsNotificationProgress() throws Exception {
        byte[] take = served("take.wav", 9000);
        Recording recording = new Recording();
        recording.setTid("take.wav");
        recording.setProjectId("1");
        recording.setDownloadURL(files + "take.wav");
        AssetService.startDownloadActionForRecording(activity, recording, false, false);
        ServiceController<AssetService> service = Robolectric.buildService(AssetService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);

        awaitInBackground(() -> new File(assets, "take.wav").length() == take.length);
        assertEquals(100, progressOf(323));
        await(() -> last(AssetService.ACTION_DOWNLOAD_FINISHED) != null);
        assertArrayEquals(take, Files.readAllBytes(new File(assets, "take.wav").toPath()));
        assertArrayEquals(take, Files.readAllBytes(new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "take.wav").toPath()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertDeclaredForDataSync(AssetService.class);
    }

    @Test
    public void singleDownloadFromAMissingUrlFails() throws Exception {
        Recording recording = new Recording();
        recording.setTid("gone.wav");
        recording.setDownloadURL(files + "gone.wav");
        AssetService.startDownloadActionForRecording(activity, recording, false, false);
        ServiceController<AssetService> service = Robolectric.buildService(AssetService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);

        await(() -> last(AssetService.ACTION_DOWNLOAD_FAIL) != null);
        assertEquals("File not found on server", last(AssetService.ACTION_DOWNLOAD_FAIL).getStringExtra(AssetService.EXTRA_FAIL_MESSAGE));
        assertFalse(new File(assets, "gone.wav").exists());
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private byte[] served(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31);
        Files.write(new File(served.getRoot(), name).toPath(), bytes);
        return bytes;
    }

    /** A queued recording as DownloadTracksController builds it: tid, download URL, size and asset-folder file. */
    private AssetLoadingModel track(String tid, long size) {
        return new AssetLoadingModel(tid, files + tid, size, new File(assets, tid));
    }

    private ServiceController<AssetListService> startList(AssetLoadingModel... tracks) {
        AssetListService.Companion.startDownload(activity, new ArrayList<>(Arrays.asList(tracks)));
        Intent started = shadowOf(activity).getNextStartedService();
        return Robolectric.buildService(AssetListService.class, started).create().startCommand(0, 1);
    }

    /** The manifest declares the service as a data-sync foreground service, as startForegroundService needs. */
    private void assertDeclaredForDataSync(Class<?> service) throws Exception {
        ServiceInfo info = activity.getPackageManager().getServiceInfo(new ComponentName(activity, service), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, info.getForegroundServiceType());
    }

    private int progressOf(int notificationId) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(notificationId);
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
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the download threads alone; what they post to the main looper stays queued. */
    private static void awaitInBackground(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
