package com.qualera.tully.redesign.controller.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualera.tully.App;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.FirebaseDataModels.Project;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.redesign.controller.ControllerConfiguration;
import com.qualera.tully.redesign.controller.VCAction;
import com.qualera.tully.redesign.controller.studio.players.CreateProject;
import com.qualera.tully.redesign.controller.studio.players.RecordingFileCreated;
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import jsapp.JsAppStandIn;
import kotlin.Unit;

/**
 * Recording a take with RecordingController as the studios build it (the studio's configuration and
 * MainStudioViewModel from Koin) through the SuperRecorder stand-in, which records silence by the real clock.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTakeTest {
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private final List<VCAction> actions = new ArrayList<>();
    private MainActivity activity;
    private JsAppStandIn jsApp;
    private MainStudioViewModel viewModel;
    private ControllerConfiguration configuration;
    private RecordingController recorder;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
        jsApp.seed("{'projects': [{'id': 1, 'title': 'Song'}]}");
        viewModel = KoinJavaComponent.get(MainStudioViewModel.class);
        configuration = new ControllerConfiguration(activity, activity, activity);
        recorder = new RecordingController(configuration, viewModel, action -> {
            actions.add(action);
            return Unit.INSTANCE;
        });
    }

    private void record(String projectId, long millis) throws InterruptedException {
        recorder.toggleRecording(true, projectId, 250);
        Thread.sleep(millis);
        main.idle();
    }

    @Test
    public void aTakeIsSavedAsAWavOfItsLengthAndSentToTheJsSide() throws Exception {
        View container = activity.getLayoutInflater().inflate(R.layout.view_recording_container, null);
        container.setVisibility(View.GONE);
        RecordingContainerViewController levels = new RecordingContainerViewController(configuration, viewModel);
        levels.setContainerView(container);
        levels.show();

        record("1", 1300);
        assertEquals(View.VISIBLE, container.getVisibility());
        String shown = ((TextView) container.findViewById(R.id.recording_time_end_PD)).getText().toString();
        assertTrue("elapsed time shown: " + shown, shown.matches("0:0[1-4]"));
        recorder.toggleRecording(false, "1", 0);
        levels.hide();

        assertEquals(1, actions.size());
        RecordingFileCreated created = (RecordingFileCreated) actions.get(0);
        assertEquals(new File(Utils.getDirectory(activity, Constants.ASSET_FOLDER), created.getRecordingKey() + ".wav"),
                created.getRecordingFile());
        assertEquals(250, created.getDeltaStart());
        AudioFileFormat wav = AudioSystem.getAudioFileFormat(created.getRecordingFile());
        assertEquals(16, wav.getFormat().getSampleSizeInBits());
        double seconds = wav.getFrameLength() / wav.getFormat().getFrameRate();
        assertTrue("recorded " + seconds + " s", seconds >= 1.3 && seconds < 5);
        assertEquals(View.GONE, container.getVisibility());

        // The studio hands the file to its view model, which files it with the project on the JS side.
        Project project = new Project();
        project.setId("1");
        viewModel.createRecordingModel(activity.getResources(), project, created);
        String call = jsApp.getReceivedCalls().get(jsApp.getReceivedCalls().size() - 1);
        assertTrue(call, call.startsWith("createProjectAsset"));
        assertTrue(call, call.contains("PROJECT_RECORDING") && call.contains("Recording 1.wav"));
    }

    @Test
    public void aTakeWithoutAProjectAsksForOneOnceAtOneSecond() throws Exception {
        record(null, 1100);
        main.idleFor(Duration.ofMillis(200));
        assertEquals(List.of(CreateProject.Companion.recordingAction()), actions);
        recorder.toggleRecording(false, null, 0);
    }

    @Test
    public void aTakeShorterThanASecondIsRefused() throws Exception {
        record("1", 300);
        recorder.toggleRecording(false, "1", 0);

        assertEquals(activity.getString(R.string.recording_error_duration_less_then_1sec),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Boolean.TRUE, viewModel.getLiveRecordingError().getValue());
    }
}
