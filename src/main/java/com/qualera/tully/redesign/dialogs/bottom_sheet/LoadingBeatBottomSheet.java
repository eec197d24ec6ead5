/*
 * Shows a dialog that lists the user's beats, previews them through one lazily created
 * MediaPlayer, and hands an uploaded beat to a listener. onCreate registers the fragment with
 * DriveModule for studio and beat-asset callbacks, and onDestroy removes both registrations.
 * onViewCreated asks ReactJSHelper for every beat, and the results come back through onBeatList,
 * onNewBeatAdded and the two updateAsset methods, which change the adapter's list on the UI
 * thread. The adapter's play requests reach playAudio and stopAudio, while the media controller
 * works the player through tullyAudioControlCallback. playedAudio is the shared marker of the
 * loaded track, so playing it again resumes it instead of loading it again.
 */
package com.qualera.tully.redesign.dialogs.bottom_sheet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.reactlibrary.DriveModule;
import com.reactlibrary.interfaces.BeatAssetCallback;
import com.reactlibrary.interfaces.StudioCallbacks;
import com.reactlibrary.model.Asset;
import com.reactlibrary.model.NewProject;
import com.qualera.tully.FirebaseDataModels.BeatAudio;
import com.qualera.tully.R;
import com.qualera.tully.Utils.PreferenceUtil;
import com.qualera.tully.Utils.ReactJSHelper;
import com.qualera.tully.Utils.StorageUtils;
import com.qualera.tully.redesign.Studio.CallBacks.UserOutOfStorageCallback;
import com.qualera.tully.redesign.adapter.recycler.BeatsRecyclerAdapter;
import com.qualera.tully.redesign.common.MediaExtKt;
import com.qualera.tully.redesign.common.ViewExtKt;
import com.qualera.tully.redesign.controller.studio.players.AudioCastType;
import com.qualera.tully.redesign.conversion.Conversion;
import com.qualera.tully.redesign.listeners.AudioCastCallBack;
import com.qualera.tully.redesign.listeners.AudioControl;
import com.qualera.tully.redesign.listeners.AudioPlayerCallback;
import com.qualera.tully.redesign.listeners.BeatUploadListener;
import com.qualera.tully.redesign.manager.CastManager;
import com.qualera.tully.redesign.model.AudioModel;
import com.qualera.tully.redesign.ui.view.TullyMediaController;
import com.qualera.tully.redesign.ui.view.home.BeatSectionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public final class LoadingBeatBottomSheet extends BaseDialogFragment
    implements AudioPlayerCallback, BeatUploadListener, AudioManager.OnAudioFocusChangeListener,
    AudioCastCallBack, TullyMediaController.MediaControllerVisibilityListener, StudioCallbacks, BeatAssetCallback {

  private TullyMediaController mediaController;
  private BeatSectionView beatSections;
  private ImageView ivExpandBtn;
  private AudioManager audioManager;
  private MediaPlayer mediaPlayer;
  /**
   * The track loaded into mediaPlayer. It is set only once preparation finishes and is cleared on
   * completion, error, focus loss or closing the player, so playAudio can tell a resume from a new
   * track.
   */
  private AudioModel playedAudio;
  private View bottomMediaSpace;
  /**
   * Receives the beat passed to beatUpload. It comes from the target fragment in onAttach or from
   * setBeatUploadListener, and onDestroyView clears it.
   */
  @Nullable private BeatUploadListener beatUploadListener;
  /**
   * Caller label read from the arguments and passed on to ImportDataBottomSheet.
   */
  private String requestFrom;
  private BeatsRecyclerAdapter beatsRecyclerAdapter;
  private View vScrollContainer;
  private View vCollapsingContainer;

  private UserOutOfStorageCallback userOutOfStorageCallback;

  /**
   * Stores the caller label under PARAM_REQUEST_FROM, which onCreate reads back.
   */
  public static LoadingBeatBottomSheet newInstance(String requestFrom) {
    Bundle args = new Bundle();
    args.putString("PARAM_REQUEST_FROM", requestFrom);

    LoadingBeatBottomSheet fragment = new LoadingBeatBottomSheet();
    fragment.setArguments(args);


    return fragment;
  }

  /**
   * Without a caller, the dialog's own tag is used as the label.
   */
  public static LoadingBeatBottomSheet newInstance() {
    return newInstance("LoadingBeatBottomSheet");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
    if (getArguments()!=null)
      this.requestFrom = getArguments().getString("PARAM_REQUEST_FROM");

    // From here on DriveModule delivers beat lists and asset updates to this fragment.
    DriveModule.setStudioCallback(this);
    DriveModule.setBeatAssetCallback(this);
  }
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A later call to setBeatUploadListener replaces the listener taken from the target fragment
    // here.
    if (getTargetFragment() instanceof BeatUploadListener) {
      this.beatUploadListener = (BeatUploadListener) getTargetFragment();
    }
    if (getTargetFragment() instanceof UserOutOfStorageCallback){
      this.userOutOfStorageCallback = (UserOutOfStorageCallback) getTargetFragment();
    }
  }

  public void setBeatUploadListener(BeatUploadListener beatUploadListener){
    this.beatUploadListener = beatUploadListener;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_beat_loading;
  }



  @Override
  public void onResume() {
    super.onResume();
    try {
      // Clears the IS_CALL_FROM_INSIDE flag each time the dialog resumes. A failure is only
      // logged.
      SharedPreferences preferences = PreferenceUtil.getPref(getContext());
      preferences.edit().remove("IS_CALL_FROM_INSIDE").apply();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    super.setGuideLine(0);
    initViews(view);
    beatSections.hideHeader();
    // The adapter has to exist before initLoadManager requests beats, because onBeatList uses it
    // without a null check.
    beatsRecyclerAdapter = new BeatsRecyclerAdapter(this);
    listenBeatSectionHeight();
    beatSections.setBeatsRecyclerAdapter(beatsRecyclerAdapter);
    initLoadManager();
  }

  private void initLoadManager() {
    // The beat list arrives later through onBeatList, not as a return value.
    new ReactJSHelper().getAllBeats(true);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops progress updates, gives up audio focus and frees the player, so a later playAudio
    // builds a new one.
    mediaController.releaseProgressHandler();
    audioManager.setMode(AudioManager.MODE_NORMAL);
    audioManager.abandonAudioFocus(this);
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    beatUploadListener = null;
  }

  /**
   * Bridges the media controller's buttons to the player and to the adapter's play icons.
   */
  private final AudioControl tullyAudioControlCallback = new AudioControl() {

    @Override
    public void updateMediaSeek(int progress) {
      mediaPlayer.seekTo(progress);
    }

    @Override
    public void resumeAudio() {
      // Resume does something only while a track is loaded.
      if (playedAudio != null) {
        beatsRecyclerAdapter.updatePlayedIcons(true);
        playAudio(playedAudio);
      }
    }

    @Override
    public void audioStop(boolean pause) {
      beatsRecyclerAdapter.updatePlayedIcons(false);
      // stopAudio(false, false) pauses a playing track and leaves the controller shown, so
      // resumeAudio can continue from the same position.
      stopAudio(false, false);
    }

    @Override
    public void changeVolume(int progress) {
      // Maps the 0..100 slider onto a log curve so loudness rises gradually: 0 gives 0, 50 gives
      // about 0.15, 90 gives 0.5, and 99 and 100 give 1 - log(1) = 1, full volume.
      float gain = (float) (1f - (Math.log(Math.max(1f, 100f - progress)) / Math.log(100f)));
      mediaPlayer.setVolume(gain, gain);
    }

    @Override
    public void castAudio() {
      AudioCastBottomSheet audioCastBottomSheet = AudioCastBottomSheet.Companion.newInstance();
      // The target fragment lets the cast sheet call castAudioTo on this dialog.
      audioCastBottomSheet.setTargetFragment(LoadingBeatBottomSheet.this, -1);
      audioCastBottomSheet.show(getParentFragmentManager());
    }

    @Override
    public void closePlayer() {
      beatsRecyclerAdapter.updatePlayedIcons(false);
      // Hides the controller and forgets the track, so the next play prepares it from the start.
      stopAudio(false, true);
      playedAudio = null;
    }

    @Override
    public void switchTrack(int btnId) {
    }
  };

  @Override
  public void playAudio(AudioModel audioModel) {

    if (null == mediaPlayer) {
      mediaPlayer = new MediaPlayer();
      // Listeners are attached once, when the player is created, and serve every later track.
      mediaPlayer.setOnCompletionListener(mediaPlayer -> {
        beatsRecyclerAdapter.updatePlayedIcons(false);
        playedAudio = null;
        stopAudio(true, true);
      });
      mediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
        playedAudio = null;
        stopAudio(false, true);
        // Returning false makes MediaPlayer also call the completion listener after the error.
        return false;
      });
    }

    // The same track again resumes the paused player without preparing it again.
    if (null != playedAudio && playedAudio.equals(audioModel)) {
      mediaController.showMediaController();
      mediaController.resumeMusic();
      mediaController.startUpdatingProgress(mediaPlayer);
      audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      mediaPlayer.start();
    } else {
      // playedAudio is assigned only here, so until preparation finishes, a second tap on the same
      // track takes the prepare path again.
      mediaPlayer.setOnPreparedListener(mediaPlayer -> {
        playedAudio = audioModel;
        mediaController.showMediaController();
        mediaController.updateMaxProgress(mediaPlayer.getDuration());
        mediaController.startUpdatingProgress(mediaPlayer);
        audioManager.requestAudioFocus(LoadingBeatBottomSheet.this,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
      });

      mediaController.initFields(audioModel);
      // Resets the player before the new data source is set, since MediaPlayer accepts a data
      // source only in its idle state.
      stopAudio(true,false);
      MediaExtKt.setDataSource(mediaPlayer, requireContext(), audioModel);

      try {
        // Playback starts in the prepared listener. An IllegalStateException from the wrong player
        // state is only logged.
        mediaPlayer.prepareAsync();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
    }
    // Both paths switch the controller to its playing state.
    mediaController.resumeMusic();

  }

  @Override
  public void stopAudio(boolean isReset, boolean isNeedHideController) {
    // Playing again asks for the focus again.
    audioManager.abandonAudioFocus(this);
    if (mediaPlayer != null) {
      // With isReset false and audio playing, the player pauses so it can resume later. In every other
      // case it resets and needs a fresh data source.
      if (!isReset && mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
      } else {
        mediaPlayer.reset();
      }
    }
    // The controller's pause state changes only while it is shown.
    if (mediaController.isVisible()) {
      mediaController.pauseMusic();
    }
    // After a reset no track is loaded, so progress updates stop.
    if (isReset) {
      mediaController.releaseProgressHandler();
    }
    if (isNeedHideController) {
      mediaController.hideMediaController();
    }
  }

  @Override
  public void beatUpload(BeatAudio beatAudio) {
    // The dialog closes whether or not a listener is set.
    if (beatUploadListener != null) {
      beatUploadListener.beatUpload(beatAudio);
    }
    dismiss();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mediaController.releaseProgressHandler();
    audioManager.setMode(AudioManager.MODE_NORMAL);
    DriveModule.removeCallBack(this);
    DriveModule.removeBeatAssetCallback(this);
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Transient loss is handled like permanent loss: the player is reset and the controller is
    // hidden. As on completion, playedAudio is cleared so the next play prepares the track again.
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      beatsRecyclerAdapter.updatePlayedIcons(false);
      playedAudio = null;
      stopAudio(true, true);
    }
  }

  @Override
  public void castAudioTo(AudioCastType audioCastType) {
    // A new CastManager is built for each request. Nothing happens while the fragment is detached.
    if (getContext() != null) {
      CastManager castManager = new CastManager(audioManager, getContext());
      castManager.castAudio(audioCastType);
    }
  }

  @Override
  public String getDialogTag() {
    return "LoadingBeatBottomSheet";
  }

  protected String bottomSheetTag() {
    return getDialogTag();
  }

  private void initViews(final View rootView) {
    vScrollContainer = rootView.findViewById(R.id.fbl_scroll_container);
    beatSections = rootView.findViewById(R.id.fbl_beat_section);
    ivExpandBtn = rootView.findViewById(R.id.fbl_expand_btn);
    vCollapsingContainer = rootView.findViewById(R.id.fbl_collapsing_view);
    // The close button just dismisses, with no callback.
    rootView.findViewById(R.id.fbl_close).setOnClickListener(view -> dismiss());
    rootView.findViewById(R.id.fbl_import_btn).setOnClickListener(view -> {
      // When the user is out of storage, the dialog closes and notifies the callback instead of
      // opening the import sheet.
      if (StorageUtils.INSTANCE.isUserOutOfStorage()){
        dismissAllowingStateLoss();
        if (userOutOfStorageCallback != null )userOutOfStorageCallback.userOutOfStorageCallback();
      }else {
        ImportDataBottomSheet.newInstance(requestFrom).show(getParentFragmentManager());
      }
    });
    rootView.findViewById(R.id.fbl_header).setOnClickListener(view -> {
      // Toggling the section changes its height, so the collapsing container is measured again on
      // the next draw.
      beatSections.updateSectionContent(ivExpandBtn);
      listenBeatSectionHeight();
    });
    mediaController = rootView.findViewById(R.id.fhr_master_media_controller);
    mediaController.setAudioControl(tullyAudioControlCallback);
    mediaController.setMediaControllerVisibilityListener(this);
    bottomMediaSpace = rootView.findViewById(R.id.fbl_bottom_space_media);
  }

  private void listenBeatSectionHeight() {
    // A one-shot pre-draw listener that removes itself on its first call. If the scroll container
    // is at least as tall as the beat section, the collapsing container is pinned to its current
    // height. Otherwise its minimum height drops to 0 so it can shrink.
    beatSections.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        beatSections.getViewTreeObserver().removeOnPreDrawListener(this);
        if (vScrollContainer.getMeasuredHeight() >= beatSections.getMeasuredHeight()) {
          vCollapsingContainer.setMinimumHeight(vCollapsingContainer.getMeasuredHeight());
        } else {
          vCollapsingContainer.setMinimumHeight(0);
        }
        return true;
      }
    });
  }

  @Override
  public void mediaControllerVisibility(boolean show) {
    // bottomMediaSpace is shown exactly while the controller is shown.
    if (show) {
      ViewExtKt.visibility(bottomMediaSpace, true);
    } else {
      ViewExtKt.visibility(bottomMediaSpace, false);
    }
  }

  @Override
  public void onBeatList(ArrayList<Asset> beatList) {
    // Conversion runs on the calling thread. Sorting by BeatAudio's natural order and the adapter
    // update run on the UI thread, and the list is dropped if the fragment is detached.
    List<BeatAudio> beatAudios = new ArrayList<>();
    for (int i = 0; i < beatList.size(); i++) {
      beatAudios.add(Conversion.getBeatFromModel(beatList.get(i)));
    }
    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> {
        Collections.sort(beatAudios);
        beatsRecyclerAdapter.updateData(beatAudios);
      });
    }
  }

  @Override
  public void onNewBeatAdded(Asset newBeat) {
    // A beat whose id is already in the list is ignored. A new one goes to the top. Nothing
    // happens before the adapter exists.
    boolean isDuplicate = false;
    if (beatsRecyclerAdapter!=null) {
      List<BeatAudio> list = beatsRecyclerAdapter.getData();
      BeatAudio beatAudio = Conversion.getBeatFromModel(newBeat);
      for (int i = 0; i < list.size(); i++) {
        if (list.get(i).id.equals(beatAudio.id)) {
          isDuplicate = true;
        }
      }
      if (!isDuplicate){
        if (getActivity()!=null){
          getActivity().runOnUiThread(()->{
            beatsRecyclerAdapter.addItemTop(beatAudio);
          });
        }
      }
    }
  }

  /**
   * This dialog does not use the project, recording, token, lyrics or catalog callbacks.
   */
  @Override
  public void onProjectList(ArrayList<NewProject> projectList) {

  }

  @Override
  public void onProject(@Nullable NewProject project) {
  }


  @Override
  public void updateAssetWithFakeId(String fakeId, Asset updatedAsset) {
    boolean isFound = false;
    int insertAtIndex = 0;
    if (beatsRecyclerAdapter!=null) {
      List<BeatAudio> list = beatsRecyclerAdapter.getData();
      BeatAudio beatAudio = Conversion.getBeatFromModel(updatedAsset);
      // insertAtIndex holds the index of the beat still carrying the temporary id; a list without
      // it is left as it is.
      for (int i = 0; i < list.size(); i++) {
        if (list.get(i).id.equals(fakeId)) {
          isFound = true;
          insertAtIndex = i;
        }
      }
      if (isFound){
        // Replaces the temporary entry at the same position, for example [a, tmp, b] becomes [a,
        // new, b], then hands the edited list back to the adapter.
        list.remove(insertAtIndex);
        list.add(insertAtIndex,beatAudio);
        if (getActivity()!=null){
          getActivity().runOnUiThread(()->{
            beatsRecyclerAdapter.updateData(list);
          });
        }
      }
    }
  }

  @Override
  public void updateAssetWithFile(String id, Asset.AFile file) {
    boolean isDuplicate = false;
    int insertAtIndex = 0;
    if (beatsRecyclerAdapter!=null) {
      List<BeatAudio> list = beatsRecyclerAdapter.getData();
      BeatAudio beatAudio = null;
      for (int i = 0; i < list.size(); i++) {
        if (list.get(i).id.equals(id)) {
          beatAudio = list.get(i);
          insertAtIndex = i;
        }
      }
      if (beatAudio!=null){
        beatAudio = Conversion.setFileAssetToAsset(beatAudio,file);
        list.remove(insertAtIndex);
        list.add(insertAtIndex,beatAudio);
        if (getActivity()!=null){
          getActivity().runOnUiThread(()->{
            beatsRecyclerAdapter.updateData(list);
          });
        }
      }
    }
  }

  @Override
  public void onRecordingList(ArrayList<Asset> list) {
  }

  @Override
  public void onReceiveAccessToken(@Nullable String accessToken) {

  }

  @Override
  public void onLyricsList(ArrayList<Asset> list) {

  }

  @Override
  public void onReceiveSelectedCatalogId(@Nullable Integer selectedCatalog) {

  }
}
