/*
 * A single-method callback notified when a mix dialog is dismissed.
 */
package com.qualera.tully.redesign.listeners

interface MixOutputCallback {
    fun onMixDialogDismiss()
}
