/*
 * Serves the files of one folder as documents for tests, registered with Robolectric under a fixed
 * authority so the content URIs built here resolve back to it. A document's id is its file name,
 * and the tree's parent id is "root". Creating a document returns the display name as the id, and
 * opening that id opens the file of that name in the folder. Queries return minimal cursors.
 */
package com.qualera.tully;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/** The place a document picker returns, for tests: documents are files of one folder, named by their id. */
public class FolderDocumentsProvider extends DocumentsProvider {
    private static final String AUTHORITY = "com.qualera.tully.test.documents";
    private File folder;

    public static FolderDocumentsProvider register(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider will not attach unless the provider is exported, grants URI
        // permissions and is guarded by MANAGE_DOCUMENTS for both read and write.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        FolderDocumentsProvider provider =
                Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
        // The folder is set after create(), which onCreate does not use; it must be set before any
        // document is opened.
        provider.folder = folder;
        return provider;
    }

    public Uri documentUri(String name) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, name);
    }

    public Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) {
        // No file is made here. Opening the returned id in write mode creates folder/displayName,
        // so two documents with the same name share one file.
        return displayName;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // Any document counts as a child of the "root" tree, so tree-based calls accept the ids
        // created under it.
        return parentDocumentId.equals("root");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // The mode string maps to file flags, so "w" creates and truncates the file; a missing
        // file opened for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(folder, documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        cursor.addRow(new Object[] {documentId, documentId});
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        // No children are listed, even after files have been written.
        return new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
    }
}
