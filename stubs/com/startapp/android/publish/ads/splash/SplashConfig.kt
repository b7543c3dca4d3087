// Stand-in for the StartApp ad SDK's splash settings: only the members that BaseActivity calls.
package com.startapp.android.publish.ads.splash

class SplashConfig {
    enum class Theme { USER_DEFINED }

    /** The layout that StartAppAd.showSplash shows. */
    var screen = 0
        private set

    /** Only USER_DEFINED, the custom screen, exists here. */
    fun setTheme(theme: Theme) = this

    fun setCustomScreen(layout: Int) = apply { screen = layout }

    companion object {
        fun getDefaultSplashConfig() = SplashConfig()
    }
}
