/*
 * Toolbar view that inflates its own layout into itself and lets a caller react to its back
 * button.
 */
package com.qualera.tully.redesign.ui.fragment.latency

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.qualera.tully.R

class LatencyToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var backButton: View? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.toolbar_latency, this, true)
        initViews()
    }

    private fun initViews() {
        backButton = findViewById(R.id.back_button)
    }

    /**
     * Returns null and sets no listener when the layout has no back_button; otherwise it returns
     * Unit.
     */
    fun setBackListener(action: () -> Unit): Unit? =
        backButton?.setOnClickListener {
            action()
        }
}
