package com.qualera.tully.redesign.ui.fragment.studio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.App;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.MainActivity;
import com.qualera.tully.R;
import com.qualera.tully.TestPromise;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.Utils.TullyJsonUtils;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.wave.Wavs;
import com.reactlibrary.DriveModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import jsapp.JsAppStandIn;

/**
 * The tracks studio as a user reaches it: MainActivity, the project opened as the JS app opens it
 * (DriveModule.openProject with the seed's project and its assets), then the main studio's studio button.
 */
public class TracksStudioScreen {
    /**
     * Sample rate of every WAV written here. At 16-bit mono that is 16000 bytes a second, so 24000
     * samples last 3000 ms.
     */
    public static final int RATE = 8000;
    public final ActivityController<MainActivity> started;
    public final MainActivity activity;
    public final JsAppStandIn jsApp;
    public final File assets;
    private final String seed;

    /** MainActivity with the JS side seeded (see JsAppStandIn for the seed's keys). */
    public TracksStudioScreen(String seed) throws ReflectiveOperationException {
        // Animations off, as on a test device: the progress dialog's bars settle instead of moving on.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        // Preferences are cleared only after setup, so anything the activity stored while starting
        // is gone before the seed is applied.
        started = Robolectric.buildActivity(MainActivity.class).setup();
        activity = started.get();
        PreferenceUtil.getPref(activity).edit().clear().commit();
        jsApp = JsAppStandIn.install(App.getInstance().getCurrentReactContext());
        jsApp.seed(seed);
        this.seed = seed;
        // The folder wav(name, …) writes into, where the studios look for a take's or beat's file.
        assets = Utils.getDirectory(activity, Constants.ASSET_FOLDER);
    }

    /** Opens the seed's project in the main studio and goes on to the tracks studio. */
    public TracksStudioFragment open(int projectId) throws JSONException, InterruptedException {
        openMainStudio(projectId);
        click(R.id.studio_button_PD);
        Fragment studio = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The message shows the fragment actually found, or "null", when it is not the tracks
        // studio.
        assertTrue(String.valueOf(studio), studio instanceof TracksStudioFragment);
        return (TracksStudioFragment) studio;
    }

    /** Opens the seed's project in the main studio, as the JS app opens it. */
    public void openMainStudio(int projectId) throws JSONException, InterruptedException {
        // The seed is parsed again here, so the seed string must be JSON that org.json accepts.
        JSONObject data = new JSONObject(seed);
        JSONObject project = null;
        JSONArray projects = data.getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            // When several projects share the id, the last one wins. When none does, project stays
            // null and the put below throws.
            if (projects.getJSONObject(i).getInt("id") == projectId) project = projects.getJSONObject(i);
        }
        JSONArray assets = new JSONArray();
        JSONArray all = data.optJSONArray("assets");
        // A seed without "assets" gives the project an empty asset list.
        for (int i = 0; all != null && i < all.length(); i++) {
            // optInt counts an asset without projectId as project 0.
            if (all.getJSONObject(i).optInt("projectId") == projectId) assets.put(all.getJSONObject(i));
        }
        // Replaces any "assets" the project entry already had with the ones filtered here.
        project.put("assets", assets);
        TestPromise promise = new TestPromise();
        App.getInstance().getCurrentReactContext().getCatalystInstance().getNativeModule(DriveModule.class)
                .openProject(TullyJsonUtils.convertJsonToMap(project), promise);
        // The promise settles through the main looper, so it is only read after idling.
        idle();
        assertTrue(promise.error, promise.resolved);
    }

    public void close() throws ReflectiveOperationException {
        // The animator scale is global to the process, so it goes back to 1 once the activity is
        // gone.
        started.pause().stop().destroy();
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 1f);
    }

    /** Runs the main looper until the background work it waits on (list diffing, mixing, downloads) has settled. */
    public void idle() throws InterruptedException {
        // Four rounds of idling, with 30 ms sleeps between them, about 120 ms in all. Background
        // work that takes longer than that is not waited for.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        RecyclerView list = activity.findViewById(R.id.fst_recycler);
        // The studio list is laid out by hand so its rows exist as children that getChildAt can
        // reach.
        if (list != null) layOut(list);
    }

    public static void layOut(View view) {
        // EXACTLY fixes the size regardless of any parent. At 3000 px tall, several rows are bound
        // at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 3000);
    }

    public <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    public void click(int id) throws InterruptedException {
        view(id).performClick();
        idle();
    }

    /** Runs the service for the latest intent the app started it with, as the system does with a started service. */
    public <T extends Service> ServiceController<T> runService(Class<T> service, int startId) {
        // startId is the id the service's stopSelf calls are matched against, so each start in a
        // test needs its own.
        return Robolectric.buildService(service, latestStart(service)).create().startCommand(0, startId);
    }

    /** The latest intent the app started the service with. */
    public Intent latestStart(Class<? extends Service> service) {
        Intent started = null;
        for (Intent intent : shadowOf(activity).getAllStartedServices()) {
            // The last matching intent wins. An intent without an explicit component would fail
            // here on getComponent().
            if (service.getName().equals(intent.getComponent().getClassName())) started = intent;
        }
        assertNotNull(service + " not started", started);
        return started;
    }

    /** A 16-bit mono PCM WAV at 8 kHz in the asset folder, its length known to the media shadows. */
    public File wav(String name, short[] samples) throws IOException {
        return wav(new File(assets, name), samples);
    }

    public static File wav(File file, short[] samples) throws IOException {
        // A 44-byte header and 2 bytes per sample: 20000 samples make 40044 bytes, the size the
        // download seed gives take1.wav.
        ByteBuffer data = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8. The fmt fields are PCM (1), 1 channel, RATE,
        // byte rate RATE*2, block align 2 and 16 bits.
        data.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) {
            data.putShort(s);
        }
        Files.write(file.toPath(), data.array());
        // Integer division truncates: 24000 samples give 3000 ms, and 100 samples give 12 ms, not
        // 12.5.
        int millis = samples.length * 1000 / RATE;
        // The media shadows decode nothing, so the duration is registered under the file's
        // absolute path. A moved file keeps its old path's entry.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file;
    }

    /** count samples of a saw wave that seed shifts. */
    public static short[] samples(int count, int seed) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            // For non-negative i and seed, the value runs from -1000 to 999. For example, i=1 and
            // seed=0 give -963.
            s[i] = (short) ((i * 37 + seed * 101) % 2000 - 1000);
        }
        return s;
    }

    /** A click each second for that many seconds (Wavs.clicks), as 16-bit samples at RATE. */
    public static short[] clicks(int seconds) {
        float[] clicks = Wavs.clicks(RATE, seconds, 60, 10);
        short[] s = new short[clicks.length];
        for (int i = 0; i < clicks.length; i++) {
            // 1.0 maps to full scale. A float outside -1..1 wraps on the short cast instead of
            // clipping.
            s[i] = (short) Math.round(clicks[i] * 32767);
        }
        return s;
    }
}
