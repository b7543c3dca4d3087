package launcher.theme

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LaunchTest : AppTestBase() {
    @Test
    fun launchShowsSplashThenMainScreen() {
        val activity = launch()
        val decor = activity.window.decorView
        val motion = decor.findViewById<MotionLayout>(R.id.motion_container)
        // The splash layout's root wraps the MotionLayout.
        assertTrue(motion.parent is SplashLayout)
        assertEquals(R.id.start_splash, motion.startState)
        assertEquals(R.id.end_splash, motion.endState)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(decor.findViewById<View>(R.id.motion_container))

        // the header image carries the gradient: white at the top leaves it, the end colour darkens the bottom
        val header = (activity.findViewById<ImageView>(R.id.header_background).background as BitmapDrawable).bitmap
        assertNotEquals(header.getPixel(0, 0), header.getPixel(0, header.height - 1))

        val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val layout = grid.layoutManager as GridLayoutManager
        assertEquals(3, layout.spanCount)
        // Span size 3 at position 0 makes the preview row fill a whole line of the three-column
        // grid.
        assertEquals(3, layout.spanSizeLookup.getSpanSize(0))
        assertNotNull(grid.findViewHolderForAdapterPosition(0) as ThemeAdapter.PreviewHolder)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_end).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ib_more_option).visibility)
    }
}
