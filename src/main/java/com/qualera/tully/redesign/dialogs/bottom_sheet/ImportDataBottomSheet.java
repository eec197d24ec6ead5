/*
 * Bottom sheet that offers import sources for audio files or, when created with the text flag, for
 * lyric files. Tapping the device item opens the system content picker for the matching MIME type.
 * The other listed items launch the app whose package the item supplies, after saving the current
 * project to shared preferences. Both paths first check the media read permission that fits the
 * API level. The picked file's extension decides between starting an import activity, with the
 * origin, project and save place carried in its extras, or showing an error alert. The sheet
 * closes after any picker result.
 */
package com.qualera.tully.redesign.dialogs.bottom_sheet;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.qualera.tully.FirebaseDataModels.Project;
import com.qualera.tully.ImportDataActivity;
import com.qualera.tully.ImportTextDataActivity;
import com.qualera.tully.R;
import com.qualera.tully.Utils.ExtensionsKt;
import com.qualera.tully.Utils.FilePickUtils;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.redesign.adapter.recycler.ImportDataAdapter;
import com.qualera.tully.redesign.enums.ImportItem;
import com.qualera.tully.redesign.listeners.RecyclerItemClickListener;
import com.qualera.tully.redesign.logs.TullyLoggerKt;

import org.apache.commons.io.FilenameUtils;

public final class ImportDataBottomSheet extends BaseBottomSheet implements RecyclerItemClickListener<ImportItem> {
    private static final String ARG_PROJECT = "arg project";
    private static final String ARG_TYPE = "arg type";
    private static final String TAG = "ImportDataBottomSheet";
    /**
     * Request code for the content picker started in actOnAction.
     */
    private static final int IMPORT_DATA_REQUEST_CODE = 300;
    private Project project;
    private String requestFrom;

    /**
     * True for lyric (text) imports. It decides the picker MIME type, which extension check runs,
     * which activity opens and which preference flag is set.
     */
    private Boolean isLyricType = false;

