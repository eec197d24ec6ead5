/*
 * Serves the files of one folder under a fixed content authority, so tests can hand a picker
 * result to code that reads it through a ContentResolver. register builds and creates the provider
 * through Robolectric and only then sets the folder, so it must run before anything is opened. uri
 * names a file, query answers with its display name, and openFile opens it read-only. The write
 * and type methods do nothing.
 */
package com.qualera.tully;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The place a file picker (ACTION_GET_CONTENT) returns, for tests: content://…/name is the file of one folder, with
 * its name as display name. (Robolectric hands a DocumentsProvider only the query form it refuses.)
 */
public class PickedFilesProvider extends ContentProvider {
    private static final String AUTHORITY = "com.qualera.tully.test.picked";
    /**
     * Null until register sets it; openFile resolves the URI's last segment against it.
     */
    private File folder;

    public static PickedFilesProvider register(File folder) {
        PickedFilesProvider provider = Robolectric.buildContentProvider(PickedFilesProvider.class).create(AUTHORITY).get();
        provider.folder = folder;
        return provider;
    }

    /**
     * The name is appended as is; query and openFile read back only the last path segment, so a
     * name containing a slash comes back as its final part.
     */
    public Uri uri(String name) {
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always one row with one column, whatever projection, selection or sort is asked for; for
        // example, .../Song.wav gives the display name Song.wav.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A name missing from the folder throws FileNotFoundException; the requested mode is not
        // used, so every caller gets a read-only descriptor.
        return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
