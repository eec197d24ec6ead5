/*
 * Exercises the project menu opened from the main studio's menu button, against a local API server
 * and a seeded JS app that records the calls native code makes to it. start() points the GraphQL
 * client at the server, builds MainActivity and installs the JS app on its React context.
 * openFromStudio() then opens the studio through the DriveModule bridge, either for project 1 or
 * blank, and taps the menu button. Menu rows are read through list() and row(), which wait for
 * adapters that diff off the main thread and lay lists out so view holders exist. The tests cover
 * the open-project, new-project, change-beat and import entries, and the disabled entries when no
 * project is open.
 */
package com.qualera.tully.redesign.ui.fragment.project_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.qualera.tully.App;
import com.qualera.tully.ImportDataActivity;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.FirebaseDataModels.Project;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.TestPromise;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.approach.network.ApolloManager;
import com.qualera.tully.redesign.dialogs.bottom_sheet.AudioCastBottomSheet;
import com.qualera.tully.redesign.ui.fragment.studio.MainStudioFragment;
import com.qualera.tully.redesign.ui.item.upload_beat.UploadBeatRVItem;
import com.qualera.tully.redesign.ui.view.TullyMediaController;
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter;
import com.reactlibrary.DriveModule;
import com.qualera.tully.wave.CatWaveView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import jsapp.JsAppStandIn;

