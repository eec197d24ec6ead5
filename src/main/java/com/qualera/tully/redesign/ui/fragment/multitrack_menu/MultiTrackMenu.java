/*
 * Shows a full-screen dialog with a side menu of sections taken from MultiTrackMenuItem. Each
 * section is a ViewStub that is inflated the first time it is selected, and that inflation binds a
 * list adapter and asks the ViewModel to load data, which the LiveData observers then push into
 * the mix and beat adapters. One MediaPlayer, created on the first play, is shared by the mix
 * list, the beat list and the TullyMediaController. Whether a play request resumes or re-prepares
 * depends on clickedAudio (set when preparation starts) and playedAudio (set in onPrepared).
 * Import items check a read permission and then either launch another app or open the system
 * picker, whose result is forwarded to ImportDataActivity. Create-mix, change-beat and
 * out-of-storage actions are reported to the target fragment picked up in onAttach.
 */
package com.qualera.tully.redesign.ui.fragment.multitrack_menu;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.qualera.tully.Firebase.Constants;
import com.qualera.tully.FirebaseDataModels.BeatAudio;
import com.qualera.tully.FirebaseDataModels.Project;
import com.qualera.tully.ImportDataActivity;
import com.qualera.tully.R;
import com.qualera.tully.Utils.ExtensionsKt;
import com.qualera.tully.Utils.FilePickUtils;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.Utils.ReactEventHelper;
import com.qualera.tully.Utils.StorageUtils;
import com.qualera.tully.Utils.Utils;
import com.qualera.tully.redesign.Studio.CallBacks.ChangeBeatCallback;
import com.qualera.tully.redesign.Studio.CallBacks.CreateMixCallback;
import com.qualera.tully.redesign.Studio.CallBacks.UserOutOfStorageCallback;
import com.qualera.tully.redesign.adapter.recycler.ImportDataAdapter;
import com.qualera.tully.redesign.adapter.recycler.MixesRecyclerAdapter;
import com.qualera.tully.redesign.adapter.recycler.standart.RecyclerAdapter;
import com.qualera.tully.redesign.adapter.recycler.standart.SelectionRecyclerAdapter;
import com.qualera.tully.redesign.common.MediaExtKt;
import com.qualera.tully.redesign.common.ViewExtKt;
import com.qualera.tully.redesign.controller.studio.players.AudioCastType;
import com.qualera.tully.redesign.dialogs.bottom_sheet.AudioCastBottomSheet;
import com.qualera.tully.redesign.enums.AssetType;
import com.qualera.tully.redesign.enums.ImportItem;
import com.qualera.tully.redesign.enums.MultiTrackMenuItem;
import com.qualera.tully.redesign.firebase.models.Mix;
import com.qualera.tully.redesign.listeners.AudioCastCallBack;
import com.qualera.tully.redesign.listeners.AudioControl;
import com.qualera.tully.redesign.listeners.AudioPlayerCallback;
import com.qualera.tully.redesign.listeners.BeatUploadListener;
import com.qualera.tully.redesign.listeners.MenuInterface;
import com.qualera.tully.redesign.listeners.RecyclerItemClickListener;
import com.qualera.tully.redesign.logs.TullyLoggerKt;
import com.qualera.tully.redesign.manager.CastManager;
import com.qualera.tully.redesign.model.AudioModel;
import com.qualera.tully.redesign.ui.item.BaseItem;
import com.qualera.tully.redesign.ui.item.upload_beat.UploadBeatRVItem;
import com.qualera.tully.redesign.ui.view.SavedEventbar;
import com.qualera.tully.redesign.ui.view.TullyMediaController;
import com.qualera.tully.redesign.ui.view.menu.MultiTrackMenuRVItem;
import com.qualera.tully.redesign.viewmodel.MultiTrackMenuViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements every listener that the adapters, list items, media controller, audio focus and cast
 * sheet use, so that all of them call back into this one fragment, which owns the player state.
 */
