package launcher.theme

class MainActivity : BaseActivity() {

    /**
     * BaseActivity takes this identifier from the app_id string resource.
     */
    override fun getId(): String = resources.getString(R.string.app_id)

}
