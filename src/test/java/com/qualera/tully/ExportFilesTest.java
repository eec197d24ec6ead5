/*
 * Runs DriveModule.exportFiles end to end. The call starts a document picker from MainActivity,
 * the test answers the picker by delivering an activity result, and the copy lands in a folder
 * served by FolderDocumentsProvider. One file opens a create-document picker and several open a
 * folder-tree picker. After a pick, each source file's bytes must appear under the exported name,
 * and the posted notification's title tells success from failure. A cancelled pick rejects the
 * promise and copies nothing.
 */
package com.qualera.tully;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.reactlibrary.DriveModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** DriveBridge.exportFiles: the document picker, the copy in ExportFilesWorker and its notification. */
@RunWith(RobolectricTestRunner.class)
public class ExportFilesTest {
    /**
     * Fixed contents, compared byte for byte after the copy to show the whole file arrived.
     */
    private static final byte[] TAKE = "RIFF take".getBytes(UTF_8);
    private static final byte[] BEAT = "ID3 beat".getBytes(UTF_8);

    private final App app = App.getInstance();
    /**
     * JUnit makes a new instance per test, so each test has its own promise, which export() passes
     * to exportFiles.
     */
    private final TestPromise promise = new TestPromise();
    private ActivityController<MainActivity> controller;
    private DriveModule bridge;
    private File picked;
    private FolderDocumentsProvider documents;

    @Before
    public void start() {
        // The test WorkManager runs enqueued work synchronously by default, so the copy has
        // finished when pick() returns and the assertions after it can read the files.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = app.getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class);
        picked = new File(app.getCacheDir(), "picked");
        picked.mkdirs();
        // Documents picked in these tests are files in this cache folder; the cancel test expects
        // it to hold nothing.
        documents = FolderDocumentsProvider.register(picked);
    }

    @Test
    public void oneFileIsCopiedToTheCreatedDocument() throws IOException {
        Intent request = export(source("take.wav", TAKE), "take.wav");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("audio/x-wav", request.getType());
        assertEquals("take.wav", request.getStringExtra(Intent.EXTRA_TITLE));
        assertFalse("nothing exported before the pick", promise.resolved);

        pick(request, Activity.RESULT_OK, documents.documentUri("take.wav"));
        assertTrue(promise.resolved);
        assertArrayEquals(TAKE, picked("take.wav"));
        assertEquals(List.of("Export finished"), notificationTitles());
    }

    @Test
    public void severalFilesAreCreatedInThePickedFolder() throws IOException {
        // The exported names differ from the source names in case, so the files found show the
        // copy uses the given name and not the source file's name.
        Intent request = export(source("beat.mp3", BEAT), "Beat.mp3", source("take.wav", TAKE), "Take.wav");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());

        pick(request, Activity.RESULT_OK, documents.treeUri());
        assertArrayEquals(BEAT, picked("Beat.mp3"));
        assertArrayEquals(TAKE, picked("Take.wav"));
        assertEquals(List.of("Export finished"), notificationTitles());
    }

    @Test
    public void cancelledPickerCopiesNothing() throws IOException {
        // A cancelled picker delivers no data intent, which pick() reproduces when given null.
        pick(export(source("take.wav", TAKE), "take.wav"), Activity.RESULT_CANCELED, null);
        assertFalse(promise.resolved);
        assertEquals("Export canceled by user", promise.error);
        assertEquals(0, picked.list().length);
        assertEquals(List.of(), notificationTitles());
    }

    @Test
    public void unreadableSourceEndsInTheFailureNotification() {
        // The path names a file that was never written, so the copy fails after a successful pick
        // and only the failure notification is posted.
        Intent request = export(new File(app.getFilesDir(), "gone.wav").getPath(), "gone.wav");
        pick(request, Activity.RESULT_OK, documents.documentUri("gone.wav"));
        assertEquals(List.of("Export failed"), notificationTitles());
    }

    private String source(String name, byte[] bytes) throws IOException {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    private byte[] picked(String name) throws IOException {
        return Files.readAllBytes(new File(picked, name).toPath());
    }

    /** Calls exportFiles with path/name pairs as the JS app does; returns the picker it started. */
    private Intent export(String... pathsAndNames) {
        WritableNativeArray files = new WritableNativeArray();
        // The arguments alternate path, then name, so the loop steps by two; an odd count would
        // index past the end when reading the name.
        for (int i = 0; i < pathsAndNames.length; i += 2) {
            WritableNativeMap file = new WritableNativeMap();
            file.putString("path", pathsAndNames[i]);
            file.putString("name", pathsAndNames[i + 1]);
            files.pushMap(file);
        }
        bridge.exportFiles(files, promise);
        // Returns the intent that exportFiles started for a result from MainActivity, which is the
        // request pick() must answer.
        return shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    }

    private void pick(Intent request, int resultCode, Uri chosen) {
        // receiveResult hands the result to MainActivity as if the picker had finished, matched to
        // the request intent.
        shadowOf(controller.get()).receiveResult(request, resultCode, chosen == null ? null : new Intent().setData(chosen));
    }

    private List<String> notificationTitles() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Collects the titles of all notifications posted so far; the list is empty when nothing
        // was posted.
        return shadowOf(manager).getAllNotifications().stream()
                .map(notification -> notification.extras.getString(Notification.EXTRA_TITLE))
                .collect(Collectors.toList());
    }
}
