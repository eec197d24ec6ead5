/*
 * Robolectric tests that start MainActivity and take the React context and the DriveModule
 * instance from it. Before each test they install jsApp on that context, seed it with SEED and
 * register BridgeListeners. Each test drives native requests through ReactJSHelper or feeds maps
 * straight into the bridge. It then compares listeners.events, jsApp's received calls or the
 * emitter's events with an exact ordered list. The listeners are unregistered after each test
 * because they are installed through static setters.
 */
package com.qualera.tully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.qualera.tully.FirebaseDataModels.AudioFile;
import com.qualera.tully.FirebaseDataModels.Project;
import com.qualera.tully.FirebaseDataModels.Recording;
import com.qualera.tully.Utils.ReactEventHelper;
import com.qualera.tully.Utils.ReactJSHelper;
import com.qualera.tully.redesign.Studio.Model.Lyrics;
import com.qualera.tully.redesign.firebase.models.Mix;
import com.reactlibrary.DriveModule;
import com.reactlibrary.model.PatchUserModel;
import com.reactlibrary.model.SubscriptionModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jsapp.JsAppStandIn;

/** Native code asks the JS side for data through ReactJSHelper; the JS side answers through DriveBridge. */
@RunWith(RobolectricTestRunner.class)
public class DataRoundTripTest {
    /**
     * Project 1 owns assets 20 to 22 and project 2 owns none, which is why project lists show "2
     * Second assets []". The lyrics asset has content instead of a title.
     */
    private static final String SEED = "{'projects': [{'id': 1, 'title': 'First', 'catalogId': 7}, {'id': 2, 'title': 'Second'}],"
            + " 'beats': [{'id': 10, 'type': 'FREE_BEAT', 'title': 'Boom.mp3'}, {'id': 11, 'type': 'IMPORT_BEAT', 'title': 'Mine.wav'}],"
            + " 'assets': [{'id': 20, 'projectId': 1, 'type': 'PROJECT_BEAT', 'title': 'Beat.mp3'},"
            + " {'id': 21, 'projectId': 1, 'type': 'PROJECT_RECORDING', 'title': 'Take 1.m4a'},"
            + " {'id': 22, 'projectId': 1, 'type': 'PROJECT_LYRICS', 'content': 'Hello'}],"
            + " 'profile': {'email': 'ann@example.com', 'first_name': 'Ann', 'account': {'max_storage': 1000}},"
            + " 'accessToken': 'token-1', 'catalogId': 7}";

    /**
     * JUnit makes a new test instance per method, so events start empty in every test.
     */
    private final BridgeListeners listeners = new BridgeListeners();
    private final ReactJSHelper js = new ReactJSHelper();
    private ReactContext reactContext;
    private DriveModule bridge;
    private JsAppStandIn jsApp;

    @Before
    public void start() {
        // setup runs the activity through its start-up lifecycle before the React context is read
        // from App.
        Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = App.getInstance().getCurrentReactContext();
        bridge = reactContext.getCatalystInstance().getNativeModule(DriveModule.class);
        // jsApp is installed before seeding and before any ReactJSHelper call, since it answers
        // those calls.
        jsApp = JsAppStandIn.install(reactContext);
        jsApp.seed(SEED);
        listeners.register();
    }

    @After
    public void stop() {
        listeners.unregister();
    }

    private static Project project(String id, String name) {
        Project project = new Project();
        project.setId(id);
        project.setProject_name(name);
        // Catalog 7 matches the catalog selected in the seed.
        project.setCatalogId(7);
        return project;
    }

    private static Recording recording(String id, String name) {
        Recording recording = new Recording();
        recording.setId(id);
        recording.setName(name);
        // The created asset's title comes out as the name plus this extension, "Take 2.m4a" in the
        // expected lines.
        recording.setTid("a1.m4a");
        recording.setLocalPath("/sdcard/a1.m4a");
        recording.setSize(2048);
        return recording;
    }

