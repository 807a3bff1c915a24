/*
 * Drives BaseActivity through a small Screen subclass under Robolectric, and each test builds a
 * fresh screen. It then reads what the screen recorded, showed as toasts or started as intents.
 * Location tests first shape the device through the shadow LocationManager and permission grants.
 * They then call requestForLocation and run the main looper by hand, so queued work finishes
 * before any assertion. Permission and settings answers are fed back explicitly, because
 * Robolectric never shows those dialogs. The remaining tests check the intent helpers, the system
 * bars and orientation requests on their own.
 */
package ai.lanromex.openbot.view.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    /** A screen that records what BaseActivity hands back. */
    class Screen : BaseActivity() {
        /**
         * Each callback appends its values flat. A fix adds latitude, longitude and the dependant
         * object, and a miss adds "not fetched" and the object. One call therefore gives three or
         * two entries, and any repeated callback shows up as a longer list.
         */
        val outcomes = mutableListOf<Any?>()

        override fun onLocationFetched(latitude: Double, longitude: Double, dependantObject: Any?) {
            outcomes.addAll(listOf(latitude, longitude, dependantObject))
        }

        override fun onLocationNotFetched(dependantObject: Any?) {
            outcomes.addAll(listOf("not fetched", dependantObject))
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Tests set fixes, the location switch and last known locations on this shadow.
     */
    private val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Order matters, because the permission test compares the requested array element by element
     * against this one.
     */
    private val permissions =
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * setup() takes the activity through create, start, resume and visible, so its window and
     * insets exist for the later tests.
     */
    private fun screen() = Robolectric.buildActivity(Screen::class.java).setup().get()

    private fun fix(latitude: Double, longitude: Double) =
        Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude }

    /**
     * Passes "order" as the dependant object, which every location test expects back in its
     * outcome. It then runs queued main-thread work so that a ready result is delivered before the
     * assertions.
     */
    private fun requestLocation(screen: Screen) {
        screen.requestForLocation("order")
        idleMainLooper()
    }

    @Test
    fun withNoLastFixTheNextFixComesBackOnce() {
        // Granted before the screen exists, so the request passes the permission step. No last
        // known location is set, so the screen must wait for a live fix.
        shadowOf(app).grantPermissions(*permissions)
        val screen = screen()
        requestLocation(screen)
        assertEquals(emptyList<Any?>(), screen.outcomes)
        // Asked again while the fix is awaited, twice at once: the screen still hears only once.
        screen.requestForLocation("old order")
        requestLocation(screen)

        locationManager.simulateLocation(fix(48.85, 2.35))
        idleMainLooper()
        // The second fix carries a later elapsed-realtime stamp of 4 s, so it is a distinct, newer
        // update; the assertion below shows it still never reaches the screen.
        locationManager.simulateLocation(fix(1.0, 1.0).apply { elapsedRealtimeNanos = 4_000_000_000 })
        idleMainLooper()
        // Only one triple arrives, and it carries "order" from the latest request, not "old
        // order".
        assertEquals(listOf(48.85, 2.35, "order"), screen.outcomes)
    }

    @Test
    fun missingPermissionsAreAskedTogetherAndARefusalEndsTheRequest() {
        // Both a double refusal and an empty result, which Android gives when the dialog is
        // interrupted, must count as denial.
        for (answer in listOf(intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED), intArrayOf())) {
            val screen = screen()
            requestLocation(screen)
            // No permission is granted in this test, so the request must ask for both.
            val request = shadowOf(screen).lastRequestedPermission
            assertEquals(11, request.requestCode)
            assertArrayEquals(permissions, request.requestedPermissions)

            // Robolectric records the request but never answers it, so the test delivers the
            // answer itself.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer)
            assertEquals("Location permission denied", ShadowToast.getTextOfLatestToast())
            // A new screen each round keeps the list to that round's outcome, while the toast
            // check reads the newest toast.
            assertEquals(listOf("not fetched", "order"), screen.outcomes)
        }
    }

    @Test
    fun locationSwitchedOffOpensTheSettingsScreen() {
        // Switched off before the request, so the screen is expected to open the location settings
        // screen for a result.
        locationManager.setLocationEnabled(false)
        val refused = screen()
        requestLocation(refused)
        val settings = shadowOf(refused).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        // Cancelling that screen ends the request with a toast and a miss.
        shadowOf(refused).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Location is switched off", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("not fetched", "order"), refused.outcomes)

        // Accepted: location is on again, the permission step follows, then the fix.
        val accepted = screen()
        // Location is still off when this request starts. It is switched on and given a GPS fix
        // only before the settings result returns, as if the user enabled it there.
        requestLocation(accepted)
        locationManager.setLocationEnabled(true)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.68, 139.69))
        shadowOf(accepted).receiveResult(
            shadowOf(accepted).nextStartedActivityForResult.intent, Activity.RESULT_OK, null
        )
        // The permission request appears only after the OK result, so settings are checked before
        // permissions.
        val request = shadowOf(accepted).lastRequestedPermission
        // Granted on the app so that the permission state matches the GRANTED answer given below.
        shadowOf(app).grantPermissions(*permissions)
        accepted.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED)
        )
        // Runs queued work so the last known fix, 35.68 and 139.69, is delivered.
        idleMainLooper()
        assertEquals(listOf(35.68, 139.69, "order"), accepted.outcomes)
    }

    @Test
    fun openBrowserViewsTheUrlOrShowsTheCallersMessage() {
        val screen = screen()
        screen.openBrowser("https://example.org/help", "No browser")
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.org/help"), started.data)

        // With this set, starting an intent that no activity resolves throws, as on a device
        // without a handler. The test app declares none, so the second call takes the failure
        // path.
        shadowOf(app).checkActivities(true)
        screen.openBrowser("https://example.org/help", "No browser")
        assertEquals("No browser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openDeviceFileGrantsReadAndWriteOrShowsFailure() {
        val screen = screen()
        val file = Uri.parse("content://files/report.pdf")
        screen.openDeviceFile(file)
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(file, started.data)
        // The flags must be exactly these two grants, so any other flag on the intent would fail
        // this check.
        assertEquals(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION, started.flags
        )

        shadowOf(app).checkActivities(true)
        screen.openDeviceFile(file)
        assertEquals("Failed to open file", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun systemBarsHideUntilSwipedAndShowAgain() {
        val screen = screen()
        val decor = screen.window.decorView
        screen.hideSystemBars()
        // Lets the inset change apply before visibility is read.
        idleMainLooper()
        assertFalse(decor.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        // Bars stay hidden until the user swipes, and then show only for a moment.
        assertEquals(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            ViewCompat.getWindowInsetsController(decor)!!.systemBarsBehavior
        )

        screen.unhideSystemBars()
        idleMainLooper()
        assertTrue(decor.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
    }

    @Test
    fun orientationIsRequestedOnlyWhenTheScreenLacksIt() {
        // Default qualifiers give a portrait screen, so asking for portrait changes nothing and
        // the requested orientation stays unspecified.
        val portrait = screen()
        assertFalse(portrait.isLandscapeOrientation())
        portrait.setPortraitOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, portrait.requestedOrientation)
        portrait.setLandscapeOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, portrait.requestedOrientation)

        // Screens built later in this test get a landscape configuration, and the mirrored checks
        // below show the same rule.
        RuntimeEnvironment.setQualifiers("land")
        val landscape = screen()
        assertTrue(landscape.isLandscapeOrientation())
        landscape.setLandscapeOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, landscape.requestedOrientation)
        landscape.setPortraitOrientation()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape.requestedOrientation)
    }
}
