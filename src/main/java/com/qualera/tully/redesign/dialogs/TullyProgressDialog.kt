/*
 * A full-screen dialog that cannot be dismissed by the user and shows download progress. It learns
 * of progress from local broadcasts. The receiver is registered in onCreate: progress actions
 * update a wheel and a percentage label, finished actions may call the target fragment's playback
 * callback and then dismiss, and fail actions just dismiss. Separately, onViewCreated starts five
 * decorative seek bars, each driven by a ValueAnimator that spawns short-lived threads stepping
 * the bar toward random targets. onDestroyView interrupts those threads and cancels the animators,
 * and onDestroy unregisters the receiver.
 */
package com.qualera.tully.redesign.dialogs

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.qualera.tully.R
import com.qualera.tully.redesign.common.hide
import com.qualera.tully.redesign.dialogs.fragment.BaseFullDialogFragment
import com.qualera.tully.redesign.listeners.CancelDownloadListener
import java.util.Random

class TullyProgressDialog : BaseFullDialogFragment() {

    companion object {
        private const val ARG_HIDE_CANCEL = "show_cancel"
        /**
         * Progress broadcasts carry the percentage under this key; if the extra is missing, the
         * value is read as 0.
         */
        const val EXTRA_CURRENT_PROGRESS = "current_progress"

        @JvmStatic
        fun newInstance(isNeedToHideCancel: Boolean = false): TullyProgressDialog {
            val dialog = TullyProgressDialog()
            val bundle = Bundle()
            // The key's text says show_cancel, but the value stored is the hide flag; onCreate
            // reads it back as isNeedToHideCancel, so true hides the cancel button.
            bundle.putBoolean(ARG_HIDE_CANCEL, isNeedToHideCancel)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * Implemented by the target fragment and called only when a finished broadcast has its
     * should_play extra set to true.
     */
    interface PlayAfterCallback {
        fun playAfterDownload()
    }

    private var currentAnimation: ValueAnimator? = null
    private var cancelListener: CancelDownloadListener? = null
    private var isNeedToHideCancel = false

    private lateinit var localBroadcastManager: LocalBroadcastManager

    private var playAfterCallback: PlayAfterCallback? = null
    override val layoutId: Int
        get() = R.layout.dialog_tully_progress

    override val bottomSheetTag: String
        get() = "TullyProgressDialog"


    /**
     * The lazy instance is created on first use in onCreate, and onDestroy passes that same object
     * to unregisterReceiver.
     */
    private val loadingReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Asset-action and asset-list broadcasts are treated the same, and any other
                // action is ignored. dismissAllowingStateLoss lets the dialog close even if a
                // broadcast arrives after the state has been saved.
                when (intent.action) {
                    "asset_action_download_progress", "asset_list_download_progress" ->
                        updateProgress(intent.getIntExtra(EXTRA_CURRENT_PROGRESS, 0))
                    "asset_action_download_finished", "asset_list_download_finished" -> {
                        if (intent.getBooleanExtra("should_play", false)) {
                            playAfterCallback?.playAfterDownload()
                        }
                        dismissAllowingStateLoss()
                    }

                    "asset_action_download_fail", "asset_list_download_fail" -> {
                        dismissAllowingStateLoss()
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps cannot close the dialog, so it closes only on a finished
        // or failed broadcast or through the cancel button.
        isCancelable = false
        isNeedToHideCancel = arguments?.getBoolean(ARG_HIDE_CANCEL) ?: false
        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        val filter = IntentFilter().apply {
            addAction("asset_action_download_progress")
            addAction("asset_action_download_finished")
            addAction("asset_action_download_fail")
            addAction("asset_list_download_progress")
            addAction("asset_list_download_finished")
            addAction("asset_list_download_fail")
        }
        localBroadcastManager.registerReceiver(loadingReceiver, filter)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Both listeners come from targetFragment. If that is null or implements neither
        // interface, finished broadcasts never start playback and the cancel button only closes
        // the dialog.
        val target = targetFragment
        if (target is PlayAfterCallback) {
            playAfterCallback = target
        }

        if (target is CancelDownloadListener) {
            cancelListener = target
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Broadcasts that arrive before the view exists find no views and are dropped, so the
        // wheel and label are set to 0 here.
        updateProgress(0)

        val dtpCancel = view.findViewById<View>(R.id.dtp_cancel)
        if (isNeedToHideCancel) {
            dtpCancel.hide()
        }
        // The listener is told to cancel before the dialog is dismissed; with no listener, the
        // button only closes the dialog.
        dtpCancel.setOnClickListener {
            cancelListener?.run { cancelDownloading() }
            dismiss()
        }


        // The bars start at 0, 300, 500, 700 and 1000 ms, so their movements are out of step with
        // each other.
        startAnimation(view.findViewById(R.id.se1))
        Handler().postDelayed({
            startAnimation(view.findViewById(R.id.se4))
        }, 1000)
        Handler().postDelayed({
            startAnimation(view.findViewById(R.id.se2))
        }, 500)
        Handler().postDelayed({
            startAnimation(view.findViewById(R.id.se3))
        }, 300)
        Handler().postDelayed({
            startAnimation(view.findViewById(R.id.se5))
        }, 700)
    }

    /**
     * Run this to start animation dummy progrss bar
     * @param mSeek Pass seekBar on which animation will run
     */
    private fun startAnimation(mSeek: SeekBar?) {
        if (mSeek != null) {
            // The animated value works only as a clock running 0 to 5000 over 5000 ms, reversing
            // for up to 1000 repeats. On frames where the value is a multiple of 19, such as 0, 19
            // or 38, the bar gets a new target; nextInt(79) gives 0 to 78, so the target is 1 to
            // 79.
            val animator = ValueAnimator.ofInt(0, 5000)
            with(animator) {
                this.duration = 5000
                this.repeatCount = 1000
                this.repeatMode = ValueAnimator.REVERSE
                this.addUpdateListener { animation ->
                    val i = animation.animatedValue as Int
                    if (i % 19 == 0) {
                        animateSeek(mSeek, Random().nextInt(79) + 1)
                    }
                }
                this.start()
            }
            // Kept so that onDestroyView can cancel it.
            animList.add(animator)
        }
    }

    /**
     * Animates seekBar progress changes 1 by 1 delay
     * @param mSeek Pass seekBar on which animation will run
     * @param toVal New progress in range 0-100
     */
    private fun animateSeek(mSeek: SeekBar, toVal: Int) {
            //remove unused threads and clear list in case
            if (threadList.isNotEmpty() && threadList.size > 100) {
                // This also interrupts threads that are still stepping a bar; each one stops at
                // its next sleep.
                for (item in threadList) {
                    item.interrupt()
                }
                threadList.clear()
            }
            Handler().post {
                var thread: Thread? = null

                // The thread is created, started and recorded inside the posted block, so
                // threadList is only changed on the Handler's looper thread.
                thread = Thread {
                    // Ends when progress equals toVal or when interrupted (view destroyed, list
                    // cleared), so two threads stepping one bar against each other stop there.
                    while (mSeek.progress != toVal) {
                        // Example: with progress 40 and toVal 43, the bar goes to 41, 42 and 43
                        // about 6 ms apart, and then the loop ends.
                        var progress = mSeek.progress
                        progress = when {
                            progress < toVal -> ++progress
                            progress > toVal -> --progress
                            else -> progress
                        }
                        mSeek.progress = progress
                        try {
                            Thread.sleep(6)
                        } catch (e: InterruptedException) {
                            return@Thread
                        }
                    }
                    thread?.interrupt()
                }
                thread.start()
                threadList.add(thread)
            }
    }

    override fun onDestroy() {
        // This undoes the registration made in onCreate; the bar threads and animators were
        // already stopped in onDestroyView.
        currentAnimation?.cancel()
        localBroadcastManager.unregisterReceiver(loadingReceiver)
        super.onDestroy()
    }


    /**
     * Holds every bar thread and animator, so the view teardown can stop them.
     */
    private var threadList = mutableListOf<Thread>()
    private var animList = mutableListOf<ValueAnimator>()

    override fun onDestroyView() {
        super.onDestroyView()
        // Each thread is interrupted and each animator cancelled, but the lists are not cleared.
        if (threadList != null && threadList.isNotEmpty()) {
            for (item in threadList)
                item.interrupt()
        }
        if (animList != null && animList.isNotEmpty()) {
            for (item in animList)
                item.cancel()
        }
    }

    private fun updateProgress(currentProgress: Int) {
        updateWheel(currentProgress)
        // The label is only updated while progress is at most 100
        if (currentProgress <= 100) {
            view?.findViewById<TextView>(R.id.dtp_progress_label)?.text = getString(
                    R.string.download_progress_label_format,
                    currentProgress)
        }
    }

    private fun updateWheel(currentProgress: Int) {
        // When there is no view, before onViewCreated or after it is destroyed, the safe call
        // makes this do nothing.
        view?.findViewById<ProgressBar>(R.id.dtp_progress)?.progress = currentProgress
    }
}
