/*
 * Checks what the activity does with the catalogue answer: the theme list in the adapter, the
 * header text above it, and the launcher package and class. The launcher values are copied into
 * AppLoader's companion and into the default preferences under "package" and "class". Cases cover
 * a full answer, an offline start, a 404 or refused request, and an answer with no launcher.
 */
package launcher.theme

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogueTest : AppTestBase() {
    /**
     * Position 0 of the grid is the header row that holds tv_ad.
     */
    private fun headerText(activity: BaseActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)
        .findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_ad).text.toString()

    @Test
    fun catalogueListsOtherThemesNewestFirstAndSavesLauncher() {
        serveSample()
        install("com.example.theme.forest")
        val activity = launch()
        settleLoaded(activity)

        // Both the names and their order are fixed here.
        assertEquals(listOf("Golden Sun", "Blue Ocean", "Red Rose"), activity.adapter.apps.map { it.name })
        assertEquals("10000+", activity.findViewById<TextView>(R.id.tv_downloads).text.toString())
        assertEquals(app.getString(R.string.tv_more_themes), headerText(activity))
        assertEquals("com.example.launcher", AppLoader.PACKAGE)
        assertEquals("com.example.launcher.LauncherActivity", AppLoader.CLASS)
        assertEquals("com.example.launcher", prefs.getString("package", null))
        assertEquals("com.example.launcher.LauncherActivity", prefs.getString("class", null))
    }

    @Test
    fun offlineRestoresSavedLauncherAndListsNothing() {
        serveSample()
        prefs.edit().putString("package", "saved.launcher").putString("class", "saved.Launcher").commit()
        goOffline()
        val activity = launch()
        settle()

        // no request went out: the served launcher would have replaced the saved one
        assertEquals("saved.launcher", AppLoader.PACKAGE)
        assertEquals("saved.Launcher", AppLoader.CLASS)
        assertTrue(activity.adapter.apps.isEmpty())
        // An empty list switches the header to the no-more-themes text, unlike the loaded case
        // above.
        assertEquals(app.getString(R.string.tv_nomore_themes), headerText(activity))
    }

    @Test
    fun errorStatusOrFailedRequestListsNothing() {
        // the folder holds no list yet, so the stand-in answers 404
        val notFound = launch()
        settle()
        assertTrue(notFound.adapter.apps.isEmpty())

        serveSample()
        // Closing the server after writing the list makes the second launch's request fail to
        // connect instead of getting a 404.
        server.close()
        val refused = launch()
        settle()
        assertTrue(refused.adapter.apps.isEmpty())
        // This is still the empty target the base class sets before each test, and nothing was
        // saved.
        assertEquals("", AppLoader.PACKAGE)
        assertNull(prefs.getString("package", null))
    }

    @Test
    fun responseWithoutLauncherKeepsTarget() {
        // The answer carries only themes, with no launcher fields.
        serve("""{"themes": [{"name": "Red Rose", "packageName": "com.example.theme.rose"}]}""")
        AppLoader.PACKAGE = "known.launcher"
        AppLoader.CLASS = "known.Launcher"
        val activity = launch()
        settleLoaded(activity)

        assertEquals(listOf("Red Rose"), activity.adapter.apps.map { it.name })
        assertEquals("known.launcher", AppLoader.PACKAGE)
        assertEquals("known.Launcher", AppLoader.CLASS)
        assertNull(prefs.getString("package", null))
    }
}
