/*
 * Frame container that, once attached to a window, looks for a MotionLayout child and plays its
 * splash transition to the end. The four constructors cover the standard View inflation
 * signatures. The four-argument one is limited to API 21 and above.
 */
package launcher.theme

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.constraintlayout.motion.widget.MotionLayout

class SplashLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    @RequiresApi(21)
    constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val motionContainer = findViewById<MotionLayout>(R.id.motion_container)
        // If no child with that id exists, the animation is silently skipped.
        motionContainer?.let { motion ->
            motion.setTransition(R.id.start_splash, R.id.end_splash)
            // Duration is in milliseconds, so the splash runs for two seconds, and it restarts on
            // every reattach.
            motion.setTransitionDuration(2000)
            motion.transitionToEnd()
        }
    }
}