    @Test
    public void listsReachTheStudioFromTheJsSide() {
        // Each request gives one callback, except getProjectAssets, which reaches both the assets
        // and the mix listeners.
        js.getAllProjects(false);
        js.getAllBeats(true);
        js.getProject("1");
        js.getProjectAssets("1", false);
        // Assets 20 to 22 of project 1 in seed order, shared by several expected lines.
        String assets = "[20 PROJECT_BEAT Beat.mp3, 21 PROJECT_RECORDING Take 1.m4a, 22 PROJECT_LYRICS Hello]";
        assertEquals(List.of(
                "studio.projects [1 First assets " + assets + ", 2 Second assets []]",
                "studio.beats [10 FREE_BEAT Boom.mp3, 11 IMPORT_BEAT Mine.wav]",
                "studio.project 1 First assets " + assets,
                "assets.updateProjectAssets " + assets,
                "mix.updateProjectAssets " + assets), listeners.events);
    }

    @Test
    public void projectIsCreatedRenamedRolledBackAndDeleted() {
        // The new project first appears with id -1 and is then replaced by id 23, one above the
        // highest seeded id, 22.
        js.createProject("Song");
        js.updateProjectName(project("23", "Renamed"));
        // With the server failing, the rename to Again is rolled back, and the listener gets
        // setNewProject with the last good state, Renamed.
        jsApp.setServerError("Offline");
        js.updateProjectName(project("23", "Again"));
        jsApp.setServerError(null);
        js.deleteProject("23");
        assertEquals(List.of(
                "assets.setNewProject -1 Song",
                "assets.updateProjectWithFakeId -1 -> 23 Song",
                "assets.updateProject 23 Renamed assets []",
                "assets.setNewProject 23 Renamed assets []",
                "assets.deleteProject 23"), listeners.events);
        // The seed had two projects; 23 was added and then deleted, so two remain.
        assertEquals(2, jsApp.getProjects().size());
    }

    @Test
    public void assetIsCreatedUploadedRenamedAndDeleted() {
        // The recording starts with id -1 and the beat below with -2, before ids 23 and 24 replace
        // them.
        js.updateProjectAssets(project("1", "First"), recording("local-1", "Take 2"), false);
        js.updateRecordingName(project("1", "First"), recording("23", "Take 3"), false);
        // The assets listener receives a null type for this deletion, as the expected
        // "deleteProjectAsset 23 null" line records.
        js.deleteAsset("23");
        AudioFile beat = new AudioFile();
        beat.setTitle("Loop");
        beat.setTid("b1.wav");
        beat.setLocalPath("/sdcard/b1.wav");
        // The beat's title becomes Loop plus the tid's extension, with type IMPORT_BEAT; after
        // upload, the file update goes to the assets, beat and mix listeners alike.
        js.updateBeatAssets(beat);
        assertEquals(List.of(
                "assets.updateAssets -1 PROJECT_RECORDING Take 2.m4a",
                "assets.updateAssetWithFakeId -1 -> 23 PROJECT_RECORDING Take 2.m4a",
                "mix.updateProjectAssetsWithFakeId -1 -> 23 PROJECT_RECORDING Take 2.m4a",
                "assets.updateAssetWithFile 23 Take 2.m4a",
                "beat.updateAssetWithFile 23 Take 2.m4a",
                "mix.updateProjectWithFile 23 Take 2.m4a",
                "assets.updateAssetName 23 PROJECT_RECORDING Take 3",
                "mix.updateAsset 23 PROJECT_RECORDING Take 3",
                "assets.deleteProjectAsset 23 null",
                "mix.deleteAsset 23",
                "beat.onNewBeatAdded -2 IMPORT_BEAT Loop.wav",
                "beat.updateAssetWithFakeId -2 -> 24 IMPORT_BEAT Loop.wav",
                "assets.updateAssetWithFile 24 Loop.wav",
                "beat.updateAssetWithFile 24 Loop.wav",
                "mix.updateProjectWithFile 24 Loop.wav"), listeners.events);
    }

    @Test
    public void deleteAssetsReachesTheJsSideUnderItsName() {
        js.deleteAssets();
        // Checked through jsApp's record of calls, because this request produces no listener
        // event.
        assertEquals(List.of("deleteAssets []"), jsApp.getReceivedCalls());
    }

