/*
 * Fetches the device's location once for a subclass screen, and adds helpers for opening URIs,
 * toggling system bars and fixing orientation. A request starts at requestForLocation, which
 * stores a caller object and checks the location settings, then the permissions. Once both pass,
 * it takes the last known fix, or waits for one fresh update when no fix is cached. The outcome
 * comes back through onLocationFetched or onLocationNotFetched, always with the stored object. The
 * settings dialog and the permission prompt resume the flow through onActivityResult and
 * onRequestPermissionsResult, matched by the two request codes in the companion object.
 */
package ai.lanromex.openbot.view.activities

import ai.lanromex.openbot.R
import ai.lanromex.openbot.model.pojos.internal.location.ILocationFetchStatus
import ai.lanromex.openbot.view.utils.ToastUtils
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Location
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task

/**
 * Subclasses use the location flow by calling requestForLocation and overriding the two hooks,
 * which do nothing by default.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Set only while a fetch is running; stopLocationUpdates clears it back to null.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Set only once an active update has been requested, and cleared together with the client.
     */
    private var locationCallback: LocationCallback? = null

    /**
     * Handed back unchanged with the result. A second requestForLocation before the first finishes
     * overwrites it, so each outcome carries the latest object.
     */
    private var locationDependantObject: Any? = null

    /**
     * Builds a settings request from the same LocationRequest used for updates, so the check
     * covers high-accuracy updates. A passing check moves on to the permission check. A resolvable
     * failure shows the system dialog, whose answer arrives in onActivityResult under
     * REQUEST_CHECK_SETTINGS.
     */
    private fun checkForLocationServices() {
        val locationRequest: LocationRequest = createLocationRequest()
        val builder: LocationSettingsRequest.Builder =
            LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener {
            checkForLocationPermission()
        }
        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    e.startResolutionForResult(
                        this,
                        REQUEST_CHECK_SETTINGS
                    )
                } catch (sendEx: IntentSender.SendIntentException) {
                    // If the dialog cannot be launched, this is reported the same way as a failure
                    // with no resolution.
                    onLocationServicesResult(ILocationFetchStatus.SERVICE_NOT_ENABLED)
                }
            } else {
                onLocationServicesResult(ILocationFetchStatus.SERVICE_NOT_ENABLED)
            }
        }
    }

    /**
     * Asks for updates every 3000 ms, and accepts them as often as every 2000 ms, at high
     * accuracy. Only the first update is used, because the callback stops updates on its first
     * result.
     */
    private fun createLocationRequest(): LocationRequest {
        val locationRequest: LocationRequest = LocationRequest.create()
        locationRequest.interval = 3000
        locationRequest.fastestInterval = 2000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        return locationRequest
    }

    /**
     * Both coarse and fine location must already be granted to skip the prompt. The answer to a
     * prompt arrives in onRequestPermissionsResult under PERMISSIONS_ACCESS_COARSE_LOCATION.
     */
    private fun checkForLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            onLocationServicesResult(ILocationFetchStatus.PERMISSION_GRANTED)
        } else {
            val permissions = arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
            ActivityCompat.requestPermissions(
                this,
                permissions,
                PERMISSIONS_ACCESS_COARSE_LOCATION
            )
        }
    }

    /**
     * Central router for every step's outcome. Only PERMISSION_GRANTED continues the fetch.
     * Denied, disabled and failed outcomes each show their own toast. Any other status shows
     * nothing.
     */
    private fun onLocationServicesResult(status: ILocationFetchStatus) {
        when (status) {
            ILocationFetchStatus.PERMISSION_GRANTED -> getLastKnownLocation()
            ILocationFetchStatus.PERMISSION_DENIED -> ToastUtils.show(
                this,
                getString(R.string.location_permission_denied)
            )
            ILocationFetchStatus.SERVICE_NOT_ENABLED -> ToastUtils.show(
                this,
                getString(R.string.location_service_not_enabled)
            )
            ILocationFetchStatus.FETCHING_FAILED -> ToastUtils.show(
                this,
                getString(R.string.current_location_unavailable)
            )
            else -> {
                // Do nothing
            }
        }

        // Example: SERVICE_NOT_ENABLED shows its toast here, then the subclass gets
        // onLocationNotFetched with the object stored by requestForLocation.
        if (status != ILocationFetchStatus.PERMISSION_GRANTED) {
            //Failure Callback
            onLocationNotFetched(locationDependantObject)
        }
    }

    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation() {
        // A fresh update still awaited by an earlier request is removed before its client is
        // replaced, so only the latest request waits for one.
        stopLocationUpdates()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The client was assigned on the line above, so the safe calls only guard against a later
        // reset.
        val lastLocationTask: Task<Location>? = fusedLocationClient?.lastLocation
        lastLocationTask?.addOnCompleteListener {
            // A failed task holds no result and is reported as a failed fetch. With no cached fix
            // the result is null, so an active one-shot update is requested instead.
            if (!it.isSuccessful) {
                onLocationServicesResult(ILocationFetchStatus.FETCHING_FAILED)
            } else if (it.result == null) {
                fetchCurrentLocation()
            } else {
                onLocationFetched(it.result.latitude, it.result.longitude, locationDependantObject)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun fetchCurrentLocation() {
        // An earlier request that reached this step first is removed before its callback is
        // replaced.
        locationCallback?.let { fusedLocationClient?.removeLocationUpdates(it) }
        // One-shot callback. On its first result it stops updates, then reports either the first
        // location or a failed fetch.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // This clears the client and callback before the result is reported, so a new
                // request made from inside onLocationFetched starts from empty fields.
                stopLocationUpdates()
                // A result with no locations counts as a failed fetch, and the method returns
                // before reaching the null check.
                val location = if (locationResult.locations.isNotEmpty()) {
                    locationResult.locations.first()
                } else {
                    onLocationServicesResult(ILocationFetchStatus.FETCHING_FAILED)
                    return
                }
                if (location == null) {
                    onLocationServicesResult(ILocationFetchStatus.FETCHING_FAILED)
                } else {
                    onLocationFetched(
                        location.latitude,
                        location.longitude,
                        locationDependantObject
                    )
                }
            }
        }
        // Updates arrive on the main looper, so the hooks run on the UI thread.
        fusedLocationClient?.requestLocationUpdates(
            createLocationRequest(),
            locationCallback!!,
            Looper.getMainLooper()
        )
    }

    /**
     * Removes updates only when both fields are set, then nulls both either way. It is safe to
     * call when no fetch is running.
     */
    private fun stopLocationUpdates() {
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient!!.removeLocationUpdates(locationCallback!!)
        }
        fusedLocationClient = null
        locationCallback = null
    }

    override fun onDestroy() {
        // An update still awaited would otherwise reach this screen after it is gone.
        stopLocationUpdates()
        super.onDestroy()
    }

    /**
     * Success hook. It receives the coordinates and the object passed to the latest
     * requestForLocation.
     */
    open fun onLocationFetched(
        latitude: Double,
        longitude: Double,
        dependantObject: Any?
    ) {

    }

    /**
     * Failure hook. It runs after any outcome except a granted permission, and after a failed
     * fetch.
     */
    open fun onLocationNotFetched(dependantObject: Any?) {

    }

    /**
     * Entry point of the location flow. The object is stored before the asynchronous settings
     * check begins.
     */
    fun requestForLocation(locationDependantObject: Any?) {
        this.locationDependantObject = locationDependantObject
        checkForLocationServices()
    }

    /**
     * Any exception from starting the view intent, such as no app able to handle the URI, shows
     * the caller's message instead.
     */
    fun openBrowser(url: String, errorMessage: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            ToastUtils.show(this, errorMessage)
        }
    }

    /**
     * The receiving app is granted read and write access to the URI for this intent.
     */
    fun openDeviceFile(fileUri: Uri) {
        try {
            val myIntent = Intent(Intent.ACTION_VIEW)
            myIntent.data = fileUri
            myIntent.flags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            startActivity(myIntent)
        } catch (e: Exception) {
            ToastUtils.show(this, getString(R.string.failed_to_open_file))
        }
    }

    fun hideSystemBars() {
        // Returns without doing anything when the decor view has no insets controller.
        val windowInsetsController = ViewCompat.getWindowInsetsController(window.decorView) ?: return
        // Configure the behavior of the hidden system bars
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Hide both the status bar and the navigation bar
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun unhideSystemBars() {
        val windowInsetsController = ViewCompat.getWindowInsetsController(window.decorView) ?: return
        // Configure the behavior of the hidden system bars
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Show both the status bar and the navigation bar
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    fun setLandscapeOrientation() {
        // Requests landscape only when the current configuration is not already landscape.
        if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    fun setPortraitOrientation() {
        // Requests portrait only when the current configuration is not already portrait.
        if (resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Reads the current configuration rather than the requested orientation.
     */
    fun isLandscapeOrientation(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Once the user accepts the settings dialog, the flow goes straight to the permission
            // check without checking the settings again.
            REQUEST_CHECK_SETTINGS -> if (resultCode == RESULT_OK) {
                checkForLocationPermission()
            } else {
                onLocationServicesResult(ILocationFetchStatus.SERVICE_NOT_ENABLED)
            }
            else -> {
                // Do nothing
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty result array, as when the prompt is interrupted, counts as denied.
            // Otherwise only the first entry decides, which is coarse location as ordered in the
            // request.
            PERMISSIONS_ACCESS_COARSE_LOCATION -> if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onLocationServicesResult(ILocationFetchStatus.PERMISSION_GRANTED)
                } else {
                    onLocationServicesResult(ILocationFetchStatus.PERMISSION_DENIED)
                }
            } else {
                onLocationServicesResult(ILocationFetchStatus.PERMISSION_DENIED)
            }
            else -> {
                // Do nothing
            }
        }
    }

    companion object {
        /**
         * Matches the settings-dialog result in onActivityResult.
         */
        private const val REQUEST_CHECK_SETTINGS = 10

        /**
         * Matches the permission result in onRequestPermissionsResult, even though that prompt
         * asks for both coarse and fine location.
         */
        private const val PERMISSIONS_ACCESS_COARSE_LOCATION = 11
    }
}
