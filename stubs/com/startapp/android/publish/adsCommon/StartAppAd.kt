// Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): only the members that BaseActivity calls.
// It shows no ad; the splash shows the app's own custom screen over the activity for SPLASH_MILLIS.
package com.startapp.android.publish.adsCommon

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.startapp.android.publish.ads.splash.SplashConfig

object StartAppSDK {
    /** Nothing to set up: the stand-in reaches no ad server. */
    fun init(activity: Activity, appId: String, returnAds: Boolean) {}
}

object StartAppAd {
    const val SPLASH_MILLIS = 3000L

    /** A restored activity (savedInstanceState set) gets no splash. */
    fun showSplash(activity: Activity, savedInstanceState: Bundle?, config: SplashConfig) {
        if (savedInstanceState != null) return
        val decor = activity.window.decorView as ViewGroup
        val splash = LayoutInflater.from(activity).inflate(config.screen, decor, false)
        decor.addView(splash)
        splash.postDelayed({ decor.removeView(splash) }, SPLASH_MILLIS)
    }
}
