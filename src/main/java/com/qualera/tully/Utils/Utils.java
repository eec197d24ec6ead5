package com.qualera.tully.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualera.tully.App;
import com.qualera.tully.FirebaseDataModels.BeatAudio;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * File and device helpers used across the app.
 */
public class Utils {

    /** The MIME type of a file from its extension, e.g. "audio/mpeg" for "a.mp3"; null if unknown. */
    public static String getMime(String localPath) {
        String extension = FilenameUtils.getExtension(localPath);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /** Whether the device has a connected network. */
    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isInternetAvailable(Context context) {
        return isNetworkOnline(context);
    }

    /** A dialog with a title, an optional message and an OK button. */
    public static void showMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void showAlert(Context context, String title, String message) {
        showMessage(context, title, message);
    }

    /** The length of an audio file in milliseconds; 0 when it cannot be read. WAV headers are read directly. */
    public static long getDuration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[44];
            in.readFully(head);
            if (new String(head, 0, 4).equals("RIFF") && new String(head, 8, 4).equals("WAVE")) {
                long byteRate = (head[28] & 0xFFL) | (head[29] & 0xFFL) << 8 | (head[30] & 0xFFL) << 16 | (head[31] & 0xFFL) << 24;
                return byteRate == 0 ? 0 : (file.length() - 44) * 1000 / byteRate;
            }
        } catch (IOException e) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing was opened
            }
        }
    }

    /** The app's folder of that name (created when missing), e.g. Constants.ASSET_FOLDER. */
    public static File getDirectory(Context context, String name) {
        File directory = new File(context.getFilesDir(), name);
        directory.mkdirs();
        return directory;
    }

    /** "wifi", "mobile data" or "offline", from the active network. */
    public static String checkNetworkStatus(Context context) {
        if (!isNetworkOnline(context)) return "offline";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile data";
    }

    /** The beat's file name for the chosen audio quality: the wav file's for "wav" (or "auto" on wifi), else the mp3's. */
    public static String getFileNameBasedOnSettingOfAudio(BeatAudio beatAudio) {
        if (isWavChosen(beatAudio)) {
            return FilenameUtils.getName(Uri.parse(beatAudio.getDownloadURL_hr()).getPath());
        }
        return beatAudio.getFilename();
    }

    /** The URL of the beat's file that getFileNameBasedOnSettingOfAudio names: the wav file's or the mp3's. */
    public static String getDownloadUrlOfAudio(BeatAudio beatAudio) {
        return isWavChosen(beatAudio) ? beatAudio.getDownloadURL_hr() : beatAudio.getDownloadURL();
    }

    private static boolean isWavChosen(BeatAudio beatAudio) {
        String quality = AudioQualityUtils.INSTANCE.getStreamingQuality();
        boolean wav = "wav".equals(quality) || ("auto".equals(quality) && "wifi".equals(checkNetworkStatus(App.getInstance())));
        return wav && beatAudio.getDownloadURL_hr() != null;
    }

    /** Copies a downloaded file under that name into the app's Music folder on external storage. */
    public static void saveFileInStorage(String fileName, File file) throws IOException {
        FileUtils.copyFile(file, new File(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC), fileName));
    }

    /** Sends the intent to the app's own receivers (LocalBroadcastManager), as its other broadcasts go. */
    public static void sendBroadCast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Milliseconds as "m:ss" ("h:mm:ss" from an hour up). */
    public static String formatAudioTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
