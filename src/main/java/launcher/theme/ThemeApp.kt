/*
 * Gson-mapped description of one downloadable theme. When an instance is constructed in code, time
 * defaults to the current clock in milliseconds and downloads defaults to 500.
 */
package launcher.theme

import com.google.gson.annotations.SerializedName

data class ThemeApp(
    @SerializedName("version")
    var version: Int = 0,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("urlDownload")
    var urlDownload: String? = null,

    @SerializedName("urlThumb")
    var urlThumb: String? = null,

    @SerializedName("packageName")
    var packageName: String? = "",

    @SerializedName("downloads")
    var downloads: Int? = 500,

    @SerializedName("time")
    var time: Long? = System.currentTimeMillis()
)
