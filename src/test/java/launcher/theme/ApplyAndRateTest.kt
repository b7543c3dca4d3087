/*
 * Drives the apply button and the rate dialog, then checks the intents, dialogs and preferences
 * they leave behind. Apply starts the launcher named in AppLoader's companion. If that package is
 * missing, apply offers its store page instead. If no launcher is known, apply shows an error or
 * no-network dialog whose button retries the load. The rate dialog is checked for when it appears
 * and for what pressing it records.
 */
package launcher.theme

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ApplyAndRateTest : AppTestBase() {
    private val launcher = "com.example.launcher"
    private val launcherClass = "com.example.launcher.LauncherActivity"

    /**
     * Takes the latest dialog shown anywhere in the test; the cast fails if it is not an AppCompat
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** The dialog hands a button's click to the main looper. */
    private fun pressPositive() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun apply(activity: BaseActivity) = activity.findViewById<View>(R.id.btn_end).performClick()

    @Test
    fun applyStartsInstalledLauncherAndFinishes() {
        AppLoader.PACKAGE = launcher
        AppLoader.CLASS = launcherClass
        install(launcher)
        val activity = launch()
        apply(activity)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName(launcher, launcherClass), intent.component)
        assertEquals(BuildConfig.APPLICATION_ID, intent.getStringExtra("package"))
        // The whole flag set is compared, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // The same _apply_time key gates the rate dialog in the tests below.
        assertTrue(prefs.getLong("_apply_time", 0) > 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun applyWithLauncherMissingOffersItsStorePage() {
        AppLoader.PACKAGE = launcher
        AppLoader.CLASS = launcherClass
        val activity = launch()
        apply(activity)

        assertEquals(app.getString(R.string.message_app_not_installed), message(dialog()))
        pressPositive()
        assertEquals("market://details?id=$launcher", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun applyWithLauncherUnknownReportsErrorOrNoNetworkAndRetryLoads() {
        val activity = launch()
        // Lets the first request finish before apply runs; nothing is served yet, so that request
        // gets a 404.
        settle()
        apply(activity)
        assertEquals(app.getString(R.string.message_dialog_error), message(dialog()))

        serveSample()
        // The error dialog's positive button retries the load, which now gets the sample and with
        // it the launcher.
        pressPositive()
        settleLoaded(activity)
        assertEquals(launcher, AppLoader.PACKAGE)

        // Clears the loaded launcher so apply takes the unknown-launcher path again, this time
        // offline.
        AppLoader.PACKAGE = ""
        goOffline()
        apply(activity)
        assertEquals(app.getString(R.string.message_dialog_nointernet), message(dialog()))
    }

    @Test
    fun rateDialogAfterApplyOpensStoreAndCountsAttempt() {
        prefs.edit().putLong("_apply_time", System.currentTimeMillis()).commit()
        serveSample()
        val activity = launch()
        // The dialog is expected once the list has loaded, because _apply_time was just set.
        settleLoaded(activity)

        assertEquals(app.getString(R.string.message_dialog_rate), message(dialog()))
        pressPositive()
        assertEquals("market://details?id=${BuildConfig.APPLICATION_ID}", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(1, prefs.getInt("_rate_count", 0))
        assertTrue(prefs.getLong("_rate_time", 0) > 0)
    }

    @Test
    fun rateDialogWaitsAfterApplyAndRatingAndStopsAfterTenAttempts() {
        val activity = launch()
        val minute = 60000L
        fun shown(appliedAgo: Long?, count: Int = 0, ratedAgo: Long = 0): Boolean {
            val now = System.currentTimeMillis()
            // clear() drops keys left by earlier cases; when appliedAgo is null, no _apply_time is
            // written at all.
            val edit = prefs.edit().clear().putInt("_rate_count", count).putLong("_rate_time", now - ratedAgo)
            if (appliedAgo != null) edit.putLong("_apply_time", now - appliedAgo)
            edit.commit()
            // Resets the latest dialog so that a dialog from an earlier case cannot count.
            ShadowDialog.reset()
            activity.shouldShowRateDialog()
            return ShadowDialog.getLatestDialog() != null
        }

        assertFalse(shown(appliedAgo = null))
        assertTrue(shown(appliedAgo = 0))
        // The cases bracket the rules: applied 29 minutes ago is too soon and 31 is enough. A
        // rating 170 minutes back still blocks the dialog, while 190 does not. A count of ten
        // still shows it, and eleven never does, even with 300 minutes since both.
        assertFalse(shown(appliedAgo = 29 * minute, count = 4, ratedAgo = 240 * minute))
        assertTrue(shown(appliedAgo = 31 * minute, count = 4, ratedAgo = 240 * minute))
        assertFalse(shown(appliedAgo = 300 * minute, count = 1, ratedAgo = 170 * minute))
        assertTrue(shown(appliedAgo = 300 * minute, count = 10, ratedAgo = 190 * minute))
        assertFalse(shown(appliedAgo = 300 * minute, count = 11, ratedAgo = 300 * minute))
    }
}
