/*
 * Shows a full-screen dialog that mixes a project's recordings into one WAV file with native code,
 * then records that file as a new project mix asset. onCreate reads the arguments and the device
 * audio properties, then checks which recordings are on disk. It either starts mixing or asks
 * AssetListService for the missing files and waits for a local broadcast to check again.
 * OutputTask calls the native setup on the main thread, runs process() in the background, then
 * turns the per-track statuses into an error toast or a new mix Recording. The OK button reports
 * wasSuccess through callbacks that must be set before it is pressed.
 */
package com.qualera.tully.redesign.ui.fragment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.qualera.tully.R
import com.qualera.tully.FirebaseDataModels.AudioEffects.AEffect
import com.qualera.tully.FirebaseDataModels.MixAudio
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.FirebaseDataModels.Recording
import com.qualera.tully.Utils.Constants
import com.qualera.tully.Utils.PreferenceUtil
import com.qualera.tully.Utils.ReactJSHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.redesign.Studio.CallBacks.FragmentCallback
import com.qualera.tully.redesign.common.getRecordingFile
import com.qualera.tully.redesign.dialogs.TullyProgressDialog
import com.qualera.tully.redesign.listeners.CancelDownloadListener
import com.qualera.tully.redesign.listeners.MixOutputCallback
import com.qualera.tully.redesign.logs.TullyLogger
import com.qualera.tully.redesign.model.asset.AssetType
import com.qualera.tully.redesign.model.studio.AssetLoadingModel
import com.qualera.tully.redesign.ui.view.SavedEventbar
import com.qualera.tully.services.download.AssetListService

import java.io.File

class AudioMixOutputFragment : DialogFragment(), View.OnClickListener, CancelDownloadListener {
    private var multitrackType: Constants.MULTITRACK_TYPE? = null
    private var project: Project? = null
    /**
     * Set only inside onCreate's arguments block, so the fragment must be built through
     * newInstance or later reads of this field throw.
     */
    private lateinit var recordings: ArrayList<Recording>
    /**
     * A millisecond timestamp set in startOutputing that names both the output and temp WAV files
     * and becomes the new mix Recording's tid and id.
     */
    private var recordingKey: String? = null
    /**
     * Output sample rate and frames per buffer come from AudioManager, or fall back to 48000 and
     * 480 when a property is unavailable.
     */
    private var samplerate: Int = 0
    private var buffersize: Int = 0
    /**
     * Both directory fields resolve the same ASSET_FOLDER, so the main-recording branch in
     * checkAllRecordingsLocal builds the same path as the other branch.
     */
    private var localdirRecordings: File? = null
    private var localdirProjectBeat: File? = null
    /**
     * Scratch value overwritten for each recording during the local check, and left pointing at
     * the last one.
     */
    private var localFile: File? = null
    private var outFile: File? = null
    private var tullyTempFile: File? = null
    private var baseTempFile: File? = null
    private var callback: MixOutputCallback? = null
    private var fragmentCallback: FragmentCallback? = null
    /**
     * Reset to false when an OutputTask is constructed and set true only after the finished UI is
     * shown; onClick passes it to onMixOutputFinish.
     */
    private var wasSuccess = false
    private var mixName: String = "mix"

    override fun getTheme(): Int {
        return R.style.FullDialogSecond
    }

