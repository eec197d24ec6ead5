/*
 * Checks the studio's player controls, output routing, text style panel, rhyme suggestions and
 * lyrics bot button on MainActivity under Robolectric, with ApiServer answering GraphQL and rhyme
 * requests. openProject(true) writes a silent 20 s WAV into the asset folder and gives
 * ShadowMediaPlayer its 20000 ms length, so the player's time moves with the main looper clock
 * that play() advances. It then opens project 1 with its beat asset through DriveModule and fires
 * the page-load callback by hand. Editor commands are checked through the WebView shadow's last
 * evaluated JavaScript. Page callbacks are driven through the registered JSInterface object, and
 * one test runs editor.html's own script in Rhino.
 */
package com.qualera.tully.redesign.controller.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.qualera.tully.App;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.TestPromise;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.approach.network.ApolloManager;
import com.qualera.tully.redesign.network.rest.request.RhymeRequest;
import com.qualera.tully.redesign.ui.view.richTextView.RichEditText;
import com.qualera.tully.redesign.ui.view.richTextView.RichWebView;
import com.reactlibrary.DriveModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import jsapp.JsAppStandIn;

/** The main studio's player, opened as the JS app opens it (DriveBridge.openProject) for a project whose 20 s beat is on the device. */
@RunWith(RobolectricTestRunner.class)
public class StudioPlayerTest {
    /**
     * Project 1 has beat asset 20 and project 2 has no assets, matching the two maps openProject()
     * builds.
     */
    private static final String SEED = "{'projects': [{'id': 1, 'title': 'Song', 'catalogId': 7}, {'id': 2, 'title': 'Empty'}],"
            + " 'assets': [{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT', 'title': 'Beat.wav', 'file': {'fileName': 'beat.wav', 'size': 20044}}],"
            + " 'accessToken': 'token', 'catalogId': 7}";

    private ApiServer server;
    private ActivityController<MainActivity> activityController;
    private MainActivity activity;
    private ReactContext reactContext;
    private DriveModule bridge;

    @Before
    public void start() throws IOException {
        server = ApiServer.start("token");
        ApolloManager.setServerUrl(server.graphqlUrl());
        // The rhyme list in rhymesOfTheLastWordAreListedAndAdded comes from this server.
        RhymeRequest.setBaseUrl(server.rhymeUrl());
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        // Kept so lyricsBotButtonSendsTheEditorsText can read the device events the studio emits.
        reactContext = App.getInstance().getCurrentReactContext();
        bridge = reactContext.getCatalystInstance().getNativeModule(DriveModule.class);
        JsAppStandIn.install(reactContext).seed(SEED);
    }

    @After
    public void stop() {
        activityController.pause().stop().destroy();
        server.stop();
    }

    private void openProject(boolean withBeat) throws IOException {
        if (withBeat) {
            // The file is written as 20.wav in the app's asset folder.
            File beat = new File(Utils.getDirectory(activity, Constants.ASSET_FOLDER), "20.wav");
            writeWav(beat, 20);
            // MediaInfo gives a duration of 20000 ms with no preparation delay, so the player is
            // ready as soon as it prepares.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beat.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
        }
        WritableNativeMap project = new WritableNativeMap();
        // true opens project 1, "Song", with its beat; false opens project 2, "Empty", with an
        // empty asset list.
        project.putInt("id", withBeat ? 1 : 2);
        project.putString("title", withBeat ? "Song" : "Empty");
        WritableNativeArray assets = new WritableNativeArray();
        if (withBeat) {
            WritableNativeMap asset = new WritableNativeMap();
            asset.putInt("id", 20);
            asset.putInt("projectId", 1);
            asset.putString("type", "PROJECT_BEAT");
            asset.putString("title", "Beat.wav");
            WritableNativeMap file = new WritableNativeMap();
            file.putString("fileName", "beat.wav");
            // 20044 is the size writeWav produces for 20 s: a 44-byte header plus 20 × 1000 data
            // bytes.
            file.putInt("size", 20044);
            asset.putMap("file", file);
            assets.pushMap(asset);
        }
        project.putArray("assets", assets);
        TestPromise promise = new TestPromise();
        bridge.openProject(project, promise);
        idle();
        assertTrue(promise.error, promise.resolved);
        RichWebView web = ((RichEditText) view(R.id.fsm_rich_edit_text)).getmEditor();
        // Robolectric loads no pages, so the editor's onPageFinished is called with the last
        // loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idle();
    }

