/*
 * Plugs into BaseActivity's location flow: creating the screen starts a request with no dependant
 * object, and the fetched coordinates come back as a toast.
 */
package ai.lanromex.openbot.view.activities

import ai.lanromex.openbot.view.utils.ToastUtils
import android.os.Bundle

/**
 * The launcher screen: asks for the device's location when it is created and shows the fix.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestForLocation(null)
    }

    override fun onLocationFetched(latitude: Double, longitude: Double, dependantObject: Any?) {
        // For example, 52.52 and 13.405 show as "52.52, 13.405".
        ToastUtils.show(this, "$latitude, $longitude")
    }
}
