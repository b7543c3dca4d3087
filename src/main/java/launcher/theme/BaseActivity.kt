/*
 * Hosts the theme catalogue screen. It starts an ad SDK with a splash, lays out a grid of other
 * themes under a full-width header, and offers a full-screen preview pager that fades in over the
 * apply button. Themes arrive from AppLoader through a callback that drops this app's own entry
 * and any installed app, sorts the rest newest first and hands them to the adapter. Applying
 * launches the class named by AppLoader.PACKAGE and AppLoader.CLASS and stores an apply time in
 * the default shared preferences. That apply time, together with the rate count and rate time
 * written by rate(), decides whether the rate prompt appears.
 */
package launcher.theme

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.startapp.android.publish.ads.splash.SplashConfig
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Passed to the ad SDK at start-up; each concrete activity supplies its own value.
     */
    abstract val id : String

    /**
     * Created with the activity so the span lookup can ask for view types before any items exist;
     * load() fills it later.
     */
    val adapter = ThemeAdapter()
    var button: Button? = null
    var pager: ViewPager? = null
    // Running fade-outs that end by hiding the button or the pager; the opposite move cancels them.
    private var buttonFadeOut: Animator? = null
    private var pagerFadeOut: Animator? = null

    override fun onCreate(savedInstanceState: Bundle?) {


        // Runs before super.onCreate, so the SDK is initialised before the splash request below.
        StartAppSDK.init(this, id, true)
        super.onCreate(savedInstanceState)

        // The splash uses the app's own splash layout instead of the SDK's stock themes and
        // receives the saved state.
        StartAppAd.showSplash(this, savedInstanceState,
                SplashConfig.getDefaultSplashConfig()
                        .setTheme(SplashConfig.Theme.USER_DEFINED)
                        .setCustomScreen(R.layout.activity_splash)
        )



        setContentView(R.layout.activity_main)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val layoutManager = GridLayoutManager(this, 3)
        // Header (TYPE_HEADER) takes all 3 columns; every other item takes 1, giving a 3-wide grid
        // below it.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // the header spans the full row
                return if (adapter.getItemViewType(position) == ThemeAdapter.TYPE_HEADER) {
                    3
                } else {
                    1
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        val headerBackground = findViewById<ImageView>(R.id.header_background)
        // The header image is decoded once and then replaced by the tinted copy from addGradient
        // before it is wrapped as a drawable.
        var bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_new)
        bitmap = addGradient(bitmap)
        val drawable = BitmapDrawable(resources, bitmap)
        headerBackground.background = drawable

        button = findViewById(R.id.btn_end)
        pager = findViewById(R.id.view_pager_full)
        pager?.adapter = PagerAdapter(this)
        // With the offscreen limit equal to the number of previews, every preview page stays
        // built, so swiping inside the pager does not recreate pages.
        pager?.offscreenPageLimit = PreviewAdapter.previews.size
        // The pager stays hidden until showPager; onBackPressed reads this visibility to decide
        // whether Back closes the preview or the activity.
        pager?.visibility = View.INVISIBLE

        findViewById<Button>(R.id.btn_end).setOnClickListener { apply() }

        findViewById<ImageButton>(R.id.ib_more_option).setOnClickListener { showOptions(it) }



        load()
    }

    /**
     * Asks AppLoader for the theme list and prepares it for display inside the callback;
     * noNetworkDialog and errorDialog call this again on Retry.
     */
    private fun load() {
        val myPackage = packageName
        AppLoader.instance.loadThemes(this, object : AppLoader.Callback {
            override fun onLoaded(themes: ArrayList<ThemeApp>) {

                val mine = themes.filter { myPackage == it.packageName }
                // Only a single exact match counts as this app's own listing: a downloads value of
                // 5000 is shown as "5000+" and the entry leaves the list. With zero or several
                // matches, nothing is shown or removed.
                if (mine.size == 1) {
                    val mineTheme = mine[0]
                    val downloads = findViewById<TextView>(R.id.tv_downloads)
                    downloads.text = "" + mineTheme.downloads + "+"
                    themes.remove(mineTheme)
                }

                // The !! throws if any remaining entry has no package name.
                themes.removeAll { AppLoader.isAppInstalled(applicationContext, it.packageName!!) }

                if (themes.size > 1) themes.sortByDescending { it.time }

                // The rate prompt is considered only when at least one theme is left to show.
                if (themes.size > 0)
                    shouldShowRateDialog()

                adapter.addItems(themes)
            }
        })

    }

    /**
     * Starts the launcher named by AppLoader.PACKAGE and AppLoader.CLASS, passing this app's
     * package as the "package" extra, then finishes this activity.
     */
    private fun apply() {
        if (AppLoader.PACKAGE.isNotEmpty() && AppLoader.CLASS.isNotEmpty()) {
            if (AppLoader.isAppInstalled(this, AppLoader.PACKAGE)) {

                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setClassName(AppLoader.PACKAGE, AppLoader.CLASS)
                intent.putExtra("package", packageName)
                startActivity(intent)

                val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                // commit() writes synchronously, so the apply time is stored before finish();
                // shouldShowRateDialog needs it to be non-zero.
                pref.edit().putLong("_apply_time", System.currentTimeMillis()).commit()
                finish()

            } else {
                showInstallLauncherDialog()
            }
        } else if (AppLoader.isOnline(applicationContext)) {
            errorDialog()
        } else {
            noNetworkDialog()
        }
    }

    private fun showOptions(button: View) {
        val popupMenu = PopupMenu(this, button)
        popupMenu.menuInflater.inflate(R.menu.options, popupMenu.menu)
        // Handled items return true to consume the click; any other id falls through to false.
        popupMenu.setOnMenuItemClickListener { item ->
            when (item?.itemId) {
                R.id.menu_delete -> {
                    // If the intent cannot be started, for example because no activity handles it,
                    // the exception is swallowed and the click still counts as handled.
                    try {
                        val intent = Intent(Intent.ACTION_DELETE)
                        intent.data = Uri.parse("package:" + packageName)
                        startActivity(intent)
                    } catch (e: Exception) {
                    }

                    return@setOnMenuItemClickListener true
                }
                R.id.menu_policy -> {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.10/themesall/Privacy.html"))
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                    }

                    return@setOnMenuItemClickListener true
                }
                R.id.menu_share -> {
                    try {
                        val message = resources.getString(R.string.intent_share_message, resources.getString(R.string.app_name)) +
                                "\nDownload from https://play.google.com/store/apps/details?id=" + packageName
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_TEXT, message)
                        startActivity(Intent.createChooser(intent, resources.getString(R.string.share_using)))
                    } catch (e: Exception) {
                    }

                    return@setOnMenuItemClickListener true
                }
                R.id.menu_rate -> {
                    rate()
                    return@setOnMenuItemClickListener true
                }

            }
            false
        }
        popupMenu.show()
    }

    override fun onBackPressed() {
        // While the preview is showing, Back fades it out instead of leaving the activity.
        if (pager != null && pager!!.visibility == View.VISIBLE) {
            hidePager(0)
        } else {
            super.onBackPressed()
        }
    }

    fun showPager(pos: Int) {
        // cancel() still delivers onAnimationEnd, so a pending fade-out first sets the pager GONE;
        // the visibility line after it restores VISIBLE, which is why this order must stay.
        pagerFadeOut?.cancel()
        pager?.currentItem = pos
        pager?.visibility = View.VISIBLE

        @Suppress("DEPRECATION") run {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        // The button fades from 1 to 0 over 500 ms and then becomes INVISIBLE, so it keeps its
        // layout slot but no longer takes taps under the pager.
        val animator = ObjectAnimator.ofFloat(button, View.ALPHA, 1f, 0f)
        animator.duration = 500
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                button?.visibility = View.INVISIBLE
            }
        })
        animator.start()
        // Kept so hidePager can cancel this fade before it hides the button again.
        buttonFadeOut = animator

        ObjectAnimator.ofFloat(pager, View.ALPHA, 0f, 1f).setDuration(500).start()
    }

    fun hidePager(pos: Int) {
        // Same ordering as in showPager: the cancelled fade's end listener hides the button, and
        // the next line shows it again.
        buttonFadeOut?.cancel()
        button?.visibility = View.VISIBLE

        @Suppress("DEPRECATION") run {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
        ObjectAnimator.ofFloat(button, View.ALPHA, 0f, 1f).setDuration(500).start()

        // The pager fades from 1 to 0 and is then set GONE, which is the state onBackPressed
        // treats as closed.
        val animator = ObjectAnimator.ofFloat(pager, View.ALPHA, 1f, 0f)
        animator.duration = 500
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                pager?.visibility = View.GONE
            }
        })
        animator.start()
        pagerFadeOut = animator
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size: the original drawn at the origin, then a
     * full-size rectangle blended over it with a vertical gradient.
     */
    private fun addGradient(originalBitmap: Bitmap): Bitmap {
        val width = originalBitmap.width
        val height = originalBitmap.height
        val updatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(updatedBitmap)
        canvas.drawBitmap(originalBitmap, 0f, 0f, null)

        val paint = Paint()
        // The gradient runs from the top edge in the start colour to the bottom edge in the end
        // colour; CLAMP holds the end colours outside that span.
        val shader = LinearGradient(0f, 0f, 0f, height.toFloat(), resources.getColor(R.color.colorGradientStart), resources.getColor(R.color.colorGradientEnd), Shader.TileMode.CLAMP)
        paint.shader = shader
        // MULTIPLY scales each channel by the gradient colour, so it only darkens or tints: a
        // white pixel takes the gradient colour and black stays black.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

        return updatedBitmap
    }

    /**
     * Installed themes are left as they are; only a missing one sends the user to its store
     * listing.
     */
    fun openTheme(theme: ThemeApp) {
        val packageName = theme.packageName!!
        if (!AppLoader.isAppInstalled(this, packageName)) {
            AppLoader.openPlayStore(this, packageName)
        }
    }

    /**
     * Shown by apply() when the target launcher is missing; Yes opens the store page for
     * AppLoader.PACKAGE.
     */
    private fun showInstallLauncherDialog() {

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.title_app_not_installed)
        alertDialogBuilder.setMessage(R.string.message_app_not_installed)

        alertDialogBuilder.setPositiveButton(R.string.btn_dialog_yes
        ) { _, _ -> AppLoader.openPlayStore(this@BaseActivity, AppLoader.PACKAGE) }

        alertDialogBuilder.setNegativeButton(R.string.btn_dialog_no, null)

        // The dialog is shown on the UI thread, and any exception while showing it is dropped.
        try {
            runOnUiThread { alertDialogBuilder.create().show() }
        } catch (e: Exception) {
        }

    }

    /**
     * Shown by apply() when there is no connection; Retry reloads the theme list.
     */
    private fun noNetworkDialog() {

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.title_dialog_nointernet)
        alertDialogBuilder.setMessage(R.string.message_dialog_nointernet)

        alertDialogBuilder.setPositiveButton(R.string.btn_dialog_retry
        ) { _, _ -> load() }

        alertDialogBuilder.setNegativeButton(R.string.btn_dialog_cancel, null)

        try {
            runOnUiThread { alertDialogBuilder.create().show() }
        } catch (e: Exception) {
        }

    }

    /**
     * Shown by apply() when online but the launcher coordinates are still empty; Retry reloads the
     * theme list.
     */
    private fun errorDialog() {

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.title_dialog_error)
        alertDialogBuilder.setMessage(R.string.message_dialog_error)

        alertDialogBuilder.setPositiveButton(R.string.btn_dialog_retry
        ) { _, _ -> load() }

        alertDialogBuilder.setNegativeButton(R.string.btn_dialog_cancel, null)

        try {
            runOnUiThread { alertDialogBuilder.create().show() }
        } catch (e: Exception) {
        }

    }

    /**
     * Decides from three preference keys whether to show the rate prompt; it returns early unless
     * every gate passes.
     */
    internal fun shouldShowRateDialog() {

        val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val applyTime: Long = pref.getLong("_apply_time", 0)

        if (applyTime == 0L) return  ///should be hidden until the theme has been applied

        val rateCount: Int = pref.getInt("_rate_count", 0)
        if (rateCount > 10) return  // stop asking after more than 10 rate attempts
        // With no earlier rating, the prompt appears as soon as a theme has been applied.
        if (rateCount > 0) {
            val diff = System.currentTimeMillis() - applyTime
            // The wait after applying grows by 5 minutes for each earlier rating: with rateCount 2
            // it is (2*5+10) = 20 minutes, or 1,200,000 ms.
            if (diff < ((rateCount * 5) + 10) * 60000) return

            val rateTime: Long = pref.getLong("_rate_time", 0)
            // In addition, at least 3 hours must have passed since the last rate() call.
            if (System.currentTimeMillis() - rateTime < (3 * 3600000)) return
        }

        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(R.string.title_dialog_rate)
        alertDialogBuilder.setMessage(R.string.message_dialog_rate)

        alertDialogBuilder.setPositiveButton(R.string.btn_dialog_rate
        ) { _, _ -> rate() }

        alertDialogBuilder.setNegativeButton(R.string.btn_dialog_later, null)

        try {
            runOnUiThread { alertDialogBuilder.create().show() }
        } catch (e: Exception) {
        }

    }

    /**
     * The count and time are written only after startActivity succeeds; if no activity handles the
     * market URI, the exception skips both writes.
     */
    private fun rate() {

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            startActivity(intent)

            val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val rateCount = pref.getInt("_rate_count", 0)

            pref.edit()
                    .putLong("_rate_time", System.currentTimeMillis())
                    .putInt("_rate_count", rateCount + 1)
                    .apply()
        } catch (e: Exception) {
        }

    }

}