    /** A silent 8-bit mono WAV at 1000 bytes a second. */
    static void writeWav(File file, int seconds) throws IOException {
        // The header takes 44 bytes and the data part takes seconds × 1000; every data byte is
        // left at zero.
        byte[] wav = new byte[44 + seconds * 1000];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        wav[16] = 16; wav[20] = 1; wav[22] = 1; wav[24] = (byte) 0xE8; wav[25] = 3; wav[28] = (byte) 0xE8; wav[29] = 3; wav[32] = 1; wav[34] = 8;
        System.arraycopy("data".getBytes(), 0, wav, 36, 4);
        // try-with-resources closes the stream even if the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(long millis) {
        // Moves the main looper clock forward, which is also what moves the shadow player's
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        // A missing view fails the test here with an assertion instead of a later
        // NullPointerException.
        assertNotNull(view);
        return view;
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View studioRoot() {
        // The studio is the fragment currently in main_container; its root view receives the
        // insets.
        Fragment studio = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        return studio.requireView();
    }

    private void keyboard(boolean shown) {
        // Dispatches insets with the IME type set to visible or hidden, as the soft keyboard's
        // appearing or closing would.
        ViewCompat.dispatchApplyWindowInsets(studioRoot(),
                new WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), shown).build());
        idle();
    }

    /** The lyrics come from the GraphQL stand-in on Apollo's threads. */
    private RichEditText awaitLyrics(String text) throws InterruptedException {
        RichEditText editor = view(R.id.fsm_rich_edit_text);
        // Waits up to 100 rounds of 50 ms for the text, draining the main looper each time; the
        // editor is returned either way, and callers' asserts report a miss.
        for (int i = 0; i < 100 && !editor.getHtml().contains(text); i++) {
            Thread.sleep(50);
            idle();
        }
        return editor;
    }

    private RichWebView.EditorJavaScriptInterface page() {
        RichWebView web = ((RichEditText) view(R.id.fsm_rich_edit_text)).getmEditor();
        return (RichWebView.EditorJavaScriptInterface) shadowOf(web).getJavascriptInterface("JSInterface");
    }

    private String lastScript() {
        // The JavaScript most recently evaluated on the editor's WebView, which is how each
        // command sent to the page is checked.
        return shadowOf(((RichEditText) view(R.id.fsm_rich_edit_text)).getmEditor()).getLastEvaluatedJavascript();
    }

    @Test
    public void openProjectShowsItsLyricsAndTheBeatPlayer() throws Exception {
        server.addProject(1, "Song");
        server.addLyrics(1, 7, "<p>Hello night</p>");
        openProject(true);
        RichEditText editor = awaitLyrics("Hello");
        assertTrue(editor.getHtml(), editor.getHtml().contains("Hello night"));
        assertEquals(View.GONE, view(R.id.fsp_lyrics_loader).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.player_PD).getVisibility());
        assertEquals(View.GONE, view(R.id.wBeat).getVisibility());
        assertEquals("Beat.wav", text(R.id.track_name_PD));
    }

    @Test
    public void playAndPauseTheProjectBeat() throws IOException {
        openProject(true);
        assertEquals(View.VISIBLE, view(R.id.player_PD).getVisibility());
        click(R.id.play_button_PD);
        // 2.5 s into the beat shows as "0:02", whole seconds only.
        play(2500);
        assertTrue(view(R.id.play_button_PD).isActivated());
        assertEquals("0:02", text(R.id.track_time_PD));

        click(R.id.play_button_PD);
        // While paused, the shown time stays at "0:02" even though the clock moves on by 2 s.
        play(2000);
        assertFalse(view(R.id.play_button_PD).isActivated());
        assertEquals("0:02", text(R.id.track_time_PD));
    }

    @Test
    public void playPausePlayWhileTheBeatPreparesPlaysItOncePrepared() throws IOException {
        // Each new shadow player follows Robolectric's emulated handling of calls made in invalid
        // states instead of ignoring them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        openProject(true);
        File beat = new File(Utils.getDirectory(activity, Constants.ASSET_FOLDER), "20.wav");
        // Registered again with a 1000 ms preparation delay, so the taps arrive while the beat is
        // still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beat.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20000, 1000));
        click(R.id.play_button_PD);
        click(R.id.play_button_PD);
        // The taps are play, pause, play; after 2500 ms, about 1500 ms has played once preparation
        // ends at 1000 ms, which shows as "0:01".
        click(R.id.play_button_PD);
        play(2500);
        assertTrue(view(R.id.play_button_PD).isActivated());
        assertEquals("0:01", text(R.id.track_time_PD));
    }

    @Test
    public void repeatAndRewind() throws IOException {
        openProject(true);
        click(R.id.repeat_button_PD);
        assertTrue(view(R.id.repeat_button_PD).isActivated());

        click(R.id.play_button_PD);
        play(1000);
        click(R.id.forward_button_PD);
        // Forward from about 0:01 shows 0:06, a 5 s jump.
        assertEquals("0:06", text(R.id.track_time_PD));
        click(R.id.backward_button_PD);
        // Backward from 0:06 shows 0:01, a 5 s jump back.
        assertEquals("0:01", text(R.id.track_time_PD));
    }

    @Test
    public void volumePopupSetsTheVolumeAndMuteTogglesIt() throws IOException {
        openProject(true);
        click(R.id.volume_button_PD);
        View popup = view(R.id.fsm_volume_seek);
        assertEquals(View.VISIBLE, popup.getVisibility());
        SeekBar seek = popup.findViewById(R.id.seek_volume);
        // The listener is called directly with fromUser true, as a drag to 30 would call it.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30, true);
        idle();

        click(R.id.mute_button_PD);
        assertTrue(view(R.id.mute_button_PD).isActivated());
        click(R.id.mute_button_PD);
        assertFalse(view(R.id.mute_button_PD).isActivated());
        click(R.id.volume_button_PD);
        // Muting and unmuting brings the popup back with the earlier level of 30.
        assertEquals(30, seek.getProgress());
    }

    @Test
    public void outputRoutingFromTheCastSheet() throws IOException {
        openProject(true);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        click(R.id.cast_button_PD);
        // Choosing bsac_spe turns the speakerphone on.
        castTo(R.id.bsac_spe);
        assertTrue(audio.isSpeakerphoneOn());

        click(R.id.cast_button_PD);
        castTo(R.id.bsac_hed);
        // Choosing bsac_hed brings up the "Connect headphones" dialog.
        assertEquals("Connect headphones", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private void castTo(int id) {
        // The cast sheet is found by its class name used as the fragment tag.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("com.qualera.tully.redesign.dialogs.bottom_sheet.AudioCastBottomSheet");
        sheet.requireView().findViewById(id).performClick();
        idle();
    }

    @Test
    public void textStylesReachTheEditorAndItsStateLightsThePanel() throws Exception {
        openProject(true);
        keyboard(true);
        assertEquals(View.VISIBLE, view(R.id.vspwk_player_with_keyboard).getVisibility());
        click(R.id.vspwk_font_btn);
        View panel = view(R.id.vspwts_player_with_text_style);
        assertEquals(View.VISIBLE, panel.getVisibility());

        panel.findViewById(R.id.vspwts_bold_btn).performClick();
        // Each style button sends its RE command to the page.
        assertEquals("javascript:RE.setBold();", lastScript());
        panel.findViewById(R.id.vspwts_large_size_btn).performClick();
        assertEquals("javascript:RE.setFontSize('6');", lastScript());

        // Cleared first, so a lit button afterwards can only come from the callback below.
        panel.findViewById(R.id.vspwts_bold_btn).setActivated(false);
        // The callback text carries BOLD in its prefix ahead of the HTML, and the panel lights
        // Bold from it.
        page().callback(URLEncoder.encode("BOLD~!~!~!BOLD~!~!~!~!~!~!~!~!~!<b>la</b>", "UTF-8").replace("+", "%20"));
        idle();
        assertTrue(panel.findViewById(R.id.vspwts_bold_btn).isActivated());
        // The page's own style report, with bold selected, must leave Bold lit.
        pageReportsStyle("bold");
        idle();
        assertTrue("the page's style report keeps Bold on", panel.findViewById(R.id.vspwts_bold_btn).isActivated());
    }

    /** Runs editor.html's own RE.reportStyle, in a document whose selection has the given style, calling the editor's JSInterface. */
    private void pageReportsStyle(String style) throws IOException {
        String html;
        try (InputStream in = activity.getAssets().open("editor.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            // Level -1 runs Rhino in interpreted mode, with no classes generated for the script.
            js.setOptimizationLevel(-1);
            Scriptable scope = js.initStandardObjects();
            // The editor's interface object is exposed to the script as the global JSInterface,
            // the name the WebView registers it under.
            ScriptableObject.putProperty(scope, "JSInterface", org.mozilla.javascript.Context.javaToJS(page(), scope));
            // A minimal editor and document: listeners are ignored, queryCommandValue answers '',
            // and queryCommandState is true only for the given style.
            js.evaluateString(scope, "var editor = {addEventListener: function () {}}; var document = {addEventListener: function () {},"
                    + " getElementById: function () { return editor; }, queryCommandValue: function () { return ''; },"
                    + " queryCommandState: function (c) { return c == '" + style + "'; }};", "document", 1, null);
            // Only the body of the first script block runs; the +8 skips the eight characters of
            // "<script>".
            js.evaluateString(scope, html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>")), "editor.html", 1, null);
            js.evaluateString(scope, "RE.reportStyle();", "report", 1, null);
        } finally {
            // Paired with enter() in finally, so the Rhino context is released even when a script
            // throws.
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void rhymesOfTheLastWordAreListedAndAdded() throws Exception {
        openProject(true);
        keyboard(true);
        click(R.id.vspwk_rhyme_mode_btn);
        // Reported as if the page had found "cat" as the last word of the lyrics.
        page().lastWordOfLyrics("cat");
        RecyclerView list = view(R.id.vspwts_rv_rhymes_suggestion);
        // Waits up to 100 rounds of 50 ms for at least two suggestions to arrive from the server.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> words = new ArrayList<>();
        list.measure(0, 0);
        // Robolectric does no layout on its own, so the list is measured and laid out 2000 × 200
        // to create its child views.
        list.layout(0, 0, 2000, 200);
        for (int i = 0; i < list.getChildCount(); i++) {
            words.add(((TextView) list.getChildAt(i).findViewById(R.id.it_text)).getText().toString());
        }
        assertEquals(List.of("bat", "hat", "sat", "at", "chat", "flat", "that", "combat", "acrobat"), words);

        // Child 1 is "hat", and tapping it sends a script that contains the word.
        list.getChildAt(1).performClick();
        assertTrue(lastScript(), lastScript().contains("hat"));

        shadowOf((android.net.ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network, reporting "day" hides the suggestion list instead of filling it.
        page().lastWordOfLyrics("day");
        idle();
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void lyricsBotButtonSendsTheEditorsText() throws Exception {
        server.addProject(1, "Song");
        server.addLyrics(1, 7, "<p>Hello night</p>");
        openProject(true);
        RichEditText editor = awaitLyrics("Hello");
        keyboard(true);
        click(R.id.vspwk_lyrics_bot_btn);
        assertEquals("javascript:RE.getText();", lastScript());
        // The callback gets a JSON-quoted string, as evaluateJavascript hands back a string
        // result; the emitted text has no quotes.
        shadowOf(editor.getmEditor()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Hello night\"");
        RCTDeviceEventEmitter emitter = reactContext.getJSModule(RCTDeviceEventEmitter.class);
        // Only the latest emitted event is checked.
        RCTDeviceEventEmitter.Event event = emitter.getEmittedEvents().get(emitter.getEmittedEvents().size() - 1);
        assertEquals("EVENT_SHOW_LYRICS_BOT_MENU", event.eventName);
        assertEquals("Hello night", ((WritableNativeMap) event.data).getString("text"));
    }

    @Test
    public void keyboardPlayerFollowsTheProjectAudio() throws IOException {
        openProject(false);
        // Without a beat, wBeat is shown in place of the beat player.
        assertEquals(View.VISIBLE, view(R.id.wBeat).getVisibility());
        keyboard(true);
        assertEquals(View.VISIBLE, view(R.id.wBeat).getVisibility());
        // Showing the keyboard keeps wBeat and does not bring up the keyboard player.
        assertEquals(View.GONE, view(R.id.vspwk_player_with_keyboard).getVisibility());
    }
}
