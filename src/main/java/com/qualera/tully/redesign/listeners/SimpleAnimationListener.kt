package com.qualera.tully.redesign.listeners

import android.view.animation.Animation

/**
 * Empty default bodies, so subclasses override only the animation events they need.
 */
abstract class SimpleAnimationListener : Animation.AnimationListener {

    /**
     * The bodies are empty, so overrides need not call super.
     */
    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {}

    override fun onAnimationRepeat(animation: Animation) {}
}
