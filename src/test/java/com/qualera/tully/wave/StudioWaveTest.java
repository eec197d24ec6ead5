package com.qualera.tully.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.qualera.tully.App;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.TestPromise;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.services.AudioAnalyzeService;
import com.reactlibrary.DriveModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import jsapp.JsAppStandIn;

/** Opening a project (DriveBridge.openProject) whose beat has no stored wave: the service computes it and the player shows it. */
@RunWith(RobolectricTestRunner.class)
public class StudioWaveTest {

    @Test
    public void beatWithoutStoredWaveIsAnalysedStoredAndShown() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactContext react = App.getInstance().getCurrentReactContext();
        JsAppStandIn.install(react).seed("{'projects': [{'id': 1, 'title': 'Song'}], 'assets': [{'id': 20, 'projectId': 1,"
                + " 'type': 'PROJECT_BEAT', 'title': 'Beat.wav', 'file': {'fileName': 'beat.wav', 'size': 64044}}]}");
        ByteBuffer wav = ByteBuffer.allocate(44 + 64000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 64000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(64000);
        for (int i = 0; i < 32000; i++) wav.putShort((short) (i % 4000 < 80 ? 20000 * (i % 2 == 0 ? 1 : -1) : 0));
        try (FileOutputStream out = new FileOutputStream(new File(Utils.getDirectory(activity, Constants.ASSET_FOLDER), "20.wav"))) {
            out.write(wav.array());
        }
        WritableNativeMap project = new WritableNativeMap();
        project.putInt("id", 1);
        project.putString("title", "Song");
        WritableNativeArray assets = new WritableNativeArray();
        WritableNativeMap asset = new WritableNativeMap();
        asset.putInt("id", 20);
        asset.putInt("projectId", 1);
        asset.putString("type", "PROJECT_BEAT");
        asset.putString("title", "Beat.wav");
        WritableNativeMap file = new WritableNativeMap();
        file.putString("fileName", "beat.wav");
        file.putInt("size", 64044);
        asset.putMap("file", file);
        assets.pushMap(asset);
        project.putArray("assets", assets);
        TestPromise promise = new TestPromise();
        react.getCatalystInstance().getNativeModule(DriveModule.class).openProject(project, promise);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent started = null;
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) started = next;
        assertNotNull(started);
        Robolectric.buildService(AudioAnalyzeService.class, started).create().startCommand(0, 1);
        CatWaveView wave = activity.findViewById(R.id.audio_wave_PD);
        for (int wait = 0; wave.getRawData().length == 0 && wait < 200; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(4 * 20, wave.getRawData().length);
        assertTrue(wave.getRawData()[0] > 60);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }
}
