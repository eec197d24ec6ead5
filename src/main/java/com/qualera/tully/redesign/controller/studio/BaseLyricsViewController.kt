/*
 * A base studio controller that wires a lyrics container's rich editor, loader and touch blocker
 * to a studio view model, and drives rhyme suggestions from it. Calling setLyricsContainerView
 * finds the views and starts every observer, while subclasses supply loadLyric, observeVM and
 * observeToUpdateLyrics. Rhyme lookups start from the view model's rhyme trigger, the editor's
 * last-word stream, resume and suggestion taps. fetchRhymes cleans the word and calls the network,
 * and handleRhymes fills the adapter. The shared flags isRhymeModeActive and isNeedToBlockAdapter
 * gate visibility and updates, and network callbacks are registered on resume and released on
 * pause and destroy.
 */
package com.qualera.tully.redesign.controller.studio

import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.qualera.tully.FirebaseDataModels.Project
import com.qualera.tully.Models.LyricsWordSynonym
import com.qualera.tully.R
import com.qualera.tully.Utils.NetworkStatus
import com.qualera.tully.Utils.Utils
import com.qualera.tully.approach.utils.gone
import com.qualera.tully.approach.utils.hide
import com.qualera.tully.redesign.adapter.recycler.RhymeSuggestionAdapter
import com.qualera.tully.redesign.common.observeByLambda
import com.qualera.tully.redesign.common.show
import com.qualera.tully.redesign.common.visibility
import com.qualera.tully.redesign.controller.BaseController
import com.qualera.tully.redesign.controller.ControllerConfiguration
import com.qualera.tully.redesign.controller.VCAction
import com.qualera.tully.redesign.controller.studio.players.ActivatedTextColorAndSize
import com.qualera.tully.redesign.controller.studio.players.ActivatedTextStyleAction
import com.qualera.tully.redesign.controller.studio.players.RhymeModeActivation
import com.qualera.tully.redesign.controller.studio.players.StudioAction
import com.qualera.tully.redesign.controller.studio.players.TextFontSizeAction
import com.qualera.tully.redesign.controller.studio.players.TextStyleAction
import com.qualera.tully.redesign.controller.studio.players.TextStyleActions
import com.qualera.tully.redesign.network.rest.TullyVolleyManager
import com.qualera.tully.redesign.ui.view.richTextView.RichEditText
import com.qualera.tully.redesign.viewmodel.studio.MainStudioViewModel
import org.json.JSONException
import java.io.File
import kotlin.math.abs