    /**
     * createObjectAndPush runs after background work, so it needs this check that the fragment is
     * still attached and has a view before it touches views.
     */
    private fun isSafeFragment(): Boolean {
        return !isRemoving && activity != null && !isDetached && isAdded && view != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            multitrackType = it.getSerializable(ARG_PARAM_TYPE) as? Constants.MULTITRACK_TYPE
            project = it.getSerializable(ARG_PARAM_PROJECT) as? Project
            tullyTempFile = Utils.getDirectory(context, "tully_temp_files")

            val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val sampleRateStr = audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            val bufferSizeStr = audioManager?.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            val defaultSampleRate = 48000
            val defaultBufferSize = 480
            // A property string such as "44100" parses to 44100, while a null string uses the
            // default.
            samplerate = sampleRateStr?.toInt() ?: defaultSampleRate
            buffersize = bufferSizeStr?.toInt() ?: defaultBufferSize

            recordings =
                it.getSerializable(ARG_PARAM_RECORDINGS) as? ArrayList<Recording> ?: arrayListOf()
            localdirRecordings = Utils.getDirectory(
                context,
                com.qualera.tully.Firebase.Constants.ASSET_FOLDER
            )
            localdirProjectBeat = Utils.getDirectory(
                context,
                com.qualera.tully.Firebase.Constants.ASSET_FOLDER
            )
            // Runs after both directories are set, because it builds file paths from them, and it
            // can start mixing before onCreateView.
            checkAllRecordingsLocal()


            // getInt gives 0 when the key is absent, and the value fills the placeholder in the
            // mix_name_format resource.
            val mixno = arguments?.getInt(ARG_PARAM_MIX_INDEX)
            mixName = String.format(getString(R.string.mix_name_format), mixno)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_audio_mix_output, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.btn_okay).setOnClickListener(this)
        // Listens in-process for the two download results: a finished download triggers a recheck,
        // and a failed one dismisses the dialog. The receiver is removed again in onDestroyView.
        context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(filesLoadingReceiver, IntentFilter().apply {
            addAction("asset_list_download_finished")
            addAction("asset_list_download_fail")
        })
        }
    }

    /**
     * Notifies the optional mix callback, then the fragment callback with the result, then closes
     * the dialog.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_okay -> {
                callback?.onMixDialogDismiss()
                fragmentCallback?.onMixOutputFinish(wasSuccess)
                dismiss()
            }
        }
    }

    internal fun dismissIt() {
        // This is reached from a broadcast, which can arrive after state is saved, and
        // dismissAllowingStateLoss does not throw in that case.
        dismissAllowingStateLoss()
    }

    fun setCallback(callback: MixOutputCallback) {
        this.callback = callback
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(filesLoadingReceiver) }
    }

    /**
     * Marks isLocalAvailable for each recording from a folder plus tid path. An empty list leaves
     * downloadedAll true, so mixing starts with zero tracks. This path does not set localPath, so
     * startOutputing uses whatever localPath each recording already has.
     */
    private fun checkAllRecordingsLocal() {
        var downloadedAll = true
        for (recording in recordings) {
            // For NO_BEAT every track is looked up in the recordings folder; otherwise the main
            // recording uses the project beat folder.
            localFile = if (multitrackType === Constants.MULTITRACK_TYPE.NO_BEAT) {
                File(localdirRecordings, recording.tid)
            } else {
                File(if (recording.isMainRecording) localdirProjectBeat else localdirRecordings, recording.tid)
            }
            recording.isLocalAvailable = localFile!!.exists()
            if (!localFile!!.exists()) downloadedAll = false
        }
        if (!downloadedAll) {
            downloadBeforeMergePlay()
        } else {
            startOutputing()
        }
    }

    fun setFragmentCallback(fragmentCallback: FragmentCallback) {
        this.fragmentCallback = fragmentCallback
    }

    /**
     * Builds arrays that share the index order of recordings, so index i links a track's path, its
     * effect settings and later its native status.
     */
    private fun startOutputing() {
        recordingKey = System.currentTimeMillis().toString()
        outFile = File(localdirRecordings, "$recordingKey.wav")
        baseTempFile = File(tullyTempFile, "$recordingKey.wav")

        val recordingpaths = arrayOfNulls<String>(recordings.size)

        val audioEffects = arrayOfNulls<AEffect>(recordings.size)
        var i = 0
        for (recording in recordings) {
            recordingpaths[i] = recording.localPath
            // Each track starts with an active AEffect; matching effects from the recording then
            // copy their settings onto it, and a later effect of the same type overwrites an
            // earlier one.
            val aEffect = AEffect(-1)
            audioEffects[i] = aEffect
            aEffect.isActive = true
            for (recordingEffect in recording.audioAEffect) {
                // 0: equalizer, 1: echo, 2: reverb
                when (recordingEffect.type) {
                    0 -> {
                        if (recording.isMainRecording)
                            // Only the main recording's equalizer state follows both isMainChecked
                            // and the effect's own flag; for other tracks isActive stays true.
                            audioEffects[i]!!.isActive = recording.isMainChecked && recordingEffect.isActive
                        audioEffects[i]!!.progress = recordingEffect.progress
                    }
                    1 -> {
                        audioEffects[i]!!.echo = recordingEffect.echo
                        audioEffects[i]!!.echo?.isActive = recordingEffect.isActive
                    }
                    2 -> {
                        audioEffects[i]!!.reverb = recordingEffect.reverb
                        audioEffects[i]!!.reverb?.isActive = recordingEffect.isActive
                    }
                }
            }
            i++
        }

        // The track count is passed as the length the native side iterates over, next to the final
        // output path and the temp path.
        val mixAudio =
            MixAudio(
                samplerate,
                buffersize,
                recordingpaths,
                recordings.toTypedArray(),
                audioEffects,
                outFile!!.absolutePath,
                baseTempFile!!.absolutePath,
                recordings.size
            )
        OutputTask(mixAudio).execute()
    }

    /**
     * Called first from checkAllRecordingsLocal and again on every finished-download broadcast.
     * Each call checks files through getRecordingFile, sets localPath for those present, and
     * starts mixing only once every file exists. While any file is still missing it shows another
     * progress dialog and requests the missing files again.
     */
    internal fun downloadBeforeMergePlay() {
        var downloadedAll = true
        for (recording in recordings) {
            if (recording.getRecordingFile().exists()) {
                recording.localPath = recording.getRecordingFile().absolutePath
                recording.isLocalAvailable = true
            } else {
                downloadedAll = false
            }
        }
        if (downloadedAll) {
            startOutputing()
        } else {
            // The dialog targets this fragment, which implements CancelDownloadListener.
            TullyProgressDialog.newInstance(false).setTargetFragment(this)
                .show(parentFragmentManager)
            // Only missing files are requested, each with its tid, URL, size and destination file.
            val requestModels = recordings.filter { !it.getRecordingFile().exists() }
                .map { AssetLoadingModel(it.tid, it.downloadURL, it.size, it.getRecordingFile()) }

            context?.let { AssetListService.startDownload(it, ArrayList(requestModels.toList())) }
        }
    }

    /**
     * Project id and name come from the first recording, with the second as a fallback for each
     * null value: ids [null, "p2"] give "p2". An empty list makes recordings[0] throw.
     */
    private fun createObjectAndPush() {
        if (!isSafeFragment()) return
        var projectId = recordings[0].projectId
        var projectName = recordings[0].project_name
        if (recordings.size >= 2) {
            if (projectId == null) {
                projectId = recordings[1].projectId
            }
            if (projectName == null) {
                projectName = recordings[1].project_name
            }
        }

        // Rebuilds the same path that startOutputing wrote, from the same recordingKey.
        outFile = File(localdirRecordings, "$recordingKey.wav")

        val recording = Recording().apply {
            tid = "$recordingKey.wav"
            ofProject = true
            this.projectId = projectId
            project_name = projectName
            name = mixName
            isIs_mix = true
            // Byte length of the mixed file, or 0 when outFile is null.
            size = outFile?.length() ?: 0L
            duration = Utils.getDuration(outFile)
            localPath = outFile?.absolutePath
            id = recordingKey
            type = AssetType.PROJECT_MIX.toString()
        }

        // Skipped when no project was passed; otherwise the mix index is increased before the new
        // mix is added to the project assets.
        project?.apply {
            increaseMixIndex()
            ReactJSHelper().updateProjectAssets(this, recording, false)
        }
        // Swaps the progress state for the finished state. If any view lookup throws, the
        // exception is printed and wasSuccess stays false.
        try {
            this.requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.done)
            this.requireView().findViewById<TextView>(R.id.tv_subtitle)
                .setText(R.string.your_file_is_ready)
            this.requireView().findViewById<AppCompatButton>(R.id.btn_okay).visibility = View.VISIBLE
            this.requireView().findViewById<ImageView>(R.id.iv_progress).visibility = View.VISIBLE
            this.requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            showSavedEvent()
            wasSuccess = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showSavedEvent() {
        this.view?.let {
            // Nothing is shown when the view is already gone.
            SavedEventbar.make(it, "Your mix has been created!")?.show()
        }
    }

    /**
     * An inner class so it can read the fragment's recordings and call the native methods through
     * the fragment instance.
     */
    @SuppressLint("StaticFieldLeak")
    inner class OutputTask(private val mixAudio: MixAudio) : AsyncTask<Void, Int, Boolean>() {

        /**
         * One slot per track, filled from the native status array; slots left null are not counted
         * as failures.
         */
        private var trackStatuses: Array<Int?> = arrayOfNulls(mixAudio.size)

        init {
            wasSuccess = false
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the main thread before doInBackground, so the native setup, including the
            // latency offset (0 ms when unset), is done before process() starts. requireActivity
            // throws if the fragment is detached.
            val latencyMillis = PreferenceUtil.getPref(requireActivity()).getInt("LATENCY_OFFSET_MS", 0)
            Log.e("LATENCY_OFFSET", "latency offset - $latencyMillis")
            this@AudioMixOutputFragment.MixAudioOutput(
                mixAudio.samplerate,
                mixAudio.buffersize,
                mixAudio.path,
                mixAudio.recordings,
                mixAudio.getaEffects(),
                mixAudio.outputPath,
                mixAudio.baseTempPath,
                mixAudio.size,
                latencyMillis
            )

        }

        override fun doInBackground(vararg voids: Void?): Boolean {
            val statuses = this@AudioMixOutputFragment.process()
            // Statuses keep the order of recordings. The task returns true whatever they contain,
            // so onPostExecute decides success only from trackStatuses.
            for (i in statuses.indices) trackStatuses[i] = statuses[i]
            return true
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            var error = false
            val redoRecordings: MutableList<Recording> = mutableListOf()
            for (i in trackStatuses.indices) {
                // Status 0 means a track failed. With statuses [1, 0] the second recording is
                // flagged isErrorTried once, and no mix object is created.
                if (trackStatuses[i] != null && trackStatuses[i] == 0) {
                    error = true
                    if (!recordings[i].isErrorTried) {
                        recordings[i].isErrorTried = true
                        redoRecordings.add(recordings[i])
                    }
                }
            }
            if (error) {
                // The message needs the fragment's context, which is gone once the dialog is closed.
                context?.let { Toast.makeText(it, R.string.error_converting_audio, Toast.LENGTH_SHORT).show() }
            } else {
                createObjectAndPush()
            }
        }

    }

    override fun cancelDownloading() {
        // Stops the downloads that AssetListService started in downloadBeforeMergePlay.
        context?.let {
            AssetListService.cancelDownload(it)
        }
    }

    /**
     * Native setup implemented in the library loaded by init; it must be called before process().
     */
    private external fun MixAudioOutput(
        samplerate: Int,
        buffersize: Int,
        path: Array<String?>,
        recordings: Array<Recording?>,
        aEffects: Array<AEffect?>,
        outputPath: String,
        outputFilePath: String,
        length: Int,
        latencyOffsetMillis: Int
    )

    /**
     * Runs the mix and returns one status per track, in the same order as the arrays passed to
     * MixAudioOutput.
     */
    private external fun process(): IntArray

    companion object {

        private const val ARG_PARAM_MIX_INDEX = "ARG_PARAM_MIX_INDEX"

        private const val ARG_PARAM_RECORDINGS = "ARG_PARAM_RECORDINGS"

        private const val ARG_PARAM_PROJECT = "ARG_PARAM_PROJECT"

        private const val ARG_PARAM_TYPE = "ARG_PARAM_TYPE"

        /**
         * The argument keys are private, so this is the only way to supply the recordings, type,
         * project and mix index that onCreate reads.
         */
        fun newInstance(recordings: ArrayList<Recording>, multiTrackType: Constants.MULTITRACK_TYPE, mixIndexForName: Int, project: Project): AudioMixOutputFragment {
            val fragment = AudioMixOutputFragment()
            val arg = Bundle()
            TullyLogger.log(null, "Mix index: $mixIndexForName")
            arg.putSerializable(ARG_PARAM_RECORDINGS, recordings)
            arg.putSerializable(ARG_PARAM_TYPE, multiTrackType)
            arg.putSerializable(ARG_PARAM_PROJECT, project)
            arg.putInt(ARG_PARAM_MIX_INDEX, mixIndexForName)
            fragment.arguments = arg
            return fragment
        }
    }

    init {
        // Runs on every construction; System.loadLibrary does nothing more once the library is
        // loaded, and loading must happen before any external call.
        System.loadLibrary("MixAudioOutput")
    }

    /**
     * Lazy, so registration and unregistration use the same receiver instance.
     */
    private val filesLoadingReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when(intent?.action) {
                    "asset_list_download_finished" -> {
                        downloadBeforeMergePlay()
                    }
                    "asset_list_download_fail" -> {
                        dismissIt()
                    }
                }
            }
        }
    }
}