/**
 * The project menu, opened from the main studio's menu button (the studio opened as the JS app opens it,
 * through DriveBridge) with the JS side's projects and beats.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectMenuTest {
    /**
     * The seed gives two projects for the open-project list and two beats for the change-beat
     * list.
     */
    private static final String SEED = "{'projects': [{'id': 1, 'title': 'First'}, {'id': 2, 'title': 'Second'}],"
            + " 'beats': [{'id': 10, 'type': 'FREE_BEAT', 'title': 'Boom.mp3'}, {'id': 11, 'type': 'FREE_BEAT', 'title': 'Bap.mp3'}]}";

    /**
     * Shadow of the main looper. Idling it runs the UI work that clicks and bridge calls post.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private ApiServer server;
    private ActivityController<MainActivity> activityController;
    private MainActivity activity;
    private DriveModule bridge;
    private JsAppStandIn jsApp;

    @Before
    public void start() throws IOException {
        server = ApiServer.start("token");
        // The client points at the local server before the activity is built, so any query made
        // during setup goes there.
        ApolloManager.setServerUrl(server.graphqlUrl());
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        ReactContext reactContext = App.getInstance().getCurrentReactContext();
        bridge = reactContext.getCatalystInstance().getNativeModule(DriveModule.class);
        // Installing on the live React context routes calls from native code to jsApp, whose
        // received calls the tests inspect.
        jsApp = JsAppStandIn.install(reactContext);
        jsApp.seed(SEED);
    }

    @After
    public void stop() {
        // The activity is wound down through its lifecycle before the server stops.
        activityController.pause().stop().destroy();
        server.stop();
    }

    private MainStudioFragment studio() {
        // Opening a project replaces this fragment, so the tests compare instances to detect a new
        // studio.
        return (MainStudioFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** The studio for project 1 ("First"), or a blank one; then its menu button. */
    private View openFromStudio(boolean withProject) {
        TestPromise promise = new TestPromise();
        if (withProject) {
            WritableNativeMap project = new WritableNativeMap();
            project.putInt("id", 1);
            project.putString("title", "First");
            project.putArray("assets", new WritableNativeArray());
            bridge.openProject(project, promise);
        } else {
            bridge.createProject(promise);
        }
        // Idling lets the bridge call's posted work run before the promise is checked. The
        // promise's error text becomes the assertion message.
        main.idle();
        assertTrue(promise.error, promise.resolved);
        tap(studio().requireView().findViewById(R.id.menu_button_TbV));
        // The menu is found with its class name as the tag. requireView throws if the fragment has
        // no view.
        return ((ProjectMenuFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ProjectMenuFragment.class.getName())).requireView();
    }

    /** The calls asking the JS side for a project, as each studio opened for one does. */
    private List<String> projectsAskedFor() {
        List<String> calls = new ArrayList<>();
        for (String call : jsApp.getReceivedCalls()) {
            if (call.startsWith("getProjectWithKey")) {
                calls.add(call);
            }
        }
        return calls;
    }

    /** The list's rows, once the adapters that diff off the main thread have delivered at least [atLeast]. */
    private RecyclerView list(View root, int listId, int atLeast) throws InterruptedException {
        RecyclerView list = root.findViewById(listId);
        // Polls up to 200 times at 10 ms, about two seconds, idling the looper each round so
        // results posted from background diffing reach the adapter. On timeout it returns the list
        // as it is.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() < atLeast; i++) {
            Thread.sleep(10);
            main.idle();
        }
        return list;
    }

    private View row(View root, int listId, int position) throws InterruptedException {
        RecyclerView list = list(root, listId, position + 1);
        // An exact size of 480 × 2000 px lets layout bind rows. findViewHolderForAdapterPosition
        // only finds holders of laid-out rows, so the position has to fall within that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) {
        // Idling after each click lets posted work, such as fragment transactions, finish before
        // the next assertion.
        view.performClick();
        main.idle();
    }

    private void assertClosed() {
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProjectMenuFragment.class.getName()));
    }

    @Test
    public void openProjectListsTheProjectsAndOpensTheTappedOne() throws Exception {
        View root = openFromStudio(true);
        MainStudioFragment first = studio();
        assertEquals("First", ((TextView) root.findViewById(R.id.fmp_project_name)).getText().toString());
        // Menu row 1 opens the open-project page, and its list is awaited until both seeded
        // projects arrive.
        tap(row(root, R.id.fmp_menu, 1));
        assertEquals(2, list(root, R.id.vmpo_projects, 2).getAdapter().getItemCount());
        assertEquals("Second", ((TextView) row(root, R.id.vmpo_projects, 1).findViewById(R.id.ip_name)).getText().toString());
        tap(row(root, R.id.vmpo_projects, 1));
        assertClosed();
        // The tapped project replaces the studio with a new instance, and the last project the JS
        // side was asked for is id 2.
        assertTrue(studio() != first);
        List<String> asked = projectsAskedFor();
        assertEquals("getProjectWithKey [2]", asked.get(asked.size() - 1));
    }

    @Test
    public void newProjectClosesTheMenuForABlankStudio() throws Exception {
        View root = openFromStudio(true);
        MainStudioFragment first = studio();
        int asked = projectsAskedFor().size();
        tap(row(root, R.id.fmp_menu, 0));
        assertClosed();
        assertTrue(studio() != first);
        // A blank studio asks the JS side for no project, so the count of getProjectWithKey calls
        // stays the same.
        assertEquals(asked, projectsAskedFor().size());
    }

    @Test
    public void changeBeatPreviewsAndChoosesABeat() throws Exception {
        View root = openFromStudio(true);
        // Menu row 3 is change beat.
        tap(row(root, R.id.fmp_menu, 3));
        RecyclerView beats = list(root, R.id.vmpcb_beats, 2);
        assertEquals(2, beats.getAdapter().getItemCount());
        UploadBeatRVItem first = (UploadBeatRVItem) ((RecyclerAdapter) beats.getAdapter()).getDataset().get(0);
        assertEquals("Boom.mp3", first.getBeatAudio().getTitle());
        // The local path is built the way the app names asset files. The path is registered with
        // 4000 ms of media and no preparation delay, and an empty file is created there, so the
        // shadow player can play it.
        File local = new File(Utils.getDirectory(activity, Constants.ASSET_FOLDER), Utils.getFileNameBasedOnSettingOfAudio(first.getBeatAudio()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
        assertTrue(local.createNewFile());
        List<MediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created from here on is recorded, and the preview's player is the
        // first.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        View play = row(root, R.id.vmpcb_beats, 0).findViewById(R.id.ibu_play);
        tap(play);
        assertEquals(UploadBeatRVItem.PlayStatus.PLAYED, first.getPlayStatus());
        assertTrue(players.get(0).isPlaying());
        TullyMediaController bar = root.findViewById(R.id.fmp_media_controller);
        assertTrue(bar.isVisible());
        assertEquals("Boom.mp3", ((TextView) bar.findViewById(R.id.textTrackName)).getText().toString());
        // The seek bar counts seconds: 4000 ms gives a max of 4, and after two idle seconds the
        // progress is 2.
        assertEquals(4, ((SeekBar) bar.findViewById(R.id.progressSmallAudio)).getMax());
        main.idleFor(Duration.ofSeconds(2));
        assertEquals(2, ((SeekBar) bar.findViewById(R.id.progressSmallAudio)).getProgress());
        // The bar's wave shows the progress as a share of the track, and a touch on it seeks to that share.
        CatWaveView wave = bar.findViewById(R.id.progressAudioWave);
        // The wave shows 2 of 4 seconds as a percentage, which is 50.
        assertEquals(50f, wave.getProgress(), 0f);
        wave.layout(0, 0, 400, 64);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at x = 300 on a 400 px wide wave is 75 % of the track, and 0.75 × 4000 =
        // 3000 ms. The player seeks there, and the bar then reads 3.
        wave.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 10, 0));
        main.idle();
        assertEquals(3000, players.get(0).getCurrentPosition(), 100);
        assertEquals(3, ((SeekBar) bar.findViewById(R.id.progressSmallAudio)).getProgress());
        // Tapping play on the same row toggles the preview: played, paused, then played again.
        tap(row(root, R.id.vmpcb_beats, 0).findViewById(R.id.ibu_play));
        assertEquals(UploadBeatRVItem.PlayStatus.PAUSED, first.getPlayStatus());
        assertFalse(players.get(0).isPlaying());
        tap(row(root, R.id.vmpcb_beats, 0).findViewById(R.id.ibu_play));
        assertEquals(UploadBeatRVItem.PlayStatus.PLAYED, first.getPlayStatus());
        assertTrue(players.get(0).isPlaying());
        // Another app taking the audio focus stops the preview.
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest
                .getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(players.get(0).isPlaying());

        // The cast icon opens the output sheet, and its speaker option turns the speakerphone on.
        tap(bar.findViewById(R.id.imageCast));
        tap(((AudioCastBottomSheet) activity.getSupportFragmentManager().findFragmentByTag(AudioCastBottomSheet.class.getName()))
                .requireView().findViewById(R.id.bsac_spe));
        assertTrue(activity.getSystemService(AudioManager.class).isSpeakerphoneOn());

        // Closing the bar stops the preview, marks the item STOPPED and hides the bar.
        tap(bar.findViewById(R.id.iconSmallClose));
        assertEquals(UploadBeatRVItem.PlayStatus.STOPPED, first.getPlayStatus());
        assertFalse(players.get(0).isPlaying());
        assertFalse(bar.isVisible());

        // Choosing the beat closes the menu. The last call sent asks the JS side to create a
        // PROJECT_BEAT asset under project 1.
        tap(row(root, R.id.vmpcb_beats, 0).findViewById(R.id.ibu_change_beat));
        assertClosed();
        String sent = jsApp.getReceivedCalls().get(jsApp.getReceivedCalls().size() - 1);
        assertTrue(sent, sent.startsWith("createProjectAsset") && sent.contains("PROJECT_BEAT") && sent.contains("parentId=1"));
    }

    @Test
    public void importListsTheDevicePickerAndInstalledAppsAndImportsThePick() throws Exception {
        // The app is registered before the menu opens so that the import list finds it among
        // launchable apps.
        installApp("com.google.android.gm");
        View root = openFromStudio(true);
        tap(row(root, R.id.fmp_menu, 2));
        // The device picker comes first, then the installed app under its label.
        assertEquals(2, list(root, R.id.vmpi_apps, 2).getAdapter().getItemCount());
        assertEquals("Device", ((TextView) row(root, R.id.vmpi_apps, 0).findViewById(R.id.iid_name)).getText().toString());
        assertEquals("Gmail", ((TextView) row(root, R.id.vmpi_apps, 1).findViewById(R.id.iid_name)).getText().toString());
        // Showing the import page asks for READ_MEDIA_AUDIO.
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the permission granted, tapping the app entry launches that package.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        tap(row(root, R.id.vmpi_apps, 1));
        assertEquals("com.google.android.gm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        tap(row(root, R.id.vmpi_apps, 0));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        Intent picked = new Intent().setData(Uri.parse("content://media/audio/5"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        main.idle();
        // The picked URI goes on to ImportDataActivity as an ACTION_SEND stream with the open
        // project, id "1", attached, and the menu closes.
        Intent imported = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportDataActivity.class.getName(), imported.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, imported.getAction());
        assertEquals(picked.getData(), imported.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("1", ((Project) imported.getSerializableExtra("PARAM_PROJECT")).getId());
        assertClosed();
    }

    @Test
    public void withNoProjectOpenImportAndChangeBeatAreDisabled() throws Exception {
        View root = openFromStudio(false);
        // A blank studio is titled Untitled.
        assertEquals("Untitled", ((TextView) root.findViewById(R.id.fmp_project_name)).getText().toString());
        assertTrue(row(root, R.id.fmp_menu, 0).isEnabled());
        assertTrue(row(root, R.id.fmp_menu, 1).isEnabled());
        // Import, at row 2, and change beat, at row 3, are disabled.
        assertFalse(row(root, R.id.fmp_menu, 2).isEnabled());
        assertFalse(row(root, R.id.fmp_menu, 3).isEnabled());
        // Tapping the disabled rows opens neither page.
        tap(row(root, R.id.fmp_menu, 3));
        tap(row(root, R.id.fmp_menu, 2));
        assertNull(root.findViewById(R.id.vmps_change_beat));
        assertNull(root.findViewById(R.id.vmps_import));
    }

    private void installApp(String packageName) {
        // A launcher component with a MAIN and LAUNCHER filter makes the package show up where
        // launchable apps are queried.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }
}