    /**
     * Only the origin is stored, so the project stays null and the mode stays audio, because a
     * missing ARG_TYPE reads as false.
     */
    public static ImportDataBottomSheet newInstance(String requestFrom) {
        ImportDataBottomSheet fragment = new ImportDataBottomSheet();
        Bundle args = new Bundle();
        args.putString("PARAM_REQUEST_FROM", requestFrom);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * isTypeText is stored under ARG_TYPE and later read into isLyricType.
     */
    public static ImportDataBottomSheet newInstance(Project project, Boolean isTypeText, String requestFrom) {
        ImportDataBottomSheet fragment = new ImportDataBottomSheet();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROJECT, project);
        args.putBoolean(ARG_TYPE, isTypeText);
        args.putString("PARAM_REQUEST_FROM", requestFrom);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The save place is forwarded to ImportDataActivity only on the audio path.
     */
    public static ImportDataBottomSheet newInstance(String actionAudioPlaceToSave, String requestFrom) {
        ImportDataBottomSheet fragment = new ImportDataBottomSheet();
        Bundle args = new Bundle();

        args.putString("ACTION_AUDIO_PLACE_TO_SAVE", actionAudioPlaceToSave);
        args.putString("PARAM_REQUEST_FROM", requestFrom);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Used for both the media-audio request and the external-storage request.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 211;

    /**
     * Checks the permission that fits the device: READ_MEDIA_AUDIO from API 33,
     * READ_EXTERNAL_STORAGE from API 23, and none below that. With permission and an item it goes
     * on to itemClick. Without permission it only asks and does not act on the item.
     */
    private void checkPermission(@Nullable ImportItem item) {
        //Run time permission needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getContext().checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                if (item != null) {
                    itemClick(item);
                }

            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_AUDIO}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (item != null) {
                    itemClick(item);
                }

            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
            }
        } else {
            if (item != null) {
                itemClick(item);
            }

        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            requestFrom = getArguments().getString("PARAM_REQUEST_FROM");
            project = (Project) getArguments().getSerializable(ARG_PROJECT);
            isLyricType = getArguments().getBoolean(ARG_TYPE);

        }
        // A null item makes this only ask for permission up front, before any item is tapped.
        checkPermission(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bottom_sheet_import_data;
    }

    @Override
    protected String bottomSheetTag() {
        return TAG;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        RecyclerView rvApps = view.findViewById(R.id.bsid_apps);
        // The adapter reports taps back through itemClick.
        rvApps.setAdapter(new ImportDataAdapter(ImportItem.getAvailableItems(requireContext()), this));

        view.findViewById(R.id.bsid_close).setOnClickListener(v -> dismiss());
    }

    @Override
    public void itemClick(ImportItem item) {
        // Uses the same API split as checkPermission but null-checks the context and activity, so
        // a detached fragment does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getContext() != null) {
                if (getContext().checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    actOnAction(item);
                } else {
                    if (getActivity() != null) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_AUDIO}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext() != null) {
                if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    actOnAction(item);
                } else {
                    if (getActivity() != null) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                    }
                }
            }
        } else {
            actOnAction(item);
        }
    }

    private void actOnAction(ImportItem item) {
        // DRIVE, DROPBOX and GMAIL share one branch, and each item supplies its own package name.
        switch (item) {
            case DEVICE: {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                if (!isLyricType) {
                    intent.setType("audio/*");
                } else {
                    intent.setType("text/*");
                }
                try {
                    // If no app can handle the pick, the exception is logged and the sheet stays
                    // open.
                    startActivityForResult(intent, IMPORT_DATA_REQUEST_CODE);
                } catch (ActivityNotFoundException ex) {
                    TullyLoggerKt.log(this, "No activity can handle picking a file. Showing alternatives.");
                }
                break;
            }
            case DRIVE:
            case DROPBOX:
            case GMAIL: {
                launchApp(item.getAppPackage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code. A non-OK result skips straight to the dismiss at the end.
        if (resultCode == Activity.RESULT_OK && getContext() != null) {
            if (data.getData() != null) {
                String filePath = FilePickUtils.INSTANCE.getPath(getContext(), data.getData());

                // The extension is taken from the resolved path, for example "song.mp3" gives
                // "mp3".
                String extension = FilenameUtils.getExtension(filePath);

                if (!isLyricType) {
                    if (extension != null && ExtensionsKt.isSupportedAudioExtension(extension)) {
                        Intent intent = new Intent(requireContext(), ImportDataActivity.class);
                        // The picker's extras are copied first, and then the action, origin,
                        // project and stream are set on top of them.
                        intent.putExtras(data);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra("PARAM_REQUEST_FROM", requestFrom);

                        if (project != null) {
                            intent.putExtra("PARAM_PROJECT", project);
                        }

                        intent.putExtra(Intent.EXTRA_STREAM, data.getData());


                        if (getArguments() != null) {
                            // This is null when the sheet was created without a save place.
                            intent.putExtra("ACTION_AUDIO_PLACE_TO_SAVE", getArguments().getString("ACTION_AUDIO_PLACE_TO_SAVE"));
                        }

                        startActivity(intent);
                    } else {
                        Utils.showAlert(getContext(), getString(R.string.error_title)
                                , getString(R.string.error_unsupported_audio_format));
                    }
                } else {
                    if (extension != null && ExtensionsKt.isSupportedLyricsExtension(extension)) {
                        // In lyric mode this always sets the lyric preference flag before the text
                        // importer opens.
                        setCallInside();
                        Intent intent = new Intent(requireContext(), ImportTextDataActivity.class);
                        intent.putExtras(data);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra("PARAM_PROJECT", project);
                        intent.putExtra(Intent.EXTRA_STREAM, data.getData());
                        startActivity(intent);
                    } else {
                        Utils.showAlert(getContext(), getString(R.string.error_title)
                                , getString(R.string.error_unsupported_lyrics_format));
                    }
                }

            } else {
                Utils.showAlert(getContext(), getString(R.string.error_title), getString(R.string.something_went_wrong));
            }
        }
        // Closes the sheet whether the import started, failed or was cancelled. The state-loss
        // variant tolerates running after the instance state has been saved.
        dismissAllowingStateLoss();
    }

    /**
     * Preference flags and the project are written before the launch. If the package has no launch
     * intent, nothing starts and the sheet stays open.
     */
    private void launchApp(String appPackage) {
        setCallInside();
        if (project != null) {
            saveProjectInLocal(project);
        }
        Intent i = requireContext().getPackageManager().getLaunchIntentForPackage(appPackage);
        if (i != null) {
            startActivity(i);
            dismissAllowingStateLoss();
        }
    }

    /**
     * In audio mode the flag is set only when the origin is one of the two listed callers. In
     * lyric mode the other flag is set every time.
     */
    private void setCallInside() {
        if (!isLyricType) {
            if (requestFrom != null && (requestFrom.equals("LoadingBeatBottomSheet") || requestFrom.equals("ACTION_IMPORT_AUDIO_IN_PROJECT_OLD"))) {
                SharedPreferences preferences = PreferenceUtil.getPref(getContext());
                preferences.edit().putBoolean("IS_CALL_FROM_INSIDE", true).apply();
            }
        } else {
            SharedPreferences preferences = PreferenceUtil.getPref(getContext());
            preferences.edit().putBoolean("ACTION_LOAD_LYRIC_FOR_OTHER_APP", true).apply();
        }
    }

    /**
     * The project is stored as JSON under LIVE_PROJECT, replacing any earlier value. apply()
     * writes it in the background.
     */
    private void saveProjectInLocal(Project liveProject) {
        Gson gson = new Gson();
        String ojectToString = gson.toJson(liveProject);
        SharedPreferences preferences = PreferenceUtil.getPref(getContext());
        preferences.edit().putString("LIVE_PROJECT", ojectToString).apply();
    }

}
