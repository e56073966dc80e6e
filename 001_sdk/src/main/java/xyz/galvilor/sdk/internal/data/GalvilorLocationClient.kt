/*
 * Wraps the platform LocationManager to read the last GPS fix, start and stop GPS and network
 * location updates, and register GNSS measurement callbacks. Every callback is delivered on one
 * private handler thread that starts when the client is built. Callers register first, remove
 * later, and call shutDownThreads last. Removals are posted to that same thread, so they only run
 * while its looper is still going.
 */
package xyz.galvilor.sdk.internal.data

import android.Manifest
import android.content.Context
import android.location.GnssMeasurementRequest
import android.location.GnssMeasurementsEvent
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.annotation.RequiresPermission
import java.util.concurrent.Executor
import xyz.galvilor.sdk.api.GalvilorTypes
import xyz.galvilor.sdk.internal.ZLogger

/**
 * Location interface for Galvilor.
 */
internal class GalvilorLocationClient(context: Context) {

    // Use the application context if available.
    private val context: Context = context.applicationContext ?: context

    private val locationManager: LocationManager by lazy {
        this.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Shared by every listener, callback and removal below; it stops only through shutDownThreads.
     */
    private val locationThread = HandlerThread("Galvilor_Location_Thread").apply { start() }
    private val handler = Handler(locationThread.looper)
    /**
     * Used only on the API 31+ GNSS path; once shutDown is set, runnables are dropped instead of
     * being posted to the quitting looper.
     */
    private val executor = Executor { runnable -> postIfActive(runnable) }
    private var shutDown: Boolean = false

    init {
        ZLogger.d("THREAD", "${locationThread.name} started")
    }

    /**
     * Gets last known location. Null is returned if no location is known or permission is missing.
     * @return Last known GPS location.
     */
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    fun getLastLocation(): GalvilorTypes.GalvilorLocation? {
        try {
            // Reads only the GPS provider's cached fix, with no age check, so a fix known only to
            // the network provider yields null.
            val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location != null) {
                // A fix without altitude reports 0.0 from Android, which passes through as
                // altitude.
                return GalvilorTypes.GalvilorLocation(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    altitude = location.altitude
                )
            }
        } catch (e: SecurityException) {
            // A missing permission is logged and the method returns null instead of throwing.
            ZLogger.d("GalvilorRealtimeSDK", e.localizedMessage ?: "")
        }
        return null
    }

    /**
     * Requests location updates from the GPS location provider.
     * @param listener Listener to receive location updates.
     */
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    fun getLocationUpdates(listener: LocationListener) {
        try {
            // Zero minimum time and distance ask for every fix the provider produces, delivered on
            // the location thread rather than the caller's.
            locationManager.requestLocationUpdates(
                /* provider = */ LocationManager.GPS_PROVIDER,
                /* minTimeMs = */ 0,
                /* minDistanceM = */ 0f,
                /* listener = */ listener,
                /* looper = */ locationThread.looper
            )
        } catch (e: SecurityException) {
            ZLogger.d("GalvilorRealtimeSDK", e.localizedMessage ?: "")
        }
    }

    /**
     * Requests location updates from the Network location provider.
     * @param listener Listener to receive location updates.
     */
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    fun getNetworkLocationUpdates(listener: LocationListener) {
        try {
            locationManager.requestLocationUpdates(
                /* provider = */ LocationManager.NETWORK_PROVIDER,
                /* minTimeMs = */ 0,
                /* minDistanceM = */ 0f,
                /* listener = */ listener,
                /* looper = */ locationThread.looper
            )
        } catch (e: SecurityException) {
            ZLogger.d("GalvilorRealtimeSDK", e.localizedMessage ?: "")
        }
    }

    /**
     * Registers a Gnss Measurement callback.
     * @param callback Callback to receive location updates.
     */
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    fun getGnssMeasurements(callback: GnssMeasurementsEvent.Callback) {
        try {
            // Both branches deliver events on the location thread: API 31+ through the executor,
            // older levels through the handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val request = GnssMeasurementRequest.Builder()
                    .setFullTracking(true).build()
                locationManager.registerGnssMeasurementsCallback(request, executor, callback)
            } else {
                locationManager.registerGnssMeasurementsCallback(callback, handler)
            }
        } catch (e: SecurityException) {
            ZLogger.d("GalvilorRealtimeSDK", e.localizedMessage ?: "")
        }
    }

    /**
     * Posted to the location thread, so events already queued there still arrive, and it runs only
     * if the looper has not quit.
     */
    fun removeGnssMeasurements(callback: GnssMeasurementsEvent.Callback) {
        handler.post {
            locationManager.unregisterGnssMeasurementsCallback(callback)
        }
    }

    /**
     * Removes location updates from the given listener.
     */
    fun removeLocationUpdates(listener: LocationListener) {
        handler.post {
            locationManager.removeUpdates(listener)
        }
    }

    /**
     * Shutdown the handler thread gracefully. New runnables posted through the
     * executor will be ignored.
     */
    fun shutDownThreads(
        block: Boolean = true,
        timeoutMs: Long = 0
    ) {
        // After the thread has ended, repeat calls return here.
        if (!locationThread.isAlive) {
            return
        }
        shutDown = true
        // Quitting is itself posted, so removals queued earlier run before the looper stops.
        handler.post { locationThread.quitSafely() }

        if (block) {
            try {
                // A positive timeout caps the wait, e.g. 500 returns after at most 500 ms even if
                // the thread is still alive; otherwise it waits until the thread ends.
                if (timeoutMs > 0) locationThread.join(timeoutMs)
                else locationThread.join()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        ZLogger.d("GalvilorRealtimeSDK", "${locationThread.name} shut down")
    }

    private fun postIfActive(runnable: Runnable) {
        if (!shutDown) {
            handler.post(runnable)
        }
    }
}
