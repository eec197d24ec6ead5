/*
 * Lets the user pick a text color from ten swatches inflated from a layout. Tapping a swatch
 * reports its ColorType to the selectedColor listener and highlights it. setActiveColor highlights
 * a swatch from code without notifying anyone. Highlighting first resets every child of parentView
 * to inactive at normal size, then marks the chosen swatch active at 1.3 times its size. Both
 * steps run through runOnUiThread, so the view's context must be an Activity.
 */
package com.qualera.tully.redesign.ui.view.richTextView

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.qualera.tully.R
import com.qualera.tully.redesign.enums.ColorType

class TextColorView : ConstraintLayout {

    /**
     * Receives the color the user tapped.
     */
    interface SelectedColor {
        fun selectedColor(color: ColorType);
    }

    /**
     * While this is null, taps still move the highlight but nobody is told.
     */
    var selectedColor: SelectedColor? = null;

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        initFromAttrs();
    }

    private fun initFromAttrs() {
        // Attaching to this view lets the findViewById calls below find the swatches.
        LayoutInflater.from(context).inflate(R.layout.view_text_color_selector, this, true);
        initClicks();
    }

    private fun initClicks() {
        // Each swatch reports its color first and then highlights itself. The cast holds because
        // the listener is set on an ImageView.
        findViewById<ImageView>(R.id.colorGreen).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.GREEN)
            setActivateView(view as ImageView)

        }
        findViewById<ImageView>(R.id.colorBlue).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.BLUE)
            setActivateView(view as ImageView)

        }
        findViewById<ImageView>(R.id.colorGray).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.GRAY)
            setActivateView(view as ImageView)

        }
        findViewById<ImageView>(R.id.colorOrange).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.ORANGE)
            setActivateView(view as ImageView)

        }
        findViewById<ImageView>(R.id.colorRed).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.RED)
            setActivateView(view as ImageView)

        }
        findViewById<ImageView>(R.id.colorPink).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.PINK)
            setActivateView(view as ImageView)

        }
        findViewById<ImageView>(R.id.colorYellow).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.YELLOW)
            setActivateView(view as ImageView)

        }
        findViewById<ImageView>(R.id.colorPurple).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.PURPLE)
            setActivateView(view as ImageView)

        }
        findViewById<ImageView>(R.id.colorBlack).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.BLACK)
            setActivateView(view as ImageView)

        }
        findViewById<ImageView>(R.id.colorSlate).setOnClickListener { view ->
            selectedColor?.selectedColor(ColorType.SLATE)
            setActivateView(view as ImageView)

        }
    }

    /**
     * No listener is notified here. A ColorType not matched above falls to the empty branch and
     * leaves the current highlight unchanged.
     */
    fun setActiveColor(color: ColorType) {
        when (color) {
            ColorType.GREEN -> {

                setActivateView(findViewById(R.id.colorGreen))

            }
            ColorType.BLUE -> {
                setActivateView(findViewById(R.id.colorBlue))

            }
            ColorType.GRAY -> {
                setActivateView(findViewById(R.id.colorGray))
            }
            ColorType.ORANGE -> {
                setActivateView(findViewById(R.id.colorOrange))
            }
            ColorType.RED -> {
                setActivateView(findViewById(R.id.colorRed))
            }
            ColorType.PINK -> {
                setActivateView(findViewById(R.id.colorPink))
            }
            ColorType.YELLOW -> {
                setActivateView(findViewById(R.id.colorYellow))
            }
            ColorType.PURPLE -> {
                setActivateView(findViewById(R.id.colorPurple))
            }
            ColorType.BLACK -> {
                setActivateView(findViewById(R.id.colorBlack))

            }
            ColorType.SLATE -> {
                setActivateView(findViewById(R.id.colorSlate))

            }
            else -> {

            }
        }

    }

    /**
     * If the context is not an Activity, the cast throws. The exception is caught and printed, and
     * no swatch changes. runOnUiThread runs the block at once when already on the UI thread;
     * otherwise it queues it there.
     */
    private fun setActivateView(view: ImageView) {
        try {
            (context as Activity).runOnUiThread {

                // Resetting must come before activating, or the loop would also reset the swatch
                // just chosen.
                deActivateAllColors()
                view.isActivated = true
                view.scaleX = 1.3f
                view.scaleY = 1.3f
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun deActivateAllColors() {
        // Every direct child of parentView is reset, not just the swatches. The scale goes back to
        // 1 to undo an earlier 1.3 highlight.
        for (j in 0 until findViewById<ConstraintLayout>(R.id.parentView).childCount) {
            findViewById<ConstraintLayout>(R.id.parentView).getChildAt(j).apply {
                this.isActivated = false
                this.scaleX = 1f
                this.scaleY = 1f
            }
        }

    }

}