    @Test
    public void lyricsAreCreatedWithTheirTypeAndRealId() {
        Lyrics lyrics = new Lyrics();
        lyrics.setLyrics("La la");
        // Lyrics follow the same -1 then 23 sequence, and getLyrics then lists the seeded 22
        // together with the new 23.
        js.createLyrics(project("1", "First"), lyrics);
        js.getLyrics("1");
        WritableNativeMap fromJs = new WritableNativeMap();
        fromJs.putInt("id", 30);
        fromJs.putString("content", "Verse");
        // Lyrics pushed from the JS side with a real id go straight to updateAssets; the map
        // carries no type, yet the event shows PROJECT_LYRICS.
        bridge.setNewLyrics(fromJs);
        assertEquals(List.of(
                "assets.updateAssets -1 PROJECT_LYRICS La la",
                "assets.updateLyricsWithFakeId -1 -> 23 PROJECT_LYRICS La la",
                "studio.lyrics [22 PROJECT_LYRICS Hello, 23 PROJECT_LYRICS La la]",
                "assets.updateAssets 30 PROJECT_LYRICS Verse"), listeners.events);
    }

    /**
     * Builds a failed answer in the shape ErrorModel describes: success false plus
     * error.graphQLErrors[].message.
     */
    private static WritableNativeMap failedUpdate(String message) {
        WritableNativeMap error = new WritableNativeMap();
        WritableNativeArray errors = new WritableNativeArray();
        WritableNativeMap graphQLError = new WritableNativeMap();
        graphQLError.putString("message", message);
        errors.pushMap(graphQLError);
        error.putArray("graphQLErrors", errors);
        WritableNativeMap answer = new WritableNativeMap();
        answer.putBoolean("success", false);
        answer.putMap("error", error);
        return answer;
    }

    @Test
    public void profileArrivesAndAFailedUpdateReportsItsMessage() {
        js.getProfile();
        // The server's message reaches the listener unchanged here, unlike the duplicate-email
        // message that profileUpdateResultsAreWorded checks.
        bridge.isProfileUpdated(failedUpdate("Name too long"));
        assertEquals(List.of(
                "profile ann@example.com Ann 1000",
                "profile.success false Name too long"), listeners.events);
    }

    @Test
    public void aUserWithoutProfileAccountOrPhonesMapsBack() {
        WritableNativeMap user = new WritableNativeMap();
        user.putString("email", "ann@example.com");
        PatchUserModel model = new PatchUserModel();
        // With no profile key, the profile that createMap returns is null; with an empty profile
        // map, it is a map whose phone array is empty rather than missing.
        model.bind(user);
        assertNull(model.createMap().getMap("profile"));
        user.putMap("profile", new WritableNativeMap());
        model.bind(user);
        assertEquals(0, model.createMap().getMap("profile").getArray("phone").size());
    }

    @Test
    public void subscriptionFieldsThatJsSendsAsNullStayNull() {
        List<SubscriptionModel> received = new ArrayList<>();
        // The callback is registered around this one call and cleared right after, so it cannot
        // see data from later tests.
        DriveModule.setUserSubscriptionCallback(received::addAll);
        WritableNativeMap subscription = new WritableNativeMap();
        subscription.putString("name", "Pro");
        subscription.putNull("upgrade_index");
        subscription.putNull("amount");
        subscription.putNull("exclusive");
        WritableNativeArray list = new WritableNativeArray();
        list.pushMap(subscription);
        bridge.setAccountSubscriptions(list);
        DriveModule.setUserSubscriptionCallback(null);
        assertEquals("Pro", received.get(0).name);
        // Only name and amount are checked, although upgrade_index and exclusive are sent as null
        // too.
        assertNull(received.get(0).amount);
    }