abstract class BaseLyricsViewController(
    configuration: ControllerConfiguration,
    private val viewModel: MainStudioViewModel,
    actionListener: (VCAction) -> Unit
) : BaseController(configuration, actionListener), RichEditText.ActivatedActionsListener {

    var lyricsLoader: ProgressBar? = null
    var richLyricsView: RichEditText? = null
    private var lyricsContainerView: View? = null
    private var isRhymeModeActive: Boolean = false
    var lyricsBlocker: View? = null
    var lastWordOfLyrics =""
    var rvRhymeSuggestion : RecyclerView? = null
    /**
     * Created only in setUpAction, and only if rvRhymeSuggestion is already assigned before the
     * container is set.
     */
    private lateinit var adapter: RhymeSuggestionAdapter

    fun getLyricsContainerView() = lyricsContainerView
    /**
     * setUpAction runs before the observers because they push data into the adapter it creates; a
     * null container is stored without touching any view.
     */
    fun setLyricsContainerView(container: View?) {
        lyricsContainerView = container
        container?.let {
            richLyricsView = it.findViewById(R.id.fsm_rich_edit_text)
            lyricsLoader = it.findViewById(R.id.fsp_lyrics_loader)
            lyricsBlocker = it.findViewById<LinearLayout>(R.id.fsp_lyrics_blocker)
            setUpAction()
            observeVM()
            loadLyric()
            observeKeyboard()
            observeRhymeEvent()
            observeToUpdateLyrics()
        }

    }

    private fun setUpAction() {
        richLyricsView?.setHint(
            configuration.context.resources.getString(R.string.hint_edit_lyrics))
        richLyricsView?.setActivatedActionListener(this)
        rvRhymeSuggestion?.let {
            adapter = RhymeSuggestionAdapter(ArrayList(), clickListener)
            it.adapter = adapter
        }

        // The blocker swallows every touch, so the editor underneath stays untouchable until
        // enableLyrics hides it.
        lyricsBlocker?.setOnTouchListener { v, event -> true }
    }

    fun doOperationOfRhyme(action: StudioAction?) {
        when (action) {
            is RhymeModeActivation -> setRhymeMode(action.isActivated)
            else -> {}
        }
    }

    private fun setRhymeMode(activated: Boolean) {
        isRhymeModeActive = activated
        rvRhymeSuggestion?.visibility(activated)
    }

    private fun observeKeyboard() {
        viewModel.keyboardLiveData.observeByLambda(
            configuration.viewLifecycleOwner
        ) {
            // Suggestions appear only while the keyboard is up and rhyme mode is on.
            rvRhymeSuggestion?.visibility(it && isRhymeModeActive)
        }
    }

    private fun observeRhymeEvent() {
        // Available re-shows the list only in rhyme mode, Unavailable hides it, and other statuses
        // change nothing.
        viewModel.isNetworkAvailable.observe(configuration.viewLifecycleOwner) {
            when (it) {
                NetworkStatus.Available -> {
                    if (isRhymeModeActive) {
                        rvRhymeSuggestion?.show()
                    }
                }

                NetworkStatus.Unavailable -> rvRhymeSuggestion?.gone()
                else -> {}
            }
        }
        viewModel.rhymeLiveData.observeByLambda(configuration.viewLifecycleOwner) {
            if (it) {
                // A true value fetches rhymes for the editor's current selection.
                richLyricsView?.getmEditor()?.getSelectedText { selectedText ->
                    fetchRhymes(selectedText)
                }
            }
        }
        richLyricsView?.getmEditor()?.liveLastWordText?.observeByLambda(configuration.viewLifecycleOwner) {
            Log.d("webView-------------"," "+it)
            if(it!= null) {
                // This marker clears the list and raises the block flag, so handleRhymes drops
                // responses that arrive afterwards.
                if(it == "REMOVE_DATA"){
                    isNeedToBlockAdapter = true
                    adapter.updateData(ArrayList())
                }else {
                    isNeedToBlockAdapter = false
                    fetchRhymes(it.trim())

                    lastWordOfLyrics = it.trim()
                    if (containsWhiteSpace(it)) {
                        val newList = it.split("\u00a0")
                        lastWordOfLyrics = newList[newList.size - 1]
                        if (newList[newList.size - 1].isBlank())
                            lastWordOfLyrics = newList[0]
                    }
                }
            }else {
                isNeedToBlockAdapter = false
                adapter.updateData(ArrayList())
            }
        }
    }

    /**
     * Returns true as soon as any character is whitespace or a no-break space; null or empty text
     * gives false.
     */
    open fun containsWhiteSpace(text: String?): Boolean {
        text?.forEach { it1 ->
            if (it1.isWhitespace() || it1 == '\u00A0') {
                return true
            }
        }
        return false
    }

    abstract fun loadLyric()
    abstract fun observeVM()
    abstract fun observeToUpdateLyrics()

    override fun resume() {
        super.resume()
        // Re-fetches for the last word seen, so the list is refreshed when the controller comes
        // back.
        fetchRhymes(lastWordOfLyrics)
        viewModel.registerNetworkCallback()
    }

    override fun pause() {
        super.pause()
        viewModel.unregisterNetworkCallback()
    }

    @Throws(JSONException::class)
    override fun destroy() {
        super.destroy()
        viewModel.unregisterNetworkCallback()
    }

    private val clickListener: (Int, String) -> Unit = { _, rhyme ->
        onWordSelect(rhyme)
    }
    private var rhymeWord = ""
    private var isNeedToBlockAdapter =false
    private fun onWordSelect(word: String) {
        richLyricsView?.getmEditor()?.add(word)
        // The fetch for the inserted word runs 300 ms later on the main thread, after add has
        // returned.
        Handler(Looper.getMainLooper()).postDelayed({
            fetchRhymes(word)
        }, 300)
    }

    private fun fetchRhymes(word: String?) {


        // Without internet or rhyme mode, the list is emptied and hidden; a null or empty word
        // shows the list but sends no request.
        if(Utils.isInternetAvailable(configuration.context) &&  isRhymeModeActive) {
            rvRhymeSuggestion?.show()
            if (!word.isNullOrEmpty()) {
                var rhyme = word
                // Every character that is not an ASCII letter or digit is removed, so "don't,"
                // becomes "dont".
                rhyme = rhyme.trim().replace("[^A-Za-z0-9]".toRegex(), "")
                // The whitespace check runs on the raw word, so when it matches, the split result
                // replaces the value above and is cleaned the same way.
                if (containsWhiteSpace(word)) {
                    val newList = word.split("\u00A0")
                    rhyme = newList[newList.size - 1]
                    if (newList[newList.size - 1].isBlank())
                        rhyme = newList[0]
                    rhyme = rhyme.trim().replace("[^A-Za-z0-9]".toRegex(), "")
                }
                rhymeWord = rhyme
                Log.d("webView----------rhyme"," "+rhyme)

                // The error callback is empty, so a failed request leaves the current list as it
                // is.
                TullyVolleyManager.fetchRhyme(rhyme, {
                    handleRhymes(it, rhyme)
                }, {})
            }
        }else{

            adapter.updateData(ArrayList())
            rvRhymeSuggestion?.gone()
        }
    }

    private fun handleRhymes(list: java.util.ArrayList<LyricsWordSynonym>, rhyme: String) {
        val words = list.map { it.word }
        if (words.isNotEmpty()) {
            // While the block flag is set, non-empty results are dropped, but empty results below
            // still clear the list.
            if(isNeedToBlockAdapter){
                return
            }
            // An alphabetical sort followed by a stable sort by length distance keeps ties
            // alphabetical: for "cat", the results at, hat, that become hat (0), at (1), that (1).
            adapter.updateData(words.sorted().sortedWith(
                Comparator<String> { first, second ->
                    abs(first.length - rhyme.length) - abs(
                        second.length - rhyme.length
                    )
                }
            ).toMutableList())

        } else {
            adapter.updateData(ArrayList())
        }
    }



    // Save lyrics to file
    fun createFile(lyrics: String, project: Project?) {
        try {

            // Lyrics are written under a Tully folder at the external storage root, which is
            // created if absent.
            val root: File = Environment.getExternalStorageDirectory()
            val dir = File(root.absolutePath + "/Tully")
            if (!dir.exists()) {
                dir.mkdirs()
            }

            // Slashes become hyphens so the name is not read as a subpath; a null project or name
            // falls back to "Tully Lyrics".
            val name = project?.project_name?.replace("/", "-")?:"Tully Lyrics"
            val file = File(dir, "${name}.txt")
            // An existing file with the same name is deleted and written again from scratch.
            if (file.exists())
                file.delete()
            file.createNewFile()
            file.bufferedWriter().use { out -> out.write(lyrics) }

            Toast.makeText(configuration.context, "File Created", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            // Any failure is only printed, so no toast appears.
            e.printStackTrace()
        }
    }

    /**
     * Hiding the blocker lets touches reach the editor again.
     */
    protected fun enableLyrics() {
        lyricsLoader?.hide()
        lyricsBlocker?.hide()
    }

    /**
     * Font-size and text-style actions are passed to the editor; any other action is ignored.
     */
    fun update(action: StudioAction?) {
        if (action is TextFontSizeAction) {
            richLyricsView?.setFontSizeAction(action)
        } else if (action is TextStyleAction) {
            richLyricsView?.setupAction(action.action)
        }
    }

    /**
     * Editor callbacks are relayed to the action listener as studio actions.
     */
    override fun activatedAction(actions: TextStyleActions, isActive: Boolean) {
        actionListener?.invoke(ActivatedTextStyleAction(actions, isActive))
    }

    override fun activateFontColorAndSize(color: Int, size: Int) {
        actionListener?.invoke(ActivatedTextColorAndSize(color, size))
    }
}
