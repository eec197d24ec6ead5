/*
 * Implements every Animator.AnimatorListener callback as an empty method. Subclasses then override
 * only the animation events they actually need.
 */
package com.qualera.tully.redesign.listeners

import android.animation.Animator

abstract class SimpleAnimatorListener : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
}
