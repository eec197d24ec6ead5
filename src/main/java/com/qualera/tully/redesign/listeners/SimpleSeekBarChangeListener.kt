/*
 * Implements all three SeekBar.OnSeekBarChangeListener callbacks as empty methods. Subclasses then
 * override only the seek events they actually handle.
 */
package com.qualera.tully.redesign.listeners

import android.widget.SeekBar

abstract class SimpleSeekBarChangeListener : SeekBar.OnSeekBarChangeListener {

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

}
