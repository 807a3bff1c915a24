/*
 * Checks the app from launch to screen. It grants both location permissions, seeds a GPS last
 * known fix, then finds the launcher activity through the package manager rather than by class, so
 * the manifest's choice is what gets tested. Setting up that activity should run the location
 * request and end with the coordinates as the newest toast.
 */
package ai.lanromex.openbot.view.activities

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app as Android does, through its launcher intent, on a device that holds a fix, and
 * prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheDevicesLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405 }
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // Fails here with a null error if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>

        Robolectric.buildActivity(screen, launch).setup()

        println("The screen shows: " + ShadowToast.getTextOfLatestToast())
        assertEquals("52.52, 13.405", ShadowToast.getTextOfLatestToast())
    }
}
