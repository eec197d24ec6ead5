package com.qualera.tully.redesign.listeners

/**
 * Receives the plan the user picked to upgrade to.
 */
interface UpgradeCallback {
    /**
     * plan may be null, and implementations must accept that.
     */
    fun planSelected(plan: String?)
}
