/*
 * Gson-mapped response pairing a launcher identifier with its list of themes.
 */
package launcher.theme

import com.google.gson.annotations.SerializedName

data class CategoryResponse(
    @SerializedName("app")
    var launcher: String? = null,
    @SerializedName("themes")
    var themes: ArrayList<ThemeApp> = ArrayList()
)