public class MultiTrackMenu extends DialogFragment
        implements AudioPlayerCallback,
        UploadBeatRVItem.ChangeBeatCallback,
        UploadBeatRVItem.PlayCallback,
        AudioManager.OnAudioFocusChangeListener,
        MenuInterface<Mix>,
        BeatUploadListener,
        RecyclerItemClickListener<ImportItem>,
        AudioCastCallBack,
        TullyMediaController.MediaControllerVisibilityListener
{


    /**
     * Request code sent with the runtime request for READ_MEDIA_AUDIO or READ_EXTERNAL_STORAGE in
     * itemClick.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 211;
    /**
     * Request code for the system audio picker started by actOnAction for the DEVICE item.
     */
    private static final int IMPORT_DATA_REQUEST_CODE = 300;
    /**
     * Bundle key for the serialized Project: newInstance(Project) writes it and onCreate reads it
     * back.
     */
    private static final String ARG_PROJECT = "arg project";
    /**
     * Spacing below each menu row in dp, converted to pixels by getPx inside the item decoration.
     */
    private final int MENU_ITEM_BOTTOM_MARGIN = 20;
    private UserOutOfStorageCallback userOutOfStorageCallback;
    private MultiTrackMenuViewModel mViewModel;
    private SelectionRecyclerAdapter selectionRecyclerAdapter;
    private MixesRecyclerAdapter mixesRecyclerAdapter;
    private RecyclerAdapter beatsRecyclerAdapter;
    private RecyclerView fmm_menu;
    /**
     * Content view of the section now on screen. It is null until the first showContent and is
     * hidden when another section is chosen.
     */
    private View currentActiveView = null;
    /**
     * The two spacers below stop the media controller from covering the list.
     * mediaControllerVisibility shows at most one of them, depending on whether the full player is
     * visible.
     */
    private View bottomMediaSpaceSmall;
    private View bottomMediaSpaceBig;
    //audio player
    private TullyMediaController mediaController;
    private MediaPlayer mediaPlayer;
    /**
     * The model whose preparation finished and started playing. It is set only in
     * MediaPreparedListener.onPrepared and cleared on completion, on close and on a section
     * switch.
     */
    private AudioModel playedAudio;
    /**
     * The model last handed to prepareMediaPlayer. It equals playedAudio once that same
     * preparation has completed, which is how playAudio recognises a paused track it can resume.
     */
    private AudioModel clickedAudio;

    private AudioManager audioManager;
    private Project project;

    /**
     * Set through sizeOfRecording. Selecting CREATE_MIX needs a value of at least 2.
     */
    private int recordingCount = 0;
    private CreateMixCallback createMixCallback;
    private ChangeBeatCallback changeBeatCallback;
    /**
     * The media controller drives the shared player through these methods. updateMediaSeek and
     * changeVolume use mediaPlayer directly, so they rely on playAudio having created it.
     */
    private final AudioControl tullyAudioControlCallback = new AudioControl() {
        @Override
        public void updateMediaSeek(int seekTo) {
            mediaPlayer.seekTo(seekTo);
        }

        @Override
        public void resumeAudio() {
            // Goes through playAudio. When playedAudio is still the clicked model, the prepared
            // player simply starts; otherwise it is prepared again.
            if (playedAudio != null) {
                playAudio(playedAudio);
                updateAdapterAudioIcon(true, playedAudio);
            }
        }

        @Override
        public void audioStop(boolean pause) {
            // stopAudio(false, false) pauses a playing player, keeping its position, and leaves
            // the controller on screen. The pause argument is not read.
            updateAdapterAudioIcon(false, playedAudio);
            stopAudio(false, false);
        }

        @Override
        public void switchTrack(int btnId) {

        }

        @Override
        public void changeVolume(int volume) {
            // Maps a linear 0..100 slider onto a logarithmic gain so quiet settings change
            // loudness more gradually. Example: volume 50 gives log(50)/log(100) ≈ 0.85, so the
            // gain is about 0.15. Volume 0 gives gain 0; 99 and 100 give log(1) = 0, full gain.
            final double attenuation = Math.log(Math.max(1, 100 - volume)) / Math.log(100);
            float gain = (float) (1 - attenuation);
            mediaPlayer.setVolume(gain, gain);
        }

        @Override
        public void castAudio() {
            AudioCastBottomSheet sheet = AudioCastBottomSheet.Companion.newInstance();
            // This fragment is set as the sheet's target, so the choice made there comes back
            // through castAudioTo.
            sheet.setTargetFragment(MultiTrackMenu.this, -1);
            sheet.show(getParentFragmentManager());
        }

        @Override
        public void closePlayer() {
            // Hides the controller with its normal animation and forgets playedAudio, so the next
            // play of the same item prepares it again.
            updateAdapterAudioIcon(false, playedAudio);
            stopAudio(false, true);
            playedAudio = null;
        }
    };
    /**
     * Set through setAllMute. When true it blocks mix creation, and it is reset after a mix is
     * created.
     */
    private boolean isAllMute;
    /**
     * Runs once per stub, when that stub is first inflated. The adapter is bound and data is
     * loaded only then, so sections that are never opened never load. The import list is built
     * from the items available for the current context.
     */
    private ViewStub.OnInflateListener listener = (stub, inflated) -> {
        switch (inflated.getId()) {
            case R.id.vmps_change_beat:
                RecyclerView vmpsChangeBeatRv = inflated.findViewById(R.id.vmpcb_beats);
                vmpsChangeBeatRv.setAdapter(beatsRecyclerAdapter);
                loadBeats();
                break;
            case R.id.vmm_mixes:
                RecyclerView vmpsMixRv = inflated.findViewById(R.id.fmm_mix);
                vmpsMixRv.setAdapter(mixesRecyclerAdapter);
                loadMix();

                break;
            case R.id.vmps_import:
                RecyclerView importRv = inflated.findViewById(R.id.vmpi_data_portal_list);
                importRv.setAdapter(new ImportDataAdapter(ImportItem.getAvailableItems(this.requireContext()), this));
                break;
        }
    };

    /**
     * The framework re-creates the fragment through this constructor, so state has to travel in
     * the arguments Bundle.
     */
    public MultiTrackMenu() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment without a project. inItViews reads the project name, so a project is
     * expected in the arguments before the view is built.
     */
    public static MultiTrackMenu newInstance() {
        return new MultiTrackMenu();
    }

    public static MultiTrackMenu newInstance(Project mProject) {
        MultiTrackMenu fragment = new MultiTrackMenu();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROJECT, mProject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            project = (Project) getArguments().getSerializable(ARG_PROJECT);
        }
        // The ViewModel is scoped to this fragment. Both adapters are created here, before any
        // view exists, so the stub listener and the observers can use them. The mix adapter starts
        // out empty.
        mViewModel = new ViewModelProvider(this).get(MultiTrackMenuViewModel.class);
        mixesRecyclerAdapter = new MixesRecyclerAdapter(Collections.emptyList(), this, this, MixesRecyclerAdapter.STYLE_BLACK_BG, false);
        beatsRecyclerAdapter = new RecyclerAdapter();
        // Used for audio focus requests, for the mode reset in onDestroy and for casting.
        audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Each callback is taken only if the target fragment implements it. The others stay null,
        // and every use checks for null, so the matching action is skipped.
        if (getTargetFragment() instanceof CreateMixCallback) {
            createMixCallback = (CreateMixCallback) getTargetFragment();
        }
        if (getTargetFragment() instanceof ChangeBeatCallback) {
            changeBeatCallback = (ChangeBeatCallback) getTargetFragment();
        }
        if (getTargetFragment() instanceof UserOutOfStorageCallback) {
            userOutOfStorageCallback = (UserOutOfStorageCallback) getTargetFragment();
        }
    }

    /**
     * Must be called before the user selects CREATE_MIX, because showContent reads the value at
     * that moment.
     */
    public void setAllMute(Boolean allMute) {
        this.isAllMute = allMute;
    }

    /**
     * Gives the number of recordings that showContent compares against 2 when CREATE_MIX is
     * chosen.
     */
    public void sizeOfRecording(int size) {
        this.recordingCount = size;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_menu_multitrack, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Order matters here: views are found first so that inItMenu can use fmm_menu, stubs get
        // their listener before showContent inflates the first one, and the observers are in place
        // before that inflation starts a load.
        super.onViewCreated(view, savedInstanceState);
        inItViews(view);
        inItMenu();
        inItContentSub(view);
        observeMixes();
        observeBeats();
        showContent(MultiTrackMenuItem.values()[0]);
    }

    /**
     * Wraps each BeatAudio in an UploadBeatRVItem, with this fragment as both change and play
     * callback. A null or empty list clears the adapter. The observer follows the view lifecycle.
     */
    private void observeBeats() {
        try {
            mViewModel.liveBeatData.observe(getViewLifecycleOwner(), beatAudios -> {
                List<UploadBeatRVItem> uis = new ArrayList<>();
                if (beatAudios != null && !beatAudios.isEmpty()) {
                    for (BeatAudio beat : beatAudios) {
                        uis.add(new UploadBeatRVItem(beat, MultiTrackMenu.this, MultiTrackMenu.this));
                    }
                }
                beatsRecyclerAdapter
                        .updateData(uis);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * For each mix with a tid, looks for a local file of that name in the asset folder and fills
     * in values from it when the file exists. Errors are caught per mix, so one bad file does not
     * stop the list from updating.
     */
    private void observeMixes() {
        try {
            mViewModel.liveMixData.observe(getViewLifecycleOwner(), mixes -> {

                for (Mix mix : mixes) {
                    if (mix.getTid() != null) {
                        try {
                            if (getContext() != null) {
                                File file = new File(Utils.getDirectory(getContext(), Constants.ASSET_FOLDER), mix.getTid());
                                if (file.exists()) {
                                    mix.setDuration(Utils.getDuration(file));
                                    mix.setSize(Utils.getDuration(file));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                mixesRecyclerAdapter.updateData(mixes);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadMix() {
        mViewModel.loadMixes(this.project);
    }

    private void loadBeats() {
        mViewModel.loadBeats();
    }

    /**
     * Looks up every menu item's stub by id and attaches the shared inflate listener, which
     * expects each item's stub to be in the layout.
     */
    private void inItContentSub(@NonNull View view) {
        for (MultiTrackMenuItem value : MultiTrackMenuItem.values()) {
            ViewStub viewStub = view.findViewById(value.getStubViewId());
            viewStub.setOnInflateListener(listener);
        }
    }

    /**
     * Adds the bottom spacing under every row, then builds one row per enum value. CHANGE_BEAT's
     * enabled flag comes from getChangeBeatOption, which returns true, and every other row is
     * enabled.
     */
    private void inItMenu() {
        fmm_menu.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = ViewExtKt.getPx(MENU_ITEM_BOTTOM_MARGIN);
            }
        });
        List<MultiTrackMenuRVItem> items = new ArrayList<>();
        for (MultiTrackMenuItem item : MultiTrackMenuItem.values()) {
            if (item == MultiTrackMenuItem.CHANGE_BEAT) {
                items.add(new MultiTrackMenuRVItem(item, getChangeBeatOption()));
            } else {
                items.add(new MultiTrackMenuRVItem(item, true));
            }
        }
        // Starts with position 0 selected. The callback turns the adapter position back into
        // MultiTrackMenuItem.values()[position], so the row order must match the enum order.
        selectionRecyclerAdapter = new SelectionRecyclerAdapter(items, 0, RecyclerView.NO_POSITION, false, (newPosition, selectedItem) -> {
            // NO_POSITION means nothing is selected
            if (newPosition != RecyclerView.NO_POSITION) {
                showContent(MultiTrackMenuItem.values()[newPosition]);
            }
            return Unit.INSTANCE;
        });

        fmm_menu.setAdapter(selectionRecyclerAdapter);
    }

    private Boolean getChangeBeatOption() {
        return true;
    }

    private void showContent(MultiTrackMenuItem item) {
        // Every section change stops playback, hides the controller at once and resets the icon of
        // the playing item.
        stopAudioWithPlayer(false, true, true);
        if (playedAudio != null) {
            updateAdapterAudioIcon(false, playedAudio);
            playedAudio = null;
        }
        if (item != MultiTrackMenuItem.CREATE_MIX) {
            if (currentActiveView != null) {
                currentActiveView.setVisibility(View.GONE);
            }
            if (getView() != null) {
                // ViewStub.inflate replaces the stub in the hierarchy, so the stub is found only
                // on the first visit. On later visits the lookup returns null and the already
                // inflated content view is shown again by its content id.
                ViewStub stub = getView().findViewById(item.getStubViewId());
                if (stub != null) {
                    currentActiveView = stub.inflate();
                } else {
                    currentActiveView = getView().findViewById(item.getContentId());
                    if (currentActiveView != null) {
                        currentActiveView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // CREATE_MIX works like a button rather than a section. Example: with a callback set,
            // not muted, recordingCount 3 and internet available, the mix is created and the
            // callback is cleared. Choosing it again then fails the first test with every other
            // condition still true, so the last toast is shown. With recordingCount 1, the "two or
            // more files" toast is shown.
            if (createMixCallback != null && !isAllMute && recordingCount >= 2 && Utils.isInternetAvailable(getContext())) {
                createMixCallback.createMix();
                createMixCallback = null;
                isAllMute = false;
            } else if (isAllMute) {
                Toast.makeText(getContext(), "All files are muted", Toast.LENGTH_SHORT).show();
            } else if (recordingCount < 2) {
                Toast.makeText(getContext(), "select two or more files to create a mix", Toast.LENGTH_SHORT).show();
            } else if (!Utils.isInternetAvailable(getContext())) {
                Toast.makeText(getContext(), "Please connect to the internet to create a Mix", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Please change something to create new Mix", Toast.LENGTH_SHORT).show();
            }
            // Moves the selection back to the first row and shows that section, so CREATE_MIX
            // never stays selected.
            if (selectionRecyclerAdapter != null) {
                selectionRecyclerAdapter.selectNewItem(0);
                showContent(MultiTrackMenuItem.values()[0]);
            }
        }
    }

    private void inItViews(View view) {
        fmm_menu = view.findViewById(R.id.fmm_menu);
        view.findViewById(R.id.fmm_close).setOnClickListener(v -> dismiss());
        ((TextView) view.findViewById(R.id.tvProjectName)).setText(project.getProject_name());
        mediaController = view.findViewById(R.id.fhr_master_media_controller);
        mediaController.setAudioControl(tullyAudioControlCallback);
        mediaController.setMediaControllerVisibilityListener(this);

        bottomMediaSpaceSmall = view.findViewById(R.id.fmm_bottom_space_media);
        bottomMediaSpaceBig = view.findViewById(R.id.fmm_bottom_big_space_media);
    }


    /**
     * Creates the player on first use. When the model is both playedAudio and clickedAudio, it is
     * already prepared, so the player just requests focus and starts. Otherwise the player is
     * reset and prepared asynchronously, and playback starts in onPrepared.
     */
    @Override
    public void playAudio(final AudioModel audioModel) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // On completion the mix icons are cleared, the controller is hidden and playedAudio is
            // forgotten, so a replay prepares again.
            mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                mixesRecyclerAdapter.updatePlayedIcons(false);
                stopAudio(false, true);
                playedAudio = null;
            });
            // Returning false makes MediaPlayer call the completion listener as well, which resets
            // the icons and playedAudio.
            mediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                stopAudio(false, true);
                return false;
            });
        }
        // Example: tapping mix A sets clickedAudio to A, and onPrepared then sets playedAudio to
        // A. After a pause, tapping A again passes this test and start() resumes. Tapping B fails
        // the test, so the player is reset and B is prepared.
        if (audioModel.equals(playedAudio) && audioModel.equals(clickedAudio)) {
            mediaController.showMediaController();
            mediaController.startUpdatingProgress(mediaPlayer);
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            mediaPlayer.start();
        } else {
            // prepareNewPlayer=true resets the player and releases the progress handler, so
            // progress updates for the old track stop.
            stopAudio(true, false);
            mediaPlayer.setOnPreparedListener(new MediaPreparedListener(audioModel));
            prepareMediaPlayer(audioModel);
            mediaController.initFields(audioModel);
        }
        mediaController.resumeMusic();
    }

    /**
     * Records clickedAudio before preparing so that the pair test in playAudio holds once
     * onPrepared sets playedAudio. An IllegalStateException from prepareAsync is printed and
     * swallowed.
     */
    private void prepareMediaPlayer(final AudioModel audioModel) {
        MediaExtKt.setDataSource(mediaPlayer, requireContext(), audioModel);
        clickedAudio = audioModel;
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopAudio(boolean prepareNewPlayer, boolean hideMediaController) {
        // Public form used by the callbacks. It hides the controller with its animation rather
        // than instantly.
        stopAudioWithPlayer(prepareNewPlayer, hideMediaController, false);
    }


    private void stopAudioWithPlayer(boolean prepareNewPlayer, boolean hideMediaController, boolean instantHideMediaController) {
        if (mediaPlayer != null) {
            // A player that is not playing may be idle, preparing or in error, and reset() is valid
            // in all of those states. pause() is only used while it is actually playing, so the
            // position survives for a later resume. A player that holds the clicked audio prepared
            // (onPrepared made that very model playedAudio) is left as it is, so a paused one can
            // still resume with start().
            if (prepareNewPlayer || (!mediaPlayer.isPlaying() && (playedAudio == null || playedAudio != clickedAudio))) {
                mediaPlayer.reset();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        // The controller's pause state is updated only while it is visible, and its progress
        // handler is released only when a new track will be prepared.
        if (mediaController.isVisible())
            mediaController.pauseMusic();
        if (prepareNewPlayer)
            mediaController.releaseProgressHandler();
        if (hideMediaController) {
            if (instantHideMediaController) {
                mediaController.quickHideMediaController();
            } else {
                mediaController.hideMediaController();
            }
        }
    }

    @Override
    public void changeBeatClick(BeatAudio audioFile) {
        // Closes the dialog first, then hands the chosen beat to the caller, if a caller is set.
        dismiss();
        if (changeBeatCallback != null)
            changeBeatCallback.changeBeat(audioFile);
    }

    @Override
    public void playBeat(UploadBeatRVItem item) {
        // Marks every beat STOPPED and then this one PLAYED, so only one beat shows as playing.
        // The single notifyDataSetChanged that follows redraws both changes.
        updatePreviousPlayed();
        item.setPlayStatus(UploadBeatRVItem.PlayStatus.PLAYED);
        beatsRecyclerAdapter.notifyDataSetChanged();
        playAudio(AudioModel.from(item.getBeatAudio()));
    }

    @Override
    public void resumeBeat(UploadBeatRVItem item) {
        // Unlike playBeat, the other items are left alone. playAudio resumes without re-preparing
        // when this beat is the prepared one.
        item.setPlayStatus(UploadBeatRVItem.PlayStatus.PLAYED);
        beatsRecyclerAdapter.notifyDataSetChanged();
        playAudio(AudioModel.from(item.getBeatAudio()));
    }

    @Override
    public void pauseBeat(UploadBeatRVItem item) {
        // Pauses the player and keeps the controller visible, so the beat can be resumed from the
        // same position.
        item.setPlayStatus(UploadBeatRVItem.PlayStatus.PAUSED);
        beatsRecyclerAdapter.notifyDataSetChanged();
        stopAudio(false, false);
    }

    /**
     * Changes only item state and does not notify the adapter. The caller notifies afterwards.
     */
    private void updatePreviousPlayed() {
        for (BaseItem item : beatsRecyclerAdapter.getDataset()) {
            if (item instanceof UploadBeatRVItem) {
                ((UploadBeatRVItem) item).setPlayStatus(UploadBeatRVItem.PlayStatus.STOPPED);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The audio mode is reset to normal on destroy, and reset() is used so that playback stops
        // whatever state the player is in; the player is then released.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        stopAudio(true, false);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent and transient focus loss both pause playback, keeping the position, and clear
        // the mix icons. Other focus changes are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mixesRecyclerAdapter.updatePlayedIcons(false);
            stopAudio(false, false);
        }
    }

    @Override
    public void menuOpen(Mix mix) {
        // Only a mix that has a download URL gets the advanced menu. Any other mix shows the
        // processing message instead.
        if (mix.getDownloadURL() != null) {
            ReactEventHelper.sendEventShowAdvancedMenuForAsset(mix);
        } else {
            showFileProgressMessage();
        }
    }

    @Override
    public void beatUpload(BeatAudio audioFile) {
        // Reports the beat first and then closes the dialog, which is the reverse of the order in
        // changeBeatClick.
        if (changeBeatCallback != null)
            changeBeatCallback.changeBeat(audioFile);
        dismiss();
    }


    @Override
    public void itemClick(ImportItem item) {
        // Android 13 and later checks READ_MEDIA_AUDIO, Android 6 to 12 checks
        // READ_EXTERNAL_STORAGE at runtime, and older versions grant it at install time, so they
        // act right away. When the permission is missing, the request is made and the click goes
        // no further.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getContext() == null) return;
            if (getContext().checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                actOnAction(item);
            } else {
                if (getActivity() != null) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_AUDIO}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getContext() == null) return;
            if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                actOnAction(item);
            } else {
                if (getActivity() != null) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_EXTERNAL_STORAGE_REQUEST_CODE);
                }
            }
        } else {
            actOnAction(item);
        }
    }

    private void actOnAction(ImportItem action) {
        // The storage check comes first. When the user is out of storage, nothing is launched and
        // only the callback is told.
        if (StorageUtils.INSTANCE.isUserOutOfStorage()) {
            if (userOutOfStorageCallback != null) {
                userOutOfStorageCallback.userOutOfStorageCallback();
            }
        } else {
            switch (action) {
                case GMAIL:
                case DRIVE:
                case DROPBOX:
                    launchApp(action.getAppPackage());
                    break;
                case DEVICE:
                    // Opens any picker that can return audio content. If no activity can handle
                    // the intent, the exception is logged and the dialog stays open.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    try {
                        startActivityForResult(intent, IMPORT_DATA_REQUEST_CODE);
                    } catch (ActivityNotFoundException ex) {
                        TullyLoggerKt.log(this, "No activity can handle picking a file. Showing alternatives.");
                    }

                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && getContext() != null) {
            if (data != null && data.getData() != null) {
                // Turns the returned URI into a path, and the extension is taken from that path to
                // check the format.
                String path = FilePickUtils.INSTANCE.getPath(getContext(), data.getData());
                String extension = FilenameUtils.getExtension(path);
                // FilenameUtils.getExtension returns null for a null path, so a URI whose path
                // cannot be resolved is still forwarded rather than rejected.
                if (extension == null || ExtensionsKt.isSupportedAudioExtension(extension)) {
                    ReactEventHelper.sendEventAnalytics("Import_Beat_Studio", null);
                    // Forwards the picked content to ImportDataActivity as an ACTION_SEND with the
                    // URI as EXTRA_STREAM, along with the project and a marker for where the
                    // request came from.
                    Intent i = new Intent(requireContext(), ImportDataActivity.class);
                    i.putExtras(data);
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra("PARAM_REQUEST_FROM", "ACTION_IMPORT_AUDIO_IN_PROJECT_OLD");
                    i.putExtra("PARAM_PROJECT", project);
                    i.putExtra(Intent.EXTRA_STREAM, data.getData());
                    startActivity(i);
                } else {
                    Utils.showAlert(getContext(), getString(R.string.error_title), getString(R.string.error_unsupported_audio_format));
                }
            } else {
                Utils.showAlert(getContext(), getString(R.string.error_title), getString(R.string.something_went_wrong));
            }
        }
        // The dialog closes after every result, including a cancel. AllowingStateLoss is used
        // because the result can arrive after the state has been saved.
        dismissAllowingStateLoss();
    }

    private void launchApp(final String appPackage) {
        // Writes a flag and the project JSON to preferences before leaving for the other app. If
        // the package has no launch intent, nothing starts and the dialog stays open.
        PreferenceUtil.getPref(getContext()).edit().putBoolean("IS_CALL_FROM_INSIDE", true).apply();
        saveProjectInLocal();
        Intent launchIntent = requireContext().getPackageManager().getLaunchIntentForPackage(appPackage);
        if (launchIntent != null) {
            startActivity(launchIntent);
            dismissAllowingStateLoss();
        }
    }

    // Stores the current project as JSON in preferences.
    private void saveProjectInLocal() {
        Gson gson = new Gson();
        String json = gson.toJson(project);
        PreferenceUtil.getPref(getContext()).edit().putString("LIVE_PROJECT", json).apply();
    }

    @Override
    public void castAudioTo(AudioCastType audioCastType) {
        // A new CastManager is built for each request from the shared AudioManager.
        if (getContext() != null)
            new CastManager(audioManager, getContext()).castAudio(audioCastType);
    }

    @Override
    public void mediaControllerVisibility(boolean show) {
        // While the full player is visible the small spacer is shown, otherwise the big one. When
        // the controller is hidden, both spacers are gone.
        if (show) {
            if (mediaController.isFullPlayerVisible()) {
                ViewExtKt.visibility(bottomMediaSpaceBig, false);
                ViewExtKt.visibility(bottomMediaSpaceSmall, true);
            } else {
                ViewExtKt.visibility(bottomMediaSpaceSmall, false);
                ViewExtKt.visibility(bottomMediaSpaceBig, true);
            }
        } else {
            ViewExtKt.visibility(bottomMediaSpaceSmall, false);
            ViewExtKt.visibility(bottomMediaSpaceBig, false);
        }
    }

    private void showFileProgressMessage() {
        if (getView() != null) {
            // Shown only while the fragment has a view, and make may return null, which is checked
            // before show.
            SavedEventbar savedEventbar = SavedEventbar.make(getView(), "Your file is still processing to the cloud,\n please try again later.", true);
            if (savedEventbar != null) {
                savedEventbar.show();
            }
        }
    }

    private void updateAdapterAudioIcon(boolean played, AudioModel audioModel) {
        // audioModel must not be null, since getType is called on it. For a non-mix type, the
        // first beat with a matching id gets its status set. For a mix, the adapter marks the
        // played item and its icons.
        if (audioModel.getType() != AssetType.MIX) {
            for (BaseItem el : beatsRecyclerAdapter.getDataset()) {
                if (el instanceof UploadBeatRVItem && ((UploadBeatRVItem) el).getBeatAudio().getId().equals(audioModel.getId())) {
                    ((UploadBeatRVItem) el).setPlayStatus(played ? UploadBeatRVItem.PlayStatus.PLAYED : UploadBeatRVItem.PlayStatus.PAUSED);
                    beatsRecyclerAdapter.notifyDataSetChanged();
                    break;
                }
            }
        } else {

            mixesRecyclerAdapter.updatePlayedItem(audioModel);
            mixesRecyclerAdapter.updatePlayedIcons(played);
            mixesRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads mixes for the project, and the mix observer refreshes the list when the new data
     * arrives.
     */
    public void fetchMixes() {
        mViewModel.loadMixes(this.project);
    }

    @Override
    public int getTheme() {
        // Style resource for the full-screen dialog.
        return R.style.FullDialogSecond;
    }



    /**
     * A new listener is installed for each preparation and keeps its own model, so the outer
     * playedAudio is set to exactly the model that finished preparing. It requests focus, sets the
     * controller's maximum to the track duration, shows the controller and starts playback.
     */
    private final class MediaPreparedListener implements MediaPlayer.OnPreparedListener {
        private AudioModel playedAudio;

        MediaPreparedListener(AudioModel playedAudio) {
            this.playedAudio = playedAudio;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            audioManager.requestAudioFocus(MultiTrackMenu.this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            mediaController.updateMaxProgress(mediaPlayer.getDuration());
            mediaController.showMediaController();
            mediaController.startUpdatingProgress(mediaPlayer);
            MultiTrackMenu.this.playedAudio = this.playedAudio;
            mediaPlayer.start();
        }
    }

}
