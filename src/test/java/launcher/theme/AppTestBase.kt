package launcher.theme

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import catalogue.CatalogueServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs MainActivity against the catalogue stand-in, which serves [folder] (404 until a test writes the list). */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * JUnit reads rules only from public fields or methods, and a Kotlin property's field is
     * private, so the rule goes on the getter.
     */
    @get:Rule
    val folder = TemporaryFolder()
    lateinit var server: CatalogueServer
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun startServer() {
        // the launcher target lives in AppLoader's companion, which outlives a test
        AppLoader.PACKAGE = ""
        AppLoader.CLASS = ""
        // A fresh server for each test, on a port the system picks, so no two tests share a server
        // or a list.
        server = CatalogueServer(folder.root)
        System.setProperty("catalogue.url", server.url)
    }

    @After
    fun stopServer() = server.close()

    fun serve(json: String) = File(folder.root, "themesall").apply { mkdirs() }.resolve("thelist.json").writeText(json)

    fun serveSample() = serve(File("stubs/catalogue/themesall/thelist.json").readText())

    fun install(packageName: String) = shadowOf(app.packageManager).installPackage(PackageInfo().also { it.packageName = packageName })

    fun goOffline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper while requests and image loads finish: until [done], or a second without it. */
    fun settle(done: (() -> Boolean)? = null) {
        // Both waits use 50 ms steps: 20 steps is the one second without a condition, and 200
        // steps caps the wait for done at ten seconds.
        repeat(if (done == null) 20 else 200) {
            // This is checked before the first sleep, so a condition that already holds returns at
            // once.
            if (done?.invoke() == true) return
            // Real time passes so background request and image threads can finish before their
            // results are run on the main looper.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun settleLoaded(activity: BaseActivity) = settle { activity.adapter.apps.isNotEmpty() }
}
