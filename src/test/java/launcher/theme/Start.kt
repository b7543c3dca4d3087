package launcher.theme

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import catalogue.CatalogueServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * The README's start command (`mvn test -Dtest=Start`; the name keeps it out of the test run): starts the catalogue
 * stand-in from stubs/ on 127.0.0.1, launches the activity that the manifest declares as the launcher on a phone-sized
 * screen, runs the main looper until the screen settles, writes a screenshot of it to target/screenshot.png and takes
 * the activity through the rest of its lifecycle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class Start {
    @Test
    fun start() {
        // The sample list names its thumbnails on SAMPLE_PORT, so this server cannot take a free
        // port.
        CatalogueServer(File("stubs/catalogue"), CatalogueServer.SAMPLE_PORT).use { server ->
            System.setProperty("catalogue.url", server.url)
            val app = RuntimeEnvironment.getApplication()
            // This intent comes from the manifest's launcher activity; the !! fails if the
            // manifest declares none.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            // asSubclass throws if the launcher activity is not a BaseActivity.
            val activityClass = Class.forName(launch.component!!.className).asSubclass(BaseActivity::class.java)
            val controller = Robolectric.buildActivity(activityClass, launch).setup()
            // 50 steps of 100 ms give five seconds of both real and looper time, past the
            // three-second splash, while request threads run.
            repeat(50) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            val view = controller.get().window.decorView
            // The bitmap takes the decor view's size, which the w360dp-h640dp qualifier sets.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/screenshot.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: " + file.absolutePath)
            // This runs the activity's pause, stop and destroy code as well.
            controller.pause().stop().destroy()
        }
    }
}
