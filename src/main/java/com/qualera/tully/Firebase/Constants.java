/*
 * Holds shared string constants used across the app: Realtime Database paths and child keys, the
 * keys of a project's naming counters, user-facing error and status messages, and a per-user asset
 * folder path built from the current uid.
 */
package com.qualera.tully.Firebase;

import com.qualera.tully.Utils.UserIdUtils;

public class Constants {

  /**
   * FirebaseData.getLatestAppVersion reads this database path. It is package-private, so only code
   * in this package can use it.
   */
  static final String ANDROID_VERSION = "globalConfig/version/android";
  public static final String SHOW_UPDATE_POPUP = "showUpdatePopup";
  public static final String SHOW_MANDATORY_POPUP = "mandatory";
  public static final String POPUP_TITLE = "title";
  public static final String POPUP_MESSAGE = "message";
  public static final String VERSION_CODE = "versionCode";
  public static final String PROJECTS = "projects";
  /**
   * These three values key the counters in Project.getNameindex. Changing one makes projects read
   * and write a different stored counter.
   */
  public static final String IMPORT_RECORDING = "import_recording";
  public static final String RECORDING = "recording";
  public static final String MIX_INDEX_NAME = "mix";

  public static final String FIREBASE_NODE_RECORDINGS = "recordings";
  public static final String FIREBASE_NODE_USERS = "users";
  public static final String FIREBASE_NODE_PROJECT_BEAT = "beat";

  public static final String INTERNET_ERROR = "Please check the network connection";
  public static final String FILE_NOT_FOUND_ERROR = "File not found on server";
  public static final String CANCEL_ERROR = "Download Cancelled";

  /**
   * The embedded newline makes the message break at a fixed point when shown.
   */
  public static final String SHARE_EVENT_PROGRESS = "Your file is still processing to the cloud,\n please try again later.";
  public static final  String SAVED_EVENT_OFFLINE = "No internet connection. Syncing will\n continue when you are online.";
  public static final String SAVED_EVENT_MIX = "Your mix has been created!";

  /**
   * Not final, and evaluated once when the class is first initialized. It keeps the uid returned
   * at that moment unless something reassigns it.
   */
  public static String ASSET_FOLDER = "file-cache/" + UserIdUtils.INSTANCE.getUid() + "/assets";

  public static final String settings = "settings";

}
