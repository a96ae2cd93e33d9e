// Stand-in for the unpublished library com.dx.dxloadingbutton (LoadingButton), written from the
// app's calls: a button that locks while loading and reports the end of its success or failure
// "animation" (a short delay; the drawing is not rebuilt).
package com.dx.dxloadingbutton.lib

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

private const val ANIMATION_MS = 300L

class LoadingButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    enum class AnimationType { SUCCESSFUL, FAILED }

    fun interface AnimationEndListener {
        fun onAnimationEnd(animationType: AnimationType)
    }

    private var animationEndListener: AnimationEndListener? = null

    /**
     * The listener runs on the main looper when each later success or failure animation ends, so
     * it may be set right after loadingSuccessful() or loadingFailed().
     */
    fun setAnimationEndListener(listener: AnimationEndListener) {
        animationEndListener = listener
    }

    fun startLoading() {
        isEnabled = false
    }

    /**
     * Stays locked after the animation until reset().
     */
    fun loadingSuccessful() = endAnimation(AnimationType.SUCCESSFUL)

    /**
     * Unlocks when the animation ends, so the user can try again.
     */
    fun loadingFailed() = endAnimation(AnimationType.FAILED)

    fun reset() {
        isEnabled = true
    }

    private fun endAnimation(type: AnimationType) {
        postDelayed({
            if (type == AnimationType.FAILED) isEnabled = true
            animationEndListener?.onAnimationEnd(type)
        }, ANIMATION_MS)
    }
}
