/*
 * Keeps the studio's rich-text lyrics editor and the view model in step: it loads a project's
 * lyrics into the editor, creates a lyric when text appears and there is none to update, and sends
 * edits to the view model's update queue. Edits are saved on three paths: every tenth character of
 * editor HTML, a five-second autosave tick that compares plain text, and one last save on pause.
 * All three share oldLyrics, the last loaded, created or saved HTML. viewModel.isLyricsLoaded
 * keeps ticks and typed saves off until lyrics have loaded or been created. resume starts the
 * ticks and pause stops them.
 */
package com.qualera.tully.redesign.controller.studio.lyrics

import android.content.pm.PackageManager
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.R
import com.qualera.tully.Utils.ReactEventHelper
import com.qualera.tully.Utils.Utils
import com.qualera.tully.approach.utils.toIntSafely
import com.qualera.tully.redesign.Studio.Model.Lyrics
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.BaseLyricsViewController
import com.qualera.tully.redesign.controller.studio.players.CreateProject
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class DefaultLyricsViewController(
    configuration: ControllerConfiguration,
    var project: Project?,
    private val viewModel: MainStudioViewModel,
    actionListener: (VCAction) -> Unit
) : BaseLyricsViewController(configuration, viewModel, actionListener) {

    /**
     * Null until lyrics load or one is created; its id is filled in later from lyricIdLiveData.
     */
    var currentLyric: Lyrics? = null;
    /**
     * Mirrors the view model's flag; while it is true, updateLyrics drops every save.
     */
    private var isLyricCreationInProgress = false;
    private val autoSaveInterval: Long = 5000
    /**
     * The no-argument Handler uses the looper of the thread that builds this controller, so ticks
     * run on that thread.
     */
    private val autoSaveHandler = Handler()
    /**
     * updateLyricsData and the typing observer compare editor content with this to decide whether
     * a save is needed.
     */
    private var oldLyrics: String = ""

    /**
     * Runs once immediately when started, then re-posts itself every five seconds until
     * stopAutoSave removes it. A tick saves nothing until the lyrics have loaded or been created.
     */
    private val scheduleAutoSave = object : Runnable {
        override fun run() {
            updateLyricsData()
            autoSaveHandler.postDelayed(this, autoSaveInterval)
        }
    }

    /**
     * run is called directly, so one save happens at once. A second start without stopAutoSave in
     * between would post the runnable twice, giving two tick chains.
     */
    private fun startAutoSave() {
        scheduleAutoSave.run()
    }

    private fun stopAutoSave() {
        autoSaveHandler.removeCallbacks(scheduleAutoSave)
    }

    override fun pause() {
        super.pause()
        // Saves before stopping, so edits made since the last tick are kept.
        updateLyricsData()
        stopAutoSave()
    }

    /**
     * Compares the plain text of both HTML strings, trimmed, so markup-only edits save only when
     * liveChanged is true: "<p>hi</p>" and "<p><b>hi</b></p>" both give "hi".
     */
    fun updateLyricsData() {
        if (viewModel.isLyricsLoaded) {
            val content = richLyricsView?.getmEditor()?.livehtmlText?.value
            val didChanged = richLyricsView?.getmEditor()?.liveChanged?.value
            if (content != null) {
                val lyricContent = Jsoup.parse(content).getText()
                val oldLyricsParsedContent = Jsoup.parse(oldLyrics).getText()
                if (oldLyricsParsedContent.trim() != lyricContent.trim() || didChanged == true) {
                    Log.e("REACT_UPDATE_DEF_CONTR", "update - lyric - $content")
                    updateLyrics(content)
                }
            }
            // An empty editor is saved on each tick, whatever oldLyrics holds.
            if (content == "") {
                updateLyrics("")
            }
        }
    }

    /**
     * isLyricsLoaded is kept across a pause, so the ticks go on saving lyrics that loaded before.
     */
    override fun resume() {
        super.resume()
        // With no project there is nothing to load, so the editor is enabled at once.
        if (project == null) {
            enableLyrics()
        }
        startAutoSave()
    }

    override fun observeVM() {
        viewModel.projectLiveData.observeByLambda(configuration.viewLifecycleOwner) { pair ->
            project = pair.first
            // Each project emission reloads lyrics and passes whether the device is online.
            this.viewModel.loadLyrics(
                project,
                Utils.isInternetAvailable(configuration.context)
            )
            richLyricsView?.getmEditor()?.livehtmlText?.observeByLambda(
                configuration.viewLifecycleOwner
            ) {
                // A lyric begun in a blank studio, before its project existed, belongs to no
                // project ("0") and counts as none here.
                if (currentLyric == null || currentLyric?.projectId == "0")
                    // The nested checks create a lyric only when project is non-null,
                    // projectUpdatedWithFakeID is true and lyricsCount is 0; a null project stops
                    // at the inner check.
                    it?.let {
                        if (it.isNotEmpty()) {
                            if (project == null || project!!.projectUpdatedWithFakeID) {
                                if (project != null && project!!.lyricsCount == 0)
                                    createLyrics(it)
                            }
                        }
                    }
            }
        }

        richLyricsView?.getmEditor()?.liveText?.observeByLambda(
            configuration.viewLifecycleOwner
        ) {
            // Plain editor text goes to the view model on every change.
            viewModel.updateLocalLyricsData(it)
        }

        viewModel.isLyricCreationInProgressLiveData
            .observeByLambda(configuration.viewLifecycleOwner) {
                isLyricCreationInProgress = it
            }
    }

    override fun loadLyric() {
        // Only the first emission writes into the editor. Later ones replace currentLyric and
        // oldLyrics but leave the editor as it is, so text being typed is not overwritten.
        this.viewModel.liveLyrics.observeByLambda(configuration.viewLifecycleOwner) {
            lyricsLoader?.hide()
            lyricsBlocker?.hide()

            it?.let {
                Log.e("REACT_UPDATE_MODEL", "loadLyric - ${it.lyrics}")

                if (currentLyric == null) {
                    this@DefaultLyricsViewController.currentLyric = it
                    richLyricsView?.setHtml(it.lyrics)
                    currentLyric?.let {
                        it.lyrics?.let {
                            viewModel.updateLocalLyricsData(it)
                        }
                    }

                }
                this@DefaultLyricsViewController.currentLyric = it
                // Stores the loaded HTML so the next tick sees no change and does not save it
                // again.
                oldLyrics = this@DefaultLyricsViewController.currentLyric!!.lyrics
            }
            viewModel.isLyricsLoaded = true
        }

        // A null-lyrics signal still counts as loaded, and the editor opens for a new lyric.
        this.viewModel.isLyricsNullLive.observeByLambda(configuration.viewLifecycleOwner) {
            viewModel.isLyricsLoaded = true
            enableLyrics()
        }
    }

    override fun permissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.permissionResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_WRITE_STORAGE_PERMISSION) {
            // An empty result means the permission request was cancelled
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                createTextFile()
            } else Toast.makeText(
                configuration.context,
                R.string.permission_error_message, Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun observeToUpdateLyrics() {
        // The id arrives after creation and is written into the current lyric in place.
        this.viewModel.lyricIdLiveData.observeByLambda(configuration.viewLifecycleOwner) { lyricId ->
            currentLyric?.let {
                it.id = lyricId
            }
        }

        // Empty text with no project and nothing saved creates a lyric and asks the listener to
        // create a project. Otherwise text with no currentLyric creates one, and any other text
        // saves only when its HTML length is a multiple of 10 and differs from oldLyrics. A length
        // of 120 saves; a length of 121 does not.
        richLyricsView?.getmEditor()?.livehtmlText?.observeByLambda(configuration.viewLifecycleOwner) {
            it?.let {
                if (it.isNotEmpty()) {
                    if (project == null && oldLyrics.isEmpty()) {
                        createLyrics(it)
                        actionListener?.invoke(CreateProject.lyricAction())
                    } else if (currentLyric == null) {
                        createLyrics(it)
                    } else if (it.isNotEmpty() && it.length % CHARS_TYPED_TO_SAVE == 0 && oldLyrics != it) {
                        if (viewModel.isLyricsLoaded) updateLyrics(it)
                    }
                }
            }
        }
    }

    private fun updateLyrics(data: String) {
        // oldLyrics stays unchanged here, so a later tick still sees the edit and tries again.
        if (isLyricCreationInProgress) return

        Log.e("REACT_UPDATE_DEF_CONTR", "updateLyrics - id ${project?.id}")

        // With no project id nothing is queued, but oldLyrics still moves on, so the ticks stop
        // seeing this content as changed.
        project?.lyricsData = data
        this.oldLyrics = data
        project?.id?.let {
            viewModel.updateLyricsQueue(it.toIntSafely(), data)
        }
    }

    fun createLyrics(lyricsHtml: String) {
        Log.e("REACT_UPDATE_DEF_CONTR", "createLyrics - id ${project?.id}")

        // Marks lyrics as loaded so ticks and typed saves can run for the new lyric.
        viewModel.isLyricsLoaded = true
        enableLyrics()
        oldLyrics = lyricsHtml
        currentLyric = Lyrics().apply {
            id = ""
            lyrics = lyricsHtml
            // "0" marks a lyric begun before any project existed.
            projectId = project?.id ?: "0"
        }

        viewModel.createLyrics(currentLyric!!)
        viewModel.updateLocalLyricsData(lyricsHtml)
    }

    private fun createTextFile() {
        // Called once write-storage permission is granted; the editor's plain text is written out
        // with the project.
        this.richLyricsView?.getmEditor()?.getSimpleText { value ->
            value?.let {
                createFile(it, project)
            }
        }
    }

    fun showLyricsBot() {
        // The bot menu gets null when there is no lyric, and the editor's plain text otherwise.
        if (currentLyric == null)
            ReactEventHelper.sendEventShowLyricsBotMenu(null)
        else {
            this.richLyricsView?.getmEditor()?.getSimpleText { value ->
                ReactEventHelper.sendEventShowLyricsBotMenu(value)
            }
        }
    }

    fun setImportedLyrics(lyrics: String, fileName: String) {
        richLyricsView?.setHtml(lyrics)
        // The view model gets the imported HTML directly as well as the editor.
        viewModel.updateLocalLyricsData(lyrics)
    }

    fun projectDeleted() {
        // Clearing the flag turns the tick and pause saves into no-ops.
        this.viewModel.isLyricsLoaded = false
    }

    companion object {
        /**
         * Measured against the length of the editor's HTML, markup included.
         */
        private const val CHARS_TYPED_TO_SAVE = 10
        private const val REQUEST_CODE_WRITE_STORAGE_PERMISSION = 11
        private const val TAGG = "REACT_UPDATE_DEF_CONTR"
    }
}

/**
 * One settings object with pretty printing off, shared by every getText call.
 */
private val outputSettingNoPretty = Document.OutputSettings().prettyPrint(false)

/**
 * When prettyPrint is false, this replaces the document's own output settings with the shared
 * object before reading text().
 */
fun Document.getText(prettyPrint: Boolean = false): String {
    return if (prettyPrint) text() else outputSettings(outputSettingNoPretty).text()
}
