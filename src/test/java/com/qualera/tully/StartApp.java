package com.qualera.tully;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualera.tully.Utils.TullyJsonUtils;
import com.qualera.tully.approach.network.ApolloManager;
import com.qualera.tully.redesign.ui.view.richTextView.RichEditText;
import com.qualera.tully.redesign.ui.view.richTextView.RichWebView;
import com.reactlibrary.DriveModule;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import jsapp.JsAppStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric (README): App with the JS-side stand-in seeded from the JSON
 * file -Dstart.seed names (default ../start/seed.json) and the lyrics API served by the GraphQL
 * stand-in on 127.0.0.1 for the seed's token (-Dstart.token, default local-token), MainActivity, the
 * studio for the seed's first project opened as the JS app opens it (DriveBridge.openProject, its
 * lyrics served by the lyrics API), then what the screen shows, the calls the native side sent to JS, and a PNG of the window (-Dstart.png,
 * default target/start.png).
 * Not a test: surefire runs it only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server starts, and the client is pointed at it, before the activity is built, so the
        // app's first requests go to it.
        ApiServer api = ApiServer.start(System.getProperty("start.token", "local-token"));
        ApolloManager.setServerUrl(api.graphqlUrl());
        System.out.println("== Lyrics API: " + api.graphqlUrl());
        String seed = System.getProperty("start.seed", "../start/seed.json");
        // The JS side is installed and seeded before MainActivity is set up, so the seed is in
        // place for the app's start.
        JsAppStandIn jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
        jsApp.load(seed);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the start posted to the main looper before the studio is opened.
        ShadowLooper.idleMainLooper();
        openFirstProject(activity, seed, api);
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        System.out.println("== Calls to JS");
        for (String call : jsApp.getReceivedCalls()) {
            System.out.println(call);
        }
        String png = System.getProperty("start.png", "target/start.png");
        try {
            // createBitmap throws for a zero width or height; that is a RuntimeException, caught
            // below.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Saved " + png);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.out.println("== No PNG in this graphics mode: " + e);
        }
        api.stop();
    }

    /** The seed's first project with its assets, as the JS app hands it to DriveBridge.openProject; its lyrics on the API. */
    @SuppressWarnings("unchecked")
    private static void openFirstProject(MainActivity activity, String seed, ApiServer api) throws Exception {
        // Gson reads a plain Map's numbers as Double, hence every Number.intValue() below.
        Map<String, Object> data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8), Map.class);
        // A copy, so putting "assets" changes this map and not the parsed seed.
        Map<String, Object> project = new LinkedHashMap<>(((List<Map<String, Object>>) data.get("projects")).get(0));
        int id = ((Number) project.get("id")).intValue();
        List<Object> assets = new ArrayList<>();
        // A seed without "assets" gives an empty list; every asset present must carry a projectId.
        for (Map<String, Object> asset : (List<Map<String, Object>>) data.getOrDefault("assets", new ArrayList<>())) {
            if (((Number) asset.get("projectId")).intValue() != id) continue;
            assets.add(asset);
            // The project goes onto the API only when it has a PROJECT_LYRICS asset, under the
            // seed's catalogId, or 0 when that is absent.
            if ("PROJECT_LYRICS".equals(asset.get("type"))) {
                api.addProject(id, (String) project.get("title"));
                api.addLyrics(id, ((Number) data.getOrDefault("catalogId", 0)).intValue(), (String) asset.get("content"));
            }
        }
        project.put("assets", assets);
        DriveModule bridge = App.getInstance().getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class);
        TestPromise promise = new TestPromise();
        bridge.openProject(TullyJsonUtils.convertJsonToMap(new JSONObject(new Gson().toJson(project))), promise);
        ShadowLooper.idleMainLooper();
        System.out.println("== openProject " + id + ": " + (promise.resolved ? "opened" : promise.error));
        RichEditText editor = activity.findViewById(R.id.fsm_rich_edit_text);
        // Without the rich editor the studio did not open, so there is no page to finish and no
        // loader to wait for.
        if (editor == null) {
            return;
        }
        // Robolectric's WebView loads no page: the editor page reports itself loaded, as the page would.
        RichWebView web = editor.getmEditor();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        View loader = activity.findViewById(R.id.fsp_lyrics_loader);
        // Waits at most 100 × 50 ms = 5 s for the lyrics loader to hide; if it is still shown, the
        // run goes on.
        for (int i = 0; i < 100 && loader.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Depth first, skipping a hidden view together with all of its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof RichEditText) {
            System.out.println("Lyrics: " + ((RichEditText) view).getHtml());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
