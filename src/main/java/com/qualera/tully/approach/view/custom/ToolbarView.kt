/*
 * Builds a toolbar from a title, back, save and menu buttons and two recording indicators,
 * inflated into this ConstraintLayout. The child views are looked up once in init and kept in
 * nullable fields. Every method uses safe calls, so a method does nothing if its view was not
 * found. Callers attach click actions through setBackListener, activateSave, activateMenu and
 * titleClickListener. activateSave and activateMenu also reveal their button, while resetTitle and
 * hideActionButtons hide both buttons again.
 */
package com.qualera.tully.approach.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import com.qualera.tully.R
import com.qualera.tully.approach.utils.gone
import com.qualera.tully.approach.utils.hide
import com.qualera.tully.approach.utils.show
import com.qualera.tully.redesign.common.visibility

class ToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var backButton: View? = null
    private var menuButton: View? = null
    private var saveButton: View? = null
    private var title: TextView? = null
    private var recordIndicator: View? = null
    private var recordPlayIndicator: View? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_toolbar, this, true)
        initViews()
    }

    private fun initViews() {
        title = findViewById(R.id.title_TbV)
        backButton = findViewById(R.id.back_button_TbV)
        menuButton = findViewById(R.id.menu_button_TbV)
        saveButton = findViewById(R.id.save_button_TbV)
        recordIndicator = findViewById(R.id.img_record_indicator_appbar)
        recordPlayIndicator = findViewById(R.id.img_record_play_indicator_appbar)
    }

    fun changeTitle(title: String) {
        this.title?.text = title
    }

    /**
     * Unlike changeTitle, this also hides the save and menu buttons, so a new title starts without
     * any action buttons.
     */
    fun resetTitle(title: String) {
        this.title?.text = title
        hideActionButtons()
    }

    fun changeTitleColor(@ColorInt colorId: Int) {
        title?.setTextColor(colorId)
    }

    fun hideActionButtons() {
        saveButton?.hide()
        menuButton?.hide()
    }

    /**
     * Each call replaces the previous click listener. The expression gives null when the back
     * button was not found.
     */
    fun setBackListener(action: () -> Unit) = backButton?.setOnClickListener { action() }

    /**
     * The click action is attached before the button is revealed, so the button never appears
     * without its action.
     */
    fun activateSave(action: () -> Unit) {
        saveButton?.setOnClickListener { action() }
        saveButton?.show()
    }

    fun activateMenu(action: () -> Unit) {
        menuButton?.setOnClickListener { action() }
        menuButton?.show()
    }

    /**
     * Both action buttons are always dimmed and disabled together, at alpha 0.38 versus 1. Their
     * visibility is left unchanged, so a hidden button stays hidden.
     */
    fun setActionButtonEnable(enabled: Boolean) {
        if (enabled) {
            saveButton?.alpha = DEFAULT_ALPHA_ENABLE
            saveButton?.isEnabled = true
            menuButton?.alpha = DEFAULT_ALPHA_ENABLE
            menuButton?.isEnabled = true
        } else {
            saveButton?.alpha = DEFAULT_ALPHA_DISABLE
            saveButton?.isEnabled = false
            menuButton?.alpha = DEFAULT_ALPHA_DISABLE
            menuButton?.isEnabled = false
        }
    }

    fun setRecordIndicatorVisibility(isVisible: Boolean) {
        if (isVisible) {
            recordIndicator?.show()
        } else {
            recordIndicator?.gone()
        }
    }

    fun setRecordPlayIndicatorVisibility(isVisible: Boolean) {
        if (isVisible) {
            recordPlayIndicator?.show()
        } else {
            recordPlayIndicator?.gone()
        }
    }

    fun setBackButtonVisibility(visible: Boolean) = backButton?.visibility(visible)

    fun setTitleVisibility(visible: Boolean) = title?.visibility(visible)

    /**
     * The title text is read at click time, not when the listener is set. A null text is passed on
     * as an empty string.
     */
    fun titleClickListener(action: (title: String) -> Unit) {
        title?.setOnClickListener {
            action(title?.text?.toString() ?: "")
        }
    }

    /**
     * This does the same as changeTitleColor.
     */
    fun setTitleColor(@ColorInt color: Int) = title?.setTextColor(color)

    companion object {
        private const val DEFAULT_ALPHA_ENABLE = 1f
        private const val DEFAULT_ALPHA_DISABLE = 0.38f
    }

}
