/*
 * Describes each import source the user can pick, pairing a drawable, a label string, a
 * content-description string and, for the third-party sources, the package name of the app that
 * serves it. getAvailableItems filters the constants through checkAppAvailability. That check asks
 * the PackageManager whether an app is installed and, for DRIVE and DROPBOX, also reads the
 * connection flags kept by TullyPreferenceManager. resetPreferenceItemIfAppNotInstalled turns off
 * a stored connection flag once its app is gone. getAppPackageName maps a provider string back to
 * a package name.
 */
package com.qualera.tully.redesign.enums;

import android.content.Context;
import android.content.pm.PackageManager;

import com.qualera.tully.R;
import com.qualera.tully.redesign.manager.TullyPreferenceManager;

import java.util.ArrayList;
import java.util.List;

public enum ImportItem {
    DEVICE(R.drawable.ic_import_device, R.string.import_device, null, R.string.AOMImportDeviceButton),
    MAIL(R.drawable.ic_import_mail, R.string.import_mail, null,R.string.AOMImportMailButton),
    DRIVE(R.drawable.ic_drive, R.string.app_drive, "com.google.android.apps.docs",R.string.AOMImportDriveButton),
    DROPBOX(R.drawable.ic_dropbox, R.string.app_dropbox, "com.dropbox.android",R.string.AOMImportDropboxButton),
    GMAIL(R.drawable.ic_import_gmail, R.string.import_gmail, "com.google.android.gm",R.string.AOMImportGmailButton);

    /**
     * contentDes is the string resource read out as the item's content description; appPackage is
     * null for DEVICE and MAIL.
     */
    private int imageRes, nameRes, contentDes;
    private String appPackage;

    ImportItem(int imageRes, int nameRes, String appPackage, int contentDes) {
        this.imageRes = imageRes;
        this.nameRes = nameRes;
        this.appPackage = appPackage;
        this.contentDes = contentDes;
    }

    /**
     * Walks values() in declaration order, so the returned list keeps that order. It builds a new
     * list on each call and never contains MAIL, because MAIL falls to the default branch of
     * checkAppAvailability.
     */
    public static List<ImportItem> getAvailableItems(final Context context) {
        List<ImportItem> items = new ArrayList<>();
        for (ImportItem item : values()) {
            if (item.checkAppAvailability(context)) {
                items.add(item);
            }
        }
        return items;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getNameRes() {
        return nameRes;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public int getContentDes() {
        return contentDes;
    }

    /**
     * DEVICE needs nothing installed. DRIVE and DROPBOX need both the app and a stored connection.
     * GMAIL needs only the app.
     */
    private boolean checkAppAvailability(final Context context) {
        switch (this) {
            case DEVICE:
                return true;
            case DRIVE:
            case DROPBOX:
                return appInstalledOrNot(context.getPackageManager())
                        && isAppConnectedOrNot(new TullyPreferenceManager(context));
            case GMAIL:
                return appInstalledOrNot(context.getPackageManager());
            default:
                // MAIL lands here and is hidden, as would any constant added without its own case.
                return false;
        }
    }

    /**
     * getPackageInfo is called only for its exception. Any exception it throws, such as the one
     * for a package that is not found, is read as not installed.
     */
    public boolean appInstalledOrNot(final PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only DRIVE and DROPBOX have stored connection flags, so every other constant reports false.
     */
    public boolean isAppConnectedOrNot(final TullyPreferenceManager preferenceManager) {
        switch (this) {
            case DRIVE:
                return preferenceManager.isDriveConnected();
            case DROPBOX:
                return preferenceManager.isDropboxConnected();
            default:
                return false;
        }
    }

    /**
     * Returns true only after it has turned off a DRIVE or DROPBOX flag. For example, if Dropbox
     * was connected and then uninstalled, the flag is cleared and the method returns true. For any
     * other constant isAppConnectedOrNot is false, so the switch is never reached.
     */
    public boolean resetPreferenceItemIfAppNotInstalled(
            final PackageManager packageManager, final TullyPreferenceManager preferenceManager) {
        if (!appInstalledOrNot(packageManager) && isAppConnectedOrNot(preferenceManager)) {
            switch (this) {
                case DRIVE:
                    preferenceManager.setDriveConnected(false);
                    return true;
                case DROPBOX:
                    preferenceManager.setDropboxConnected(false);
                    return true;
            }
        }
        return false;
    }

    /**
     * Compares the provider name with constant names while ignoring case, so "drive" and "Drive"
     * both give DRIVE's package. MAIL matches but has a null package, and DEVICE or any unknown
     * name also gives null. A null provider throws NullPointerException at the first
     * equalsIgnoreCase.
     */
    public static String getAppPackageName(String provider) {
        if (provider.equalsIgnoreCase(DRIVE.name())) {
            return DRIVE.appPackage;
        } else if (provider.equalsIgnoreCase(GMAIL.name())) {
            return GMAIL.appPackage;
        } else if (provider.equalsIgnoreCase(DROPBOX.name())) {
            return DROPBOX.appPackage;
        } else if (provider.equalsIgnoreCase(MAIL.name())) {
            return MAIL.appPackage;
        } else {
            return null;
        }
    }
}
