/*
 * Wraps LocationManager to provide GPS-provider fixes and raw GNSS measurement callbacks, which
 * are delivered on a dedicated HandlerThread started in the constructor. The registration methods
 * catch SecurityException and only log it, so a missing permission leaves nothing registered
 * instead of throwing. Removals are posted to the same thread. shutDownThreads ends the thread
 * with quitSafely, which is itself posted, so work already queued still runs. Once shutdown has
 * begun, the executor stops queuing measurement callbacks.
 */
package xyz.galvilor.sdk.v2.data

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
import xyz.galvilor.sdk.internal.ZLogger
import xyz.galvilor.sdk.v2.model.GalvilorLocation

/**
 * Each instance owns one HandlerThread for its whole life, and shutDownThreads is the only place
 * that stops it.
 */
class GalvilorLocationClient(private val context: Context) {
  private val locationManager by lazy { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
  private val thread = HandlerThread("Galvilor-Location-Thread")
  private val handler: Handler
  /**
   * Used only for the API S and later measurement registration. Callbacks go through post, so they
   * are dropped once shutDown is set.
   */
  private val executor = Executor { runnable -> post(runnable) }

  init {
    thread.start()
    // The handler can only be built after start(), because the looper of a HandlerThread exists
    // only once the thread runs.
    handler = Handler(thread.looper)
    ZLogger.d("THREAD", "${thread.name} started")
  }

  /**
   * Set only by shutDownThreads and read by post on whichever thread invokes the executor.
   */
  private var shutDown: Boolean = false

  private fun post(runnable: Runnable) {
    if (!shutDown) {
      handler.post(runnable)
    }
  }

  @RequiresPermission(
    anyOf = [
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    ]
  )
  /**
   * Returns null when the GPS provider has no cached fix or when the permission check throws. Only
   * latitude, longitude and altitude are copied from the fix.
   */
  fun getLastLocation(): GalvilorLocation? {
    return try {
      locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        ?.let { location ->
          GalvilorLocation(location.latitude, location.longitude, location.altitude)
        }
    } catch (e: SecurityException) {
      ZLogger.d("GalvilorRealtimeSDK", e.localizedMessage ?: "")
      null
    }
  }

  @RequiresPermission(
    anyOf = [
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    ]
  )
  /**
   * A minimum time of 0 and a minimum distance of 0 request every fix the provider produces. The
   * listener runs on this client's thread looper, not on the caller's thread.
   */
  fun getLocationUpdates(listener: LocationListener) {
    try {
      locationManager
        .requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          0L,
          0f,
          listener,
          thread.looper
        )
    } catch (e: SecurityException) {
      ZLogger.d("GalvilorRealtimeSDK", e.localizedMessage ?: "")
    }
  }

  @RequiresPermission(
    anyOf = [
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    ]
  )
  fun getGnssMeasurements(callback: GnssMeasurementsEvent.Callback) {
    try {
      // On API S and later, the request enables full tracking and delivers through the
      // shutdown-aware executor. Older releases use the handler directly, so those callbacks are
      // not stopped by the shutDown flag.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        locationManager
          .registerGnssMeasurementsCallback(
            GnssMeasurementRequest.Builder()
              .setFullTracking(true)
              .build(),
            executor,
            callback
          )
      } else {
        locationManager.registerGnssMeasurementsCallback(callback, handler)
      }
    } catch (e: SecurityException) {
      ZLogger.d("GalvilorRealtimeSDK", e.localizedMessage ?: "")
    }
  }

  /**
   * The unregister call runs on the client thread, after any callbacks already queued there.
   */
  fun removeGnssMeasurements(callback: GnssMeasurementsEvent.Callback) {
    handler.post {
      locationManager.unregisterGnssMeasurementsCallback(callback)
    }
  }

  /**
   * Posted like removeGnssMeasurements, so removal happens after location callbacks already queued
   * on the client thread.
   */
  fun removeLocationUpdates(listener: LocationListener) {
    handler.post {
      locationManager.removeUpdates(listener)
    }
  }

  /**
   * With block true and timeoutMs 0 the caller waits until the thread ends. A positive timeout
   * caps that wait, and block false returns at once. A second call after the thread has died
   * returns immediately.
   */
  fun shutDownThreads(block: Boolean = true, timeoutMs: Long = 0) {
    if (!thread.isAlive) {
      return
    }
    shutDown = true
    handler.post {
      thread.quitSafely()
    }
    if (block) {
      try {
        if (timeoutMs > 0) {
          thread.join(timeoutMs)
        } else {
          thread.join()
        }
      } catch (e: InterruptedException) {
        // Restores the interrupt flag so the caller can still see the interruption after the join
        // is abandoned.
        Thread.currentThread().interrupt()
      }
    }
    ZLogger.d("GalvilorRealtimeSDK", "${thread.name} shut down")
  }
}
