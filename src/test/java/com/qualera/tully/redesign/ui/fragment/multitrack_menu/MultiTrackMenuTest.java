/*
 * Drives the tracks studio's multitrack menu under Robolectric and checks four things: the mix
 * list with its preview player and per-mix menu, the create-mix tab's refusal, and the change-beat
 * tab. Before each test, open() seeds the screen, writes local audio and opens project 1. Each
 * test then opens the menu through its toolbar button with openMenu(). The helpers list() and
 * tab() settle the main looper and lay out a RecyclerView before its children are read. openMenu()
 * sets the menu field, so it must run before list() or tab(), and close() tears the screen down
 * after each test.
 */
package com.qualera.tully.redesign.ui.fragment.multitrack_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.qualera.tully.App;
import com.qualera.tully.R;
import com.qualera.tully.redesign.ui.fragment.studio.TracksStudioScreen;
import com.qualera.tully.redesign.ui.view.TullyMediaController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The tracks studio's multitrack menu (its toolbar menu button), for a project whose beat and two takes are on the device. */
@RunWith(RobolectricTestRunner.class)
public class MultiTrackMenuTest {
    /**
     * Project 1 holds a beat, two recordings and two mixes, and only Mix 1 carries a file entry.
     * The single imported beat, Night, is what the change-beat tab offers.
     */
    private static final String SEED = "{'projects': [{'id': 1, 'title': 'Song'}], 'assets': ["
            + "{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT', 'title': 'Beat', 'metadata': {'localFileName': 'beat.wav'}},"
            + "{'id': 21, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 1', 'metadata': {'localFileName': 'take1.wav'}},"
            + "{'id': 22, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 2', 'metadata': {'localFileName': 'take2.wav'}},"
            + "{'id': 30, 'projectId': 1, 'type': 'PROJECT_MIX', 'title': 'Mix 1', 'metadata': {'localFileName': 'mix1.wav'},"
            + " 'file': {'fileName': 'mix1.wav', 'size': 16044, 'mediaUrl': 'http://127.0.0.1:9/files/mix1.wav'}},"
            + "{'id': 31, 'projectId': 1, 'type': 'PROJECT_MIX', 'title': 'Mix 2', 'metadata': {'localFileName': 'mix2.wav'}}],"
            + " 'beats': [{'id': 40, 'type': 'IMPORT_BEAT', 'title': 'Night', 'metadata': {'localFileName': 'night.wav'},"
            + " 'file': {'fileName': 'night.wav', 'size': 8044, 'mediaUrl': 'http://127.0.0.1:9/files/night.wav'}}]}";

    private TracksStudioScreen screen;
    private MultiTrackMenu menu;

    @Before
    public void open() throws Exception {
        screen = new TracksStudioScreen(SEED);
        // Audio is written for each local file name in the seed except mix2.wav, and all of it is
        // in place before open(1) loads project 1.
        screen.wav("beat.wav", TracksStudioScreen.samples(16000, 0));
        screen.wav("take1.wav", TracksStudioScreen.samples(8000, 1));
        screen.wav("take2.wav", TracksStudioScreen.samples(4000, 2));
        screen.wav("mix1.wav", TracksStudioScreen.samples(24000, 3));
        screen.wav("night.wav", TracksStudioScreen.samples(4000, 4));
        screen.open(1);
    }

    @After
    public void close() throws ReflectiveOperationException {
        screen.close();
    }

    private void openMenu() throws InterruptedException {
        screen.click(R.id.menu_button_TbV);
        // The fragment is looked up by the tag it was shown with. Laying its view out right away
        // gives the tab list child views that tab() can click.
        menu = (MultiTrackMenu) screen.activity.getSupportFragmentManager().findFragmentByTag("MultiTrackMenu");
        TracksStudioScreen.layOut(menu.requireView());
    }

    private RecyclerView list(int id) throws InterruptedException {
        // Idling first lets adapter updates posted by the last click reach the list before it is
        // laid out and its children read.
        screen.idle();
        RecyclerView list = menu.requireView().findViewById(id);
        TracksStudioScreen.layOut(list);
        return list;
    }

    private void tab(int position) throws InterruptedException {
        // Positions follow the tab list's order. The tests below rely on tab 1 being create mix
        // and tab 3 being change beat.
        list(R.id.fmm_menu).getChildAt(position).performClick();
        screen.idle();
    }

    @Test
    public void mixesTabListsTheProjectMixesPreviewsOneAndOpensItsMenu() throws Exception {
        openMenu();
        RecyclerView mixes = list(R.id.fmm_mix);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < mixes.getChildCount(); i++) {
            names.add(((TextView) mixes.getChildAt(i).findViewById(R.id.imf_name)).getText().toString());
        }
        // Rows keep the seed's order of PROJECT_MIX assets.
        assertEquals(List.of("Mix 1", "Mix 2"), names);

