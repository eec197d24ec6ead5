package com.qualera.tully.redesign.controller.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.App;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.redesign.controller.ControllerConfiguration;
import com.qualera.tully.redesign.controller.VCAction;
import com.qualera.tully.redesign.dialogs.bottom_sheet.RenameBottomSheet;
import com.qualera.tully.redesign.viewmodel.studio.TracksStudioViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import jsapp.JsAppStandIn;
import kotlin.Unit;

/**
 * The tracks studio's screen (fragment_studio_tracks) driven by its controller, as TracksStudioFragment hands it its
 * view, with a project whose beat and recordings the JS side holds.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksScreenTest {
    private final List<VCAction> actions = new ArrayList<>();
    private ActivityController<MainActivity> started;
    private MainActivity activity;
    private JsAppStandIn jsApp;
    private View screen;
    private RecyclerView list;
    private TrackStudioViewController controller;

    @Before
    public void open() throws Exception {
        // Created, not yet started: the controllers join the screen's lifecycle before it starts, as in onViewCreated.
        started = Robolectric.buildActivity(MainActivity.class).create();
        activity = started.get();
        PreferenceUtil.getPref(activity).edit().clear().commit();
        jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
        jsApp.seed(TracksAudioControllerTest.SEED);
        TracksAudioControllerTest.wavs(activity);
        TracksStudioViewModel viewModel = KoinJavaComponent.get(TracksStudioViewModel.class);
        viewModel.observeProject("1");
        idle();
        screen = LayoutInflater.from(activity).inflate(R.layout.fragment_studio_tracks, null);
        activity.setContentView(screen);
        controller = new TrackStudioViewController(new ControllerConfiguration(activity, activity, activity),
                viewModel.getProjectLiveData().getValue(), viewModel, action -> {
                    actions.add(action);
                    return Unit.INSTANCE;
                });
        controller.setContentView(screen);
        started.start().resume().visible();
        idle();
        list = screen.findViewById(R.id.fst_recycler);
    }

    @After
    public void close() {
        started.pause().stop().destroy();
    }

    private void idle() throws InterruptedException {
        TracksStudioTest.settle(list);
    }

    private String row(int i) {
        View row = list.getChildAt(i);
        return ((TextView) row.findViewById(R.id.it_name)).getText() + " " + ((TextView) row.findViewById(R.id.it_track_end_time)).getText();
    }

    @Test
    public void showsTheBeatThenEachRecordingWithNameAndEndTime() throws InterruptedException {
        idle();
        assertEquals(3, list.getChildCount());
        assertEquals("Beat 0:12", row(0));
        assertEquals("Take 1 0:06", row(1));
        assertEquals("Take 2 0:04", row(2));

        list.getChildAt(1).findViewById(R.id.it_main_layout).performClick();
        idle();
        assertEquals("the selected track's name heads the player", "Take 1", ((TextView) screen.findViewById(R.id.fst_project_name)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.it_track_audio_player_container).getVisibility());
    }

    @Test
    public void playPausesTheMixAndMuteSilencesOneTrack() throws InterruptedException {
        idle();
        View play = screen.findViewById(R.id.fst_play_btn);
        play.performClick();
        idle();
        assertTrue(play.isActivated());
        assertEquals(3, MixAudioState.tracks());
        assertTrue(MixAudioState.playing());

        list.getChildAt(1).findViewById(R.id.it_mute_btn).performClick();
        idle();
        assertEquals(0, MixAudioState.volume(1));
        assertEquals(50, MixAudioState.volume(2));

        play.performClick();
        idle();
        assertFalse(play.isActivated());
        assertFalse(MixAudioState.playing());
    }

    @Test
    public void deletingATrackAsksFirstThenTellsTheJsSide() throws InterruptedException {
        idle();
        list.getChildAt(2).findViewById(R.id.widget_delete).performClick();
        androidx.fragment.app.DialogFragment dialog = ((ShowConfirmationDialog) actions.get(actions.size() - 1)).getDialog();
        dialog.show(activity.getSupportFragmentManager(), "confirm");
        idle();
        dialog.requireView().findViewById(R.id.dc_confirm).performClick();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(jsApp.getReceivedCalls().toString(), jsApp.getReceivedCalls().contains("deleteAsset [22.0]"));
    }

    @Test
    public void renamingTheSelectedTrackShowsAndSendsTheNewName() throws InterruptedException {
        idle();
        list.getChildAt(1).findViewById(R.id.it_main_layout).performClick();
        idle();
        list.getChildAt(1).findViewById(R.id.it_name).performClick();
        assertTrue(((ShowBottomSheet) actions.get(actions.size() - 1)).getBottomSheet() instanceof RenameBottomSheet);
        controller.renameNewValue("Verse");
        idle();
        assertEquals("Verse", ((TextView) screen.findViewById(R.id.fst_project_name)).getText().toString());
        String calls = jsApp.getReceivedCalls().toString();
        assertTrue(calls, calls.contains("updateAsset") && calls.contains("Verse"));
    }
}