    @Test
    public void profileUpdateResultsAreWorded() {
        // Three outcomes are checked. A known server message is replaced by fixed text. A map with
        // no success key counts as a failure with "Fail to Update". success true carries a null
        // error.
        bridge.isProfileUpdated(failedUpdate("User already exists"));
        bridge.isProfileUpdated(new WritableNativeMap());
        WritableNativeMap success = new WritableNativeMap();
        success.putBoolean("success", true);
        bridge.isProfileUpdated(success);
        assertEquals(List.of(
                "profile.success false There is an account already associated with this email address",
                "profile.success false Fail to Update",
                "profile.success true null"), listeners.events);
    }

    @Test
    public void nullEntriesFromJsAreSkipped() {
        WritableNativeArray list = new WritableNativeArray();
        WritableNativeMap first = new WritableNativeMap();
        first.putInt("id", 1);
        first.putString("title", "One");
        list.pushMap(first);
        // The null entry is dropped from both lists, so each callback gets only entry 1; as an
        // asset it has no type, hence "1 null One".
        list.pushNull();
        bridge.fetchProjects(list, null);
        bridge.setProjectAssets(list, null);
        assertEquals(List.of(
                "studio.projects [1 One]",
                "assets.updateProjectAssets [1 null One]",
                "mix.updateProjectAssets [1 null One]"), listeners.events);
    }

    private static List<String> emitted(RCTDeviceEventEmitter emitter) {
        List<String> events = new ArrayList<>();
        for (RCTDeviceEventEmitter.Event event : emitter.getEmittedEvents()) {
            // toHashMap returns numbers as Double, so ids print as 40.0 and 21.0.
            events.add(event.eventName + " " + (event.data == null ? null : ((WritableNativeMap) event.data).toHashMap()));
        }
        return events;
    }

    private static void sendEveryEvent() {
        WritableNativeMap params = new WritableNativeMap();
        params.putString("screen", "studio");
        ReactEventHelper.sendEventAnalytics("Rename_Recording", params);
        // This event carries no payload, so it prints as null.
        ReactEventHelper.sendEventStorageUpgrade();
        ReactEventHelper.sendEventAudioImport("/sdcard/in.wav", "12");
        Mix mix = new Mix();
        mix.setId("40");
        mix.setName("Mix 1");
        ReactEventHelper.sendEventShowAdvancedMenuForAsset(mix);
        // A recording uses the same menu event with assetType PROJECT_RECORDING, while the Mix
        // above gives PROJECT_MIX.
        ReactEventHelper.sendEventShowAdvancedMenuForAsset(recording("21", "Take 1"));
        ReactEventHelper.sendEventShowLyricsBotMenu("verse");
    }

    @Test
    public void eventsReachTheJsEmitter() {
        sendEveryEvent();
        assertEquals(List.of(
                "ANALYTICS_EVENT {event=Rename_Recording, params={screen=studio}}",
                "EVENT_SHOW_UPGRADE_STORAGE null",
                "EVENT_ADD_AUDIO_FROM_OUTSIDE {path=/sdcard/in.wav, name=12}",
                "EVENT_SHOW_ADVANCED_MENU_FOR_ASSET {id=40.0, fileName=Mix 1, assetType=PROJECT_MIX}",
                "EVENT_SHOW_ADVANCED_MENU_FOR_ASSET {id=21.0, fileName=Take 1, assetType=PROJECT_RECORDING}",
                "EVENT_SHOW_LYRICS_BOT_MENU {text=verse}"),
                emitted(reactContext.getJSModule(RCTDeviceEventEmitter.class)));
    }

    @Test
    public void withoutAReactContextNothingIsSent() throws Exception {
        RCTDeviceEventEmitter emitter = reactContext.getJSModule(RCTDeviceEventEmitter.class);
        Field context = App.class.getDeclaredField("reactContext");
        context.setAccessible(true);
        // Clears App's private reactContext by reflection, so every sender finds no context.
        context.set(App.getInstance(), null);
        sendEveryEvent();
        js.getAllProjects(false);
        // The emitter was fetched before clearing, so it can still be checked for silence.
        assertTrue(emitter.getEmittedEvents().isEmpty());
        assertTrue(jsApp.getReceivedCalls().isEmpty());
    }
}
