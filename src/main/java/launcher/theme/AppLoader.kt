/*
 * Loads the theme catalogue from the network and hands the list to a caller-supplied callback. It
 * also tracks a launcher package and class, held in companion statics and persisted in default
 * shared preferences. loadThemes first restores those statics from preferences when empty, then
 * checks connectivity, then enqueues the catalogue request. A successful response may carry a
 * Base64 launcher field that overwrites both statics and preferences before the themes are
 * delivered. Being offline, a request failure or a non-success response each deliver an empty
 * list.
 */
package launcher.theme

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Base64
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import retrofit2.Callback as Callback2

class AppLoader {
    interface Callback {
        fun onLoaded(themes: ArrayList<ThemeApp>)
    }

    companion object {
        /**
         * Shared process-wide; an empty PACKAGE means nothing has been loaded yet, which
         * loadThemes uses to decide whether to read preferences.
         */
        var PACKAGE: String = ""
        var CLASS = ""

        /**
         * PUBLICATION mode may run the initializer more than once under contention, but only one
         * instance is ever returned.
         */
        val instance: AppLoader by lazy(mode = LazyThreadSafetyMode.PUBLICATION) { AppLoader() }

        fun isOnline(context: Context): Boolean {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = cm.activeNetworkInfo
            return netInfo != null && netInfo.isConnected
        }

        fun isAppInstalled(context: Context, packageName: String): Boolean {
            return try {
                val appInfo = context.packageManager.getApplicationInfo(packageName, 0)
                // An installed but disabled app is reported as not installed.
                appInfo != null && appInfo.enabled
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }

        }

        fun openPlayStore(ac: Activity, packageName: String) {
            try {
                ac.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // Falls back to the web page when no app handles the market scheme.
                ac.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }

        }
    }

    fun loadThemes(context: Context, callback: Callback) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Preferences are read only while PACKAGE is empty, so values already set in this process
        // take precedence over stored ones.
        if (AppLoader.PACKAGE.length == 0) {
            AppLoader.PACKAGE = prefs.getString("package", "") ?: ""
            AppLoader.CLASS = prefs.getString("class", "") ?: ""
        }
        // When offline, the callback runs at once on the caller's thread; otherwise it runs later
        // from Retrofit's enqueue callback.
        if (!isOnline(context)) {
            callback.onLoaded(ArrayList())
            return
        }
        val call = ApiInterface.create().getListApps()
        call.enqueue(object : Callback2<CategoryResponse?> {
            override fun onFailure(call: Call<CategoryResponse?>, t: Throwable) {
                callback.onLoaded(ArrayList())
            }

            override fun onResponse(
                call: Call<CategoryResponse?>,
                response: Response<CategoryResponse?>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    var themes = body?.themes
                    // A null body or a missing themes list both become an empty list, so onLoaded
                    // never receives null here.
                    if (themes == null) themes = ArrayList()
                    val launcher = body?.launcher
                    if (launcher != null) {
                        // The launcher field is a Base64-encoded JSON object naming the launcher's package and class
                        val data = Base64.decode(launcher, Base64.DEFAULT)
                        val decodedText = String(data, Charsets.UTF_8)
                        val jsonObject = JSONObject(decodedText)
                        // optString yields "" for a missing key, so a launcher object without
                        // these keys clears the stored values.
                        AppLoader.PACKAGE = jsonObject.optString("package", "")
                        AppLoader.CLASS = jsonObject.optString("class", "")
                        PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putString("package", AppLoader.PACKAGE)
                            .putString("class", AppLoader.CLASS)
                            .apply()
                    }

                    // Themes are delivered even without a launcher field, in which case the
                    // earlier PACKAGE and CLASS stay unchanged.
                    callback.onLoaded(themes)

                } else {
                    callback.onLoaded(ArrayList())
                }
            }
        })
    }
}
