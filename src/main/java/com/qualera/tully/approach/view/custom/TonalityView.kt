/*
 * Shows a tonality and beat pair side by side, or a placeholder text when either part is missing.
 * The layout is inflated into this horizontal LinearLayout, and its four TextViews are looked up
 * once and kept. updateTonality and setDefault then switch between the data group and the
 * placeholder through setTonalityVisibility.
 */
package com.qualera.tully.approach.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.qualera.tully.R
import com.qualera.tully.approach.utils.gone
import com.qualera.tully.approach.utils.show

class TonalityView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var tonalityTextView: TextView? = null
    private var beatTextView: TextView? = null
    private var txtDelimiter: TextView? = null
    private var txtEmptyData: TextView? = null

    init {
        // Inflation must come before initViews. Otherwise findViewById finds nothing, and every
        // later update is silently skipped by the safe calls.
        LayoutInflater.from(context).inflate(R.layout.view_tonality, this, true)
        this.orientation = HORIZONTAL
        initViews()
    }

    private fun initViews() {
        tonalityTextView = findViewById(R.id.txt_tonality)
        beatTextView = findViewById(R.id.txt_beat)
        txtEmptyData = findViewById(R.id.txt_empty_data)
        txtDelimiter = findViewById(R.id.txt_tonality_delimiter)
    }

    /**
     * Both halves must be non-null for data to show. For example, Pair("C major", null) falls
     * through to the placeholder. An empty string still counts as data.
     */
    fun updateTonality(tone: Pair<String?, String?>) {
        if (tone.first != null && tone.second != null) {
            tonalityTextView?.text = tone.first
            beatTextView?.text = tone.second
            setTonalityVisibility(true)
        } else {
            setDefault()
        }
    }

    fun setDefault() {
        setTonalityVisibility(false)
    }

    /**
     * The three data views and the placeholder always get opposite calls, so the placeholder is
     * never shown together with the tonality and beat.
     */
    private fun setTonalityVisibility(isVisible: Boolean) {
        if (isVisible) {
            tonalityTextView?.show()
            beatTextView?.show()
            txtDelimiter?.show()
            txtEmptyData?.gone()
        } else {
            tonalityTextView?.gone()
            beatTextView?.gone()
            txtDelimiter?.gone()
            txtEmptyData?.show()
        }
    }

}
