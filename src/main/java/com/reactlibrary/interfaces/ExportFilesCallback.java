package com.reactlibrary.interfaces;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import java.util.List;

/**
 * Exports one file or several files to a destination Uri. The prepare methods build the intents
 * used to choose that destination.
 */
public interface ExportFilesCallback {
    void exportSingleFile(String filePath, Uri destination);
    /**
     * Each pair holds a file's path and the name to export it under.
     */
    void exportMultipleFiles(List<Pair<String, String>> filesList, Uri destination);

    Intent prepareSingleIntent(String fileName);

    Intent prepareMultipleFilesIntent();
}