        mixes.getChildAt(0).findViewById(R.id.imf_play).performClick();
        screen.idle();
        TullyMediaController player = menu.requireView().findViewById(R.id.fhr_master_media_controller);
        assertTrue(player.isVisible());
        assertEquals("Mix 1", ((TextView) player.findViewById(R.id.textTrackName)).getText().toString());
        // 1500 ms of playback shows as 00:01, so the clock counts whole elapsed seconds. That
        // reading shows the preview kept playing rather than only starting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("the preview plays on", "00:01", ((TextView) player.findViewById(R.id.textTrackTimeCurrent)).getText().toString());

        mixes.getChildAt(0).findViewById(R.id.imf_menu).performClick();
        // The mix's menu button hands over to the React Native side. The last emitted device event
        // carries id 30 and the type of the first mix.
        RCTDeviceEventEmitter emitter = App.getInstance().getCurrentReactContext().getJSModule(RCTDeviceEventEmitter.class);
        RCTDeviceEventEmitter.Event event = emitter.getEmittedEvents().get(emitter.getEmittedEvents().size() - 1);
        assertEquals("EVENT_SHOW_ADVANCED_MENU_FOR_ASSET", event.eventName);
        assertEquals(30, ((WritableNativeMap) event.data).getInt("id"));
        assertEquals("PROJECT_MIX", ((WritableNativeMap) event.data).getString("assetType"));
    }

    @Test
    public void mixPreviewPlaysAtFullVolumeResumesAfterFocusLossAndIsReleasedWithTheMenu() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is set before the menu opens so that the preview's player is captured. The
        // last player created is the preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        openMenu();
        list(R.id.fmm_mix).getChildAt(0).findViewById(R.id.imf_play).performClick();
        screen.idle();
        ShadowMediaPlayer preview = players.get(players.size() - 1);
        // As on a device, a call the player's state does not allow puts it in error.
        preview.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        TullyMediaController player = menu.requireView().findViewById(R.id.fhr_master_media_controller);
        SeekBar volume = player.findViewById(R.id.seek_volume);
        // The listener is called directly, as for a user drag, and progress 100 maps to a left
        // volume of 1.0.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 100, true);
        assertEquals(1f, preview.getLeftVolume(), 0f);

        // The steps are pause, lose focus while paused, then play. Under EMULATE, a start that the
        // state does not allow would leave the player in error, so STARTED shows the resume went
        // through.
        player.findViewById(R.id.iconSmallPlayPause).performClick();
        menu.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        player.findViewById(R.id.iconSmallPlayPause).performClick();
        screen.idle();
        assertEquals("the paused preview resumes", ShadowMediaPlayer.State.STARTED, preview.getState());

        // END is the state of a released player, so dismissing the menu releases the preview.
        menu.dismiss();
        screen.idle();
        assertEquals(ShadowMediaPlayer.State.END, preview.getState());
    }

    @Test
    public void createMixIsRefusedWithFewerThanTwoAudibleTracks() throws Exception {
        // Row 0 is the beat, as the change-beat test shows, and rows 1 and 2 are the two takes.
        // Muting both leaves one audible track.
        RecyclerView tracks = screen.view(R.id.fst_recycler);
        tracks.getChildAt(1).findViewById(R.id.it_mute_btn).performClick();
        tracks.getChildAt(2).findViewById(R.id.it_mute_btn).performClick();
        screen.idle();
        openMenu();
        // Tab 2 is selected first so that the check below can show that refusing tab 1 returns
        // selection to tab 0, not to the last selected tab.
        tab(2);
        tab(1);
        assertEquals("select two or more files to create a mix", ShadowToast.getTextOfLatestToast());
        RecyclerView tabs = list(R.id.fmm_menu);
        assertTrue("back on the first tab alone", tabs.getChildAt(0).isSelected() && !tabs.getChildAt(2).isSelected());
        assertNull(screen.activity.getSupportFragmentManager().findFragmentByTag("AudioMixOutputFragment"));
    }

    @Test
    public void changeBeatTabGivesTheProjectTheChosenBeat() throws Exception {
        openMenu();
        tab(3);
        // Only the one imported beat, Night, is listed.
        RecyclerView beats = list(R.id.vmpcb_beats);
        assertEquals(1, beats.getChildCount());
        beats.getChildAt(0).findViewById(R.id.ibu_change_beat).performClick();
        screen.idle();
        assertFalse(menu.isAdded());
        String calls = screen.jsApp.getReceivedCalls().toString();
        // parentId reads 1.0 because numbers cross the React Native bridge as doubles.
        assertTrue(calls, calls.contains("createProjectAsset [{parentId=1.0, type=PROJECT_BEAT, file={name=Night.wav"));
        RecyclerView tracks = screen.view(R.id.fst_recycler);
        assertEquals("Night", ((TextView) tracks.getChildAt(0).findViewById(R.id.it_name)).getText().toString());
        // There are still three tracks because the new beat takes row 0 in place of the old one
        // instead of adding a row.
        assertEquals(3, tracks.getAdapter().getItemCount());
    }
}
