/*
 * Fixed string labels, one per user action, covering sign-in, lyrics, rhymes, support,
 * collaboration, subscriptions, projects, recordings and the studio. Each value is a literal that
 * other code passes on as it stands. Some constant names do not match their values word for word,
 * so callers must go by the value. The final three are lowercase prefixes rather than complete
 * labels. The class holds no state or behaviour beyond these static strings.
 */
package com.qualera.tully.redesign.constant;

public class AppCenterConstants {
    public static final String LOGIN = "Login";
    public static final String LOGIN_ANDROID = "Login_Android";
    public static final String FACEBOOK_LOGIN = "Facebook_Login";
    public static final String SIGNUP_ANDROID = "Signup_Android";
    public static final String RESET_PASSWORD = "Reset_Password";
    public static final String LYRICS_10 = "Lyrics_10";
    public static final String LYRICS_50 = "Lyrics_50";
    public static final String RICH_TEXT = "Rich_Text";
    public static final String CHAT_TIME = "Chat_Time";
    public static final String RHYME_MODE = "Rhyme_Mode";
    public static final String RHYME_SELECTED = "Rhyme_Selected";
    public static final String RHYME = "Rhyme";
    public static final String IAP_STORAGE = "IAP_Storage";
    public static final String SUPPORT_SUBMIT = "Support_Submit";
    public static final String SUPPORT_FAQ = "Support_FAQ";
    /**
     * The constant name is plural, but the value is singular ("Deactivate_Account"), and the same
     * holds for NEW_ACCOUNTS just below.
     */
    public static final String DEACTIVATE_ACCOUNTS = "Deactivate_Account";
    public static final String NEW_ACCOUNTS = "New_Account";
    public static final String COLLAB_INVITE = "Collab_Invite";
    public static final String COLLAB_RESEND = "Collab_Resend";
    public static final String COLLAB_REMOVE = "Collab_Remove";
    public static final String COLLAB_LEAVES = "Collab_Leaves";
    public static final String COLLAB_STOP = "Collab_Stop";
    public static final String COLLAB_ACCEPT = "Collab_Accept";
    /**
     * The constant is spelled COLLA_EXPIRED, while its value reads "Collab_Expires"; any lookup by
     * value must use the value text.
     */
    public static final String COLLA_EXPIRED = "Collab_Expires";
    public static final String COLLAB_DELETE = "Collab_Delete";
    public static final String COLLAB_COPY = "Collab_Copy";
    public static final String COLLAB_NEW = "Collab_New";
    public static final String SUPPORT = "Support";
    public static final String ABOUT_TULLY = "About_Tully";
    public static final String PUSH_NOTIFICATION_ON = "Push_Notifications_On";
    public static final String PUSH_NOTIFICATION_OFF = "Push_Notifications_Off";
    /**
     * The subscription labels end in a lowercase "sub" or "unsub", and the storage ones start with
     * a digit, unlike the title-case pattern elsewhere.
     */
    public static final String ARTIST_PRO_SUB = "Artist_Pro_sub";
    public static final String ARTIST_PRO_UNSUB = "Artist_Pro_unsub";
    public static final String FIVE_HUNDRED_SUB = "500gb_sub";
    public static final String FIVE_HUNDRED_UNSUB = "500gb_unsub";
    public static final String ONE_TB_SUB = "1tb_sub";
    public static final String ONE_TB_UNSUB = "1tb_unsub";
    public static final String ACTIVE_PROJECT = "Active_Project";
    public static final String AUTONAME_PROJECT = "Autoname_Project";
    public static final String EDIT_PROFILE_SAVE = "Edit_Profile_Save";
    public static final String DELETE_IMPORT = "Delete_Import";
    public static final String START_RECORDING_CREATE = "Start_Recording_Create";
    public static final String START_RECORDING_STUDIO = "Start_Recording_Studio";
    public static final String IMPORT_BEAT_CREATE = "Import_Beat_Create";
    public static final String IMPORT_BEAT_STUDIO = "Import_Beat_Studio";
    public static final String LOOP_STUDIO = "Loop_Studio";
    public static final String DELETE_ENGINEER = "Delete_Engineer";
    /**
     * The value is "Record_Play" with no "_Create" suffix, unlike its studio counterpart on the
     * next line.
     */
    public static final String RECORD_PLAY_CREATE = "Record_Play";
    public static final String RECORD_PLAY_STUDIO = "Record_Play_Studio";
    /**
     * The value is "Loop_Create", not "Loop_Created".
     */
    public static final String LOOP_CREATED = "Loop_Create";
    public static final String DELETE_RECORDINGS = "Delete_Recording";
    public static final String DELETE_MIX = "Delete_Mix";
    public static final String SHARE_RECORDING = "Share_Recording";
    public static final String RENAME_RECORDING = "Rename_Recording";
    public static final String RENAME_PROJECT_CREATE = "Rename_Project_Create";
    public static final String OPEN_STUDIO = "Open_Studio";
    public static final String TUTORIAL_SETTINGS = "Tutorial_Settings";
    public static final String GENRE_SELECTED = "Genre_Selected";
    /**
     * These three values end with an underscore, so a caller has to join each one with a further
     * token before it forms a full label.
     */
    public static final String CREATE_PROJECT_BEAT = "create_project_beat_";
    public static final String CREATE_RECORD_BEAT = "recording_on_";
    public static final String OPEN_APP_FROM_PUSH_NOTIFICATION = "notification_open_";



}
