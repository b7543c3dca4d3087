/*
 * Exercises the main screen's taps. A theme card opens its store page in the store app or else the
 * browser, and opens nothing once the theme is installed. The preview strip opens a full-screen
 * pager that a tap or Back closes, also when Back or a reopen comes during a fade. The options
 * menu's uninstall, policy, share and rate entries are checked too.
 */
package launcher.theme

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

class ScreenActionsTest : AppTestBase() {
    /**
     * Position 0 is the preview header row; positions from 1 on are theme cards.
     */
    private fun item(activity: BaseActivity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun idleOneSecond() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun themeCardOpensStorePageUnlessInstalled() {
        serveSample()
        val activity = launch()
        settleLoaded(activity)
        // Item 1 is expected to be this theme, the first card after the header.
        val storeApp = "market://details?id=com.example.theme.sun"
        val storePage = "https://play.google.com/store/apps/details?id=com.example.theme.sun"

        item(activity, 1).performClick()
        assertEquals(storeApp, shadowOf(activity).nextStartedActivity.dataString)

        // with no store app to take market:// the store's web page opens
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo().also { it.activityInfo = ActivityInfo().also { info -> info.packageName = "browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), browser)
        item(activity, 1).performClick()
        assertEquals(storePage, shadowOf(activity).nextStartedActivity.dataString)

        install("com.example.theme.sun")
        // Once the theme is installed, the click starts nothing at all.
        item(activity, 1).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun previewStripOpensPagerThatTapOrBackCloses() {
        val activity = launch()
        val strip = item(activity, 0).findViewById<RecyclerView>(R.id.recyclerView_Previews)
        assertEquals(5, strip.adapter!!.itemCount)
        // The thumbnails load through the looper, so this waits up to about ten seconds for the
        // first one.
        settle { (strip.getChildAt(0) as ImageView).drawable != null }
        assertNotNull((strip.getChildAt(0) as ImageView).drawable)

        val pager = activity.findViewById<ViewPager>(R.id.view_pager_full)
        val apply = activity.findViewById<View>(R.id.btn_end)
        // Tapping the third thumbnail opens the pager on page 2 and hides apply while the pager
        // shows.
        strip.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idleOneSecond()
        assertEquals(View.VISIBLE, pager.visibility)
        assertEquals(2, pager.currentItem)
        assertEquals(View.INVISIBLE, apply.visibility)

        pager.getChildAt(0).performClick()
        idleOneSecond()
        assertEquals(View.GONE, pager.visibility)
        assertEquals(View.VISIBLE, apply.visibility)

        // The pager is opened directly here so that Back is tested without the strip.
        activity.showPager(0)
        activity.onBackPressed()
        idleOneSecond()
        assertEquals(View.GONE, pager.visibility)
        assertFalse(activity.isFinishing)
        // With the pager already closed, Back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun quickBackOrReopenLeavesApplyButtonAndPagerShown() {
        val activity = launch()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager_full)
        val apply = activity.findViewById<View>(R.id.btn_end)
        // frames wait for the clock, so a fade is still running 100 ms after it starts
        ShadowChoreographer.setPaused(true)
        val looper = shadowOf(Looper.getMainLooper())
        // Back comes 100 ms into the opening fade; a second later the apply button must be visible
        // again.
        activity.showPager(1)
        looper.idleFor(Duration.ofMillis(100))
        activity.onBackPressed()
        idleOneSecond()
        assertEquals(View.VISIBLE, apply.visibility)

        activity.showPager(1)
        idleOneSecond()
        // The pager reopens 100 ms into the closing fade and must end up visible, not hidden by
        // the fade that was cut short.
        activity.hidePager(0)
        looper.idleFor(Duration.ofMillis(100))
        activity.showPager(1)
        idleOneSecond()
        assertEquals(View.VISIBLE, pager.visibility)
    }

    @Test
    fun optionsMenuUninstallsShowsPolicySharesAndRates() {
        val activity = launch()
        val me = BuildConfig.APPLICATION_ID
        activity.findViewById<View>(R.id.ib_more_option).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        fun choose(id: Int): Intent {
            // Calls the menu listener directly; true means it handled the item.
            // nextStartedActivity takes each intent off the queue, so one choice never sees
            // another's intent.
            assertTrue(shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id)))
            return shadowOf(activity).nextStartedActivity
        }

        val uninstall = choose(R.id.menu_delete)
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:$me", uninstall.dataString)
        val policy = choose(R.id.menu_policy)
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertTrue(policy.dataString!!.endsWith("/themesall/Privacy.html"))
        val share = choose(R.id.menu_share)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps the send intent, whose text is the share message followed by the store
        // web link.
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(app.getString(R.string.intent_share_message, app.getString(R.string.app_name))))
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=$me"))
        assertEquals("market://details?id=$me", choose(R.id.menu_rate).dataString)
        // Rating from the menu counts as an attempt, just like the rate dialog's button.
        assertEquals(1, prefs.getInt("_rate_count", 0))
    }
}
