package com.qualera.tully.Utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;

import org.apache.commons.io.FilenameUtils;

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

    /** Tells the user something in a dialog with a title and an OK button. */
    public static void showMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }
}
