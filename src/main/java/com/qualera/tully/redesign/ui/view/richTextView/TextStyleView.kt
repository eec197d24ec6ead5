/*
 * A compound view that inflates its own layout and sets up a subtext label and an image from XML
 * attributes. Construction runs initFromAttrs once. It inflates the layout, finds the child views
 * and reads the styled attributes. It then applies the subtext, the image source, the image
 * margins, the image scale and the background, in that order. Each integer attribute is matched
 * against the companion constants. For margin or position, an unmatched value changes nothing,
 * while an unmatched scale resets the image to 1.
 */
package com.qualera.tully.redesign.ui.view.richTextView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.qualera.tully.R
import com.qualera.tully.redesign.common.show

class TextStyleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    /**
     * Assigned from the inflated layout in initFromAttrs. The field is public and mutable, so
     * callers can reach the child view after construction.
     */
    var subTextView: TextView? = null
    var imageView: ImageView? = null

    init {
        initFromAttrs(attrs)
    }

    private fun initFromAttrs(attrs: AttributeSet?) {
        // The layout is attached to this view first, because the findViewById calls below search
        // only this view's children.
        LayoutInflater.from(context).inflate(R.layout.view_text_style, this, true)
        subTextView = findViewById(R.id.tvSubText)
        imageView = findViewById(R.id.ivActon)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextStyleView, 0, 0)
        try {
            val position = typedArray.getInt(R.styleable.TextStyleView_position, 0)
            val isWantSubText = typedArray.getBoolean(R.styleable.TextStyleView_isWantSubText, false)
            val margin = typedArray.getInt(R.styleable.TextStyleView_margin, MARGIN_NORMAL)
            // The string resource is only a fallback when the attribute is absent, and it is used
            // only if isWantSubText is true.
            val subTextValue = typedArray.getString(R.styleable.TextStyleView_subTextValue) ?: resources.getString(R.string.small)
            // A result of 0 means no image attribute was given, so the image keeps the source set
            // by the layout.
            val imageViewSrc = typedArray.getResourceId(R.styleable.TextStyleView_imageViewSrc, 0)
            val imgScale = typedArray.getInt(R.styleable.TextStyleView_imgScale, IMG_NORMAL_SIZE)

            // When this is false, the subtext view keeps the visibility and text it was inflated
            // with.
            if (isWantSubText) {
                subTextView?.show()
                subTextView?.text = subTextValue
            }

            if (imageViewSrc != 0) {
                imageView?.setImageResource(imageViewSrc)
            }

            // For example, margin="10" matches MARGIN_SMALL, so the small dimension is applied to
            // both sides of the image.
            updateMargin(margin)
            updateImageScale(imgScale)
            setBackground(position)
        } finally {
            // Recycling in finally returns the TypedArray even if applying an attribute throws.
            typedArray.recycle()
        }
    }

    private fun updateMargin(updateMarginOfView: Int) {
        // Only the exact values 0, 10 and 20 are handled, and any other value leaves the image
        // margins untouched.
        when (updateMarginOfView) {
            MARGIN_NORMAL -> {}
            MARGIN_SMALL -> {
                // The params are edited and then reassigned, because setting layoutParams is what
                // makes the view request a new layout.
                val param = imageView?.layoutParams as LayoutParams
                // getDimension returns pixels as a float, and toInt truncates the value, so 10.7
                // becomes 10.
                param.marginStart = context.resources.getDimension(R.dimen.text_style_margin_small).toInt()
                param.marginEnd = context.resources.getDimension(R.dimen.text_style_margin_small).toInt()
                imageView?.layoutParams = param
            }
            MARGIN_BIG -> {
                val param = imageView?.layoutParams as LayoutParams
                param.marginStart = context.resources.getDimension(R.dimen.text_style_margin_big).toInt()
                param.marginEnd = context.resources.getDimension(R.dimen.text_style_margin_big).toInt()
                imageView?.layoutParams = param
            }
        }
    }

    private fun updateImageScale(imgScale: Int) {
        // Scaling is applied around the view's pivot and does not change its measured size, so
        // neighbouring views keep their positions. For example, imgScale=1 draws the image at 1.4
        // times its size.
        when (imgScale) {
            IMG_NORMAL_SIZE -> {
            }
            IMG_BIG_SIZE -> {
                imageView?.scaleX = 1.4f
                imageView?.scaleY = 1.4f
            }
            IMG_HUGE_SIZE -> {
                imageView?.scaleX = 1.6f
                imageView?.scaleY = 1.6f
            }
            else -> {
                imageView?.scaleX = 1.0f
                imageView?.scaleY = 1.0f
            }
        }
    }

    private fun setBackground(position: Int) {
        // A position that matches none of the three constants keeps whatever background the view
        // already had.
        when (position) {
            POSITION_LEFT -> {
                this.background = resources.getDrawable(R.drawable.text_style_left_selecter)
            }

            POSITION_CENTER -> {
                this.background = resources.getDrawable(R.drawable.text_style_center_selecter)
            }

            POSITION_RIGHT -> {
                this.background = resources.getDrawable(R.drawable.text_style_right_selecter)
            }
        }
    }

    /**
     * Each constant is compared with the raw integer read from an attribute, so it is the value a
     * layout must pass to select that case.
     */
    companion object {
        private const val POSITION_CENTER = 2
        private const val POSITION_RIGHT = 3
        private const val POSITION_LEFT = 11

        private const val MARGIN_NORMAL = 0
        private const val MARGIN_SMALL = 10
        private const val MARGIN_BIG = 20

        private const val IMG_NORMAL_SIZE = 0
        private const val IMG_BIG_SIZE = 1
        private const val IMG_HUGE_SIZE = 2
    }
}
