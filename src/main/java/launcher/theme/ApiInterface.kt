package launcher.theme

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface ApiInterface {
    /**
     * Resolved against BASE_URL, so the full request path is BASE_URL followed by this relative
     * path.
     */
    @GET("themesall/thelist.json")
    fun getListApps(): Call<CategoryResponse>

    companion object Factory {
        // Retrofit requires the base URL to end with "/" for relative paths to append correctly.
        // The system property catalogue.url points it at another server, such as the stand-in in stubs/.
        val BASE_URL get() = System.getProperty("catalogue.url", "https://203.0.113.10/")
        // Builds a new Retrofit client on every call.
        fun create(): ApiInterface {

            val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return retrofit.create(ApiInterface::class.java)
        }
    }
}
