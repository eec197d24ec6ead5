package com.qualera.tully;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualera.tully.approach.network.ApolloManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import apiserver.ApiServer;
import jsapp.JsAppStandIn;

/**
 * The program's start under Robolectric (README): App with the JS-side stand-in seeded from the JSON
 * file -Dstart.seed names (default ../start/seed.json) and the lyrics API served by the GraphQL
 * stand-in on 127.0.0.1 for the seed's token (-Dstart.token, default local-token), MainActivity, then
 * what the screen shows, the calls the native side sent to JS, and a PNG of the window (-Dstart.png,
 * default target/start.png).
 * Not a test: surefire runs it only when asked for with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer api = ApiServer.start(System.getProperty("start.token", "local-token"));
        ApolloManager.setServerUrl(api.graphqlUrl());
        System.out.println("== Lyrics API: " + api.graphqlUrl());
        JsAppStandIn jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
        jsApp.load(System.getProperty("start.seed", "../start/seed.json"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(root);
        System.out.println("== Calls to JS");
        for (String call : jsApp.getReceivedCalls()) {
            System.out.println(call);
        }
        String png = System.getProperty("start.png", "target/start.png");
        try {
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

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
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
