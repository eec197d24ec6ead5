package com.qualera.tully.redesign.controller.tracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.App;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.redesign.dialogs.ConfirmationDialog;
import com.qualera.tully.redesign.dialogs.bottom_sheet.RenameBottomSheet;
import com.qualera.tully.redesign.ui.fragment.studio.MainStudioFragment;
import com.qualera.tully.redesign.ui.fragment.studio.TracksStudioFragment;
import com.qualera.tully.redesign.ui.fragment.studio.TracksStudioScreen;
import com.qualera.tully.services.AudioAnalyzeService;
import com.qualera.tully.wave.CatWaveView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks studio, opened from the main studio's player (studio button) for a project the JS app opened through
 * DriveBridge: its beat (12 s) and two recordings (6 s, 4 s) are on the device, mixed through the MixAudio stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksScreenTest {
    private static final String SEED = "{'projects': [{'id': 1, 'title': 'Song'}], 'assets': ["
            + "{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT', 'title': 'Beat', 'metadata': {'localFileName': 'beat.wav'}},"
            + "{'id': 21, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 1', 'metadata': {'localFileName': 'take1.wav'}},"
            + "{'id': 22, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 2', 'metadata': {'localFileName': 'take2.wav'}}]}";

    private TracksStudioScreen screen;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        screen = new TracksStudioScreen(SEED);
        activity = screen.activity;
        screen.wav("beat.wav", TracksStudioScreen.clicks(12));
        screen.wav("take1.wav", TracksStudioScreen.clicks(6));
        screen.wav("take2.wav", TracksStudioScreen.clicks(4));
        screen.open(1);
        list = screen.view(R.id.fst_recycler);
        screen.idle();
    }

    @After
    public void close() throws ReflectiveOperationException {
        screen.close();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Lets the mix play on the wall clock, then runs the player's progress polls. */
    private static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) screen.view(id)).getText().toString();
    }

    private View row(int i, int id) {
        return list.getChildAt(i).findViewById(id);
    }

    private void clickRow(int i, int id) throws InterruptedException {
        row(i, id).performClick();
        screen.idle();
    }

    private String rowText(int i) {
        return ((TextView) row(i, R.id.it_name)).getText() + " " + ((TextView) row(i, R.id.it_track_end_time)).getText();
    }

    private static void drag(SeekBar seek, int progress) {
        seek.setProgress(progress);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, progress, true);
    }

    private <T extends DialogFragment> T dialog(Class<T> type) {
        for (Fragment fragment : shown().getParentFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private String calls() {
        return screen.jsApp.getReceivedCalls().toString();
    }

    @Test
    public void opensWithTheProjectNameAndARowPerTrack() {
        assertEquals("Song", text(R.id.fst_project_name));
        assertEquals(3, list.getChildCount());
        assertEquals("Beat 0:12", rowText(0));
        assertEquals("Take 1 0:06", rowText(1));
        assertEquals("Take 2 0:04", rowText(2));
        assertEquals("0:12", text(R.id.fst_mixed_track_end_time));
    }

    @Test
    public void playPauseSeekAndRewindTheMix() throws InterruptedException {
        screen.click(R.id.fst_play_btn);
        assertTrue(screen.view(R.id.fst_play_btn).isActivated());
        assertTrue(MixAudioState.playing());
        assertEquals("beat and both recordings", 3, MixAudioState.tracks());
        pass(1100);
        String position = text(R.id.fst_mixed_track_progress_time);
        assertTrue("progress moves: " + position, ((SeekBar) screen.view(R.id.fst_track_progress)).getProgress() >= 1);

        screen.click(R.id.fst_play_btn);
        assertFalse(screen.view(R.id.fst_play_btn).isActivated());
        assertFalse(MixAudioState.playing());
        pass(1100);
        assertEquals("paused, it stays", position, text(R.id.fst_mixed_track_progress_time));

        drag(screen.view(R.id.fst_track_progress), 7);
        screen.click(R.id.fst_backward_btn);
        screen.click(R.id.fst_play_btn);
        assertEquals("back by rewind_step_millis from 0:07", "0:02", text(R.id.fst_mixed_track_progress_time));
        screen.click(R.id.fst_play_btn);
        screen.click(R.id.fst_forward_btn);
        screen.click(R.id.fst_play_btn);
        assertEquals("0:07", text(R.id.fst_mixed_track_progress_time));
        screen.click(R.id.fst_play_btn);
        screen.click(R.id.fst_forward_btn);
        screen.click(R.id.fst_play_btn);
        assertEquals("forward within a step of the end wraps to the start", "0:00", text(R.id.fst_mixed_track_progress_time));
    }

    @Test
    public void eachRowSetsItsTrackInTheMixer() throws InterruptedException {
        clickRow(1, R.id.it_play_btn);
        assertTrue(MixAudioState.playing());
        assertEquals("only the chosen track is in the mixer", 1, MixAudioState.tracks());
        screen.click(R.id.fst_play_btn);
        screen.click(R.id.fst_play_btn);
        assertEquals("play starts the whole mix again", 3, MixAudioState.tracks());
        assertTrue(MixAudioState.playing());
        assertEquals("the rows show the whole mix", View.VISIBLE, row(1, R.id.it_solo_btn).getVisibility());

        drag((SeekBar) row(1, R.id.it_volume_seek_bar), 20);
        screen.idle();
        assertEquals(20, MixAudioState.volume(1));
        clickRow(2, R.id.it_mute_btn);
        assertEquals(0, MixAudioState.volume(2));
        assertTrue("muting during the mix keeps it playing", MixAudioState.playing());
        assertEquals(50, MixAudioState.volume(0));


        clickRow(2, R.id.it_loop_btn);
        assertEquals(View.VISIBLE, row(2, R.id.it_loop_range).getVisibility());
        assertArrayEquals("the row's loop spans its track", new double[]{0, 4000}, MixAudioState.loop(2), 0);
        assertArrayEquals("other tracks keep no loop", new double[]{-1, -1}, MixAudioState.loop(1), 0);

        screen.click(R.id.fst_play_btn);
        clickRow(1, R.id.it_play_btn);
        assertTrue(MixAudioState.playing());
        clickRow(1, R.id.it_mute_btn);
        assertFalse("muting the track that plays alone stops it", MixAudioState.playing());
    }

    @Test
    public void duringTheWholeMixEachRowShowsSoloWhichReachesTheMixer() throws InterruptedException {
        screen.click(R.id.fst_play_btn);
        assertEquals(View.VISIBLE, row(0, R.id.it_solo_btn).getVisibility());
        assertEquals("no single play during the mix", View.GONE, row(0, R.id.it_play_btn).getVisibility());
        clickRow(0, R.id.it_solo_btn);
        assertEquals(50, MixAudioState.volume(0));
        assertEquals("solo silences the others", 0, MixAudioState.volume(1));
        screen.click(R.id.fst_play_btn);
        assertEquals("paused: solo hidden", View.GONE, row(0, R.id.it_solo_btn).getVisibility());
        assertEquals(View.VISIBLE, row(0, R.id.it_play_btn).getVisibility());
    }

    @Test
    public void masterVolumeRepeatAndLoopAll() throws InterruptedException {
        screen.click(R.id.fst_play_btn);
        screen.click(R.id.vpv_volume_btn);
        View popup = screen.view(R.id.volume_seek_view);
        assertEquals(View.VISIBLE, popup.getVisibility());
        drag(popup.findViewById(R.id.seek_volume), 80);
        screen.idle();
        assertEquals(80, MixAudioState.volume(0));
        assertEquals(80, MixAudioState.volume(2));

        drag(screen.view(R.id.fst_track_progress), 11);
        pass(1500);
        assertFalse("the end stops the mix", screen.view(R.id.fst_play_btn).isActivated());

        screen.click(R.id.fst_repeat_btn);
        assertTrue(screen.view(R.id.fst_repeat_btn).isActivated());
        screen.click(R.id.fst_play_btn);
        drag(screen.view(R.id.fst_track_progress), 11);
        pass(1500);
        assertTrue("repeat starts over", screen.view(R.id.fst_play_btn).isActivated());
        assertEquals("0:00", text(R.id.fst_mixed_track_progress_time));

        screen.click(R.id.fst_loop_btn);
        assertTrue(screen.view(R.id.fst_loop_btn).isActivated());
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, row(i, R.id.it_loop_range).getVisibility());
        }
        assertArrayEquals(new double[]{0, 6000}, MixAudioState.loop(1), 0);
    }

    @Test
    public void aDraggedRowMovesItsTrackAndTheOrderReachesTheJsSideOnLeaving() throws InterruptedException {
        clickRow(1, R.id.it_loop_btn);
        longPressAndDrag(list.getChildAt(2), list.getChildAt(1));
        assertEquals("Take 2 0:04", rowText(1));
        assertEquals("Take 1 0:06", rowText(2));
        screen.click(R.id.fst_play_btn);
        assertArrayEquals("the loop follows its row", new double[]{0, 6000}, MixAudioState.loop(2), 0);

        activity.getOnBackPressedDispatcher().onBackPressed();
        screen.idle();
        assertTrue(shown() instanceof MainStudioFragment);
        assertTrue(calls(), java.util.regex.Pattern.compile("updateAsset \\[\\{id=22\\.0[^]]*order_id=1\\.0").matcher(calls()).find());
        assertTrue(calls(), java.util.regex.Pattern.compile("updateAsset \\[\\{id=21\\.0[^]]*order_id=2\\.0").matcher(calls()).find());
    }

    /** A long press on one row's name line (the wave below keeps its touches), then a move up over another row. */
    private void longPressAndDrag(View from, View to) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        float y = from.getTop() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000 + i * 20, MotionEvent.ACTION_MOVE, 50, y + (to.getTop() - y) * i / 10, 0));
            screen.idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 1300, MotionEvent.ACTION_UP, 50, to.getTop(), 0));
        screen.idle();
    }

    @Test
    public void renamingTheSelectedRowRefusesAnEmptyNameThenSendsTheNewOne() throws InterruptedException {
        clickRow(1, R.id.it_main_layout);
        assertEquals("the selected track's name heads the player", "Take 1", text(R.id.fst_project_name));
        clickRow(1, R.id.it_name);
        RenameBottomSheet sheet = dialog(RenameBottomSheet.class);
        EditText input = sheet.requireView().findViewById(R.id.bsr_input);
        input.setText("");
        sheet.requireView().findViewById(R.id.bsr_save).performClick();
        assertEquals(activity.getString(R.string.validator_empty_error), input.getError().toString());

        input.setText("Verse");
        sheet.requireView().findViewById(R.id.bsr_save).performClick();
        screen.idle();
        assertEquals("Verse", text(R.id.fst_project_name));
        assertEquals("Verse 0:06", rowText(1));
        assertTrue(calls(), calls().contains("updateAsset [{id=21.0, type=PROJECT_RECORDING, title=Verse"));
    }

    @Test
    public void deletingAfterConfirmingTellsTheJsSideAndTheLastButOneClosesTheScreen() throws InterruptedException {
        clickRow(2, R.id.widget_delete);
        dialog(ConfirmationDialog.class).requireView().findViewById(R.id.dc_confirm).performClick();
        screen.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(calls(), calls().contains("deleteAsset [22.0]"));
        assertTrue(shown() instanceof TracksStudioFragment);

        clickRow(1, R.id.widget_delete);
        dialog(ConfirmationDialog.class).requireView().findViewById(R.id.dc_confirm).performClick();
        pass(300);
        screen.idle();
        assertTrue(calls(), calls().contains("deleteAsset [21.0]"));
        assertTrue("back in the main studio", shown() instanceof MainStudioFragment);
    }

    @Test
    public void theCastButtonRoutesTheOutput() throws InterruptedException {
        screen.click(R.id.fst_cast_btn);
        View sheet = activity.getSupportFragmentManager()
                .findFragmentByTag("com.qualera.tully.redesign.dialogs.bottom_sheet.AudioCastBottomSheet").requireView();
        sheet.findViewById(R.id.bsac_spe).performClick();
        assertTrue(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void theSavedLatencyOffsetLeadsTheRecordingsNotTheBeat() throws InterruptedException {
        PreferenceUtil.getPref(activity).edit().putInt("LATENCY_OFFSET_MS", 120).commit();
        screen.click(R.id.fst_play_btn);
        assertEquals(0, MixAudioState.lead(0));
        assertEquals(120, MixAudioState.lead(1));
        assertEquals(120, MixAudioState.lead(2));
    }

    @Test
    public void aRefusedMicrophoneReachesTheStudioThroughTheActivity() throws InterruptedException {
        screen.click(R.id.fst_record_btn);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_error_message), ShadowToast.getTextOfLatestToast());
    }

    private CatWaveView wave(int row) {
        return list.getChildAt(row).findViewById(R.id.it_waves);
    }

    /** The wave analyses started since the last call, for the given action (ACTION_AUDIO_PROJECT_RECORDING, ...). */
    private List<Intent> analyses(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (action.equals(next.getStringExtra("ACTION"))) found.add(next);
        }
        return found;
    }

    @Test
    public void takesWithoutStoredWavesAreAnalysedStoredAndShownThenReadBackOnReopening() throws Exception {
        List<Intent> started = analyses("ACTION_AUDIO_PROJECT_RECORDING");
        assertEquals(1, started.size());
        Robolectric.buildService(AudioAnalyzeService.class, started.get(0)).create().startCommand(0, 1);
        for (int wait = 0; wave(2).getRawData().length == 0 && wait < 100; wait++) screen.idle();
        assertEquals(6 * 20, wave(1).getRawData().length);
        assertEquals(4 * 20, wave(2).getRawData().length);
        assertTrue(wave(1).getRawData()[0] > 60);
        assertEquals(0, wave(1).getRawData()[5]);

        activity.getSupportFragmentManager().popBackStack();
        screen.idle();
        screen.click(R.id.studio_button_PD);
        list = screen.view(R.id.fst_recycler);
        screen.idle();
        assertEquals(6 * 20, wave(1).getRawData().length);
        assertEquals(4 * 20, wave(2).getRawData().length);
        assertEquals(List.of(), analyses("ACTION_AUDIO_PROJECT_RECORDING"));
    }

    /** Starts recording with the given button, the microphone permission granted. */
    private void startRecording(int button) throws InterruptedException {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.findViewById(button).performClick();
        screen.idle();
        assertTrue(activity.findViewById(button).isActivated());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fst_recording_container).getVisibility());
    }

    /** Records a little over a second, then stops with the same button and waits for the take's row. */
    private void stopRecording(int button) throws InterruptedException {
        Thread.sleep(1200);
        SystemClock.sleep(1000);  // past the buttons' double-click block
        activity.findViewById(button).performClick();
        for (int wait = 0; list.getAdapter().getItemCount() < 4 && wait < 50; wait++) screen.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.fst_recording_container).getVisibility());
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void recordAddsATakeToTheList() throws Exception {
        startRecording(R.id.fst_record_btn);
        stopRecording(R.id.fst_record_btn);
        String call = screen.jsApp.getReceivedCalls().stream().filter(c -> c.startsWith("createProjectAsset")).findFirst().orElse("none");
        assertTrue(call, call.contains("PROJECT_RECORDING") && call.contains("Recording 1"));
    }

    @Test
    public void recordWhilePlayingStartsTheMixAndRecords() throws Exception {
        startRecording(R.id.fst_record_play_btn);
        assertTrue(MixAudioState.playing());
        assertEquals(3, MixAudioState.tracks());
        stopRecording(R.id.fst_record_play_btn);
        assertFalse(MixAudioState.playing());
    }
}
