/*
 * Concrete activity that supplies the app id from string resources.
 */
package launcher.theme

class MainActivity : BaseActivity() {

    override val id: String get() = resources.getString(R.string.app_id)

}
