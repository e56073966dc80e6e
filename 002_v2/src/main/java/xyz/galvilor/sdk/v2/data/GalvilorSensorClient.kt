/*
 * Registers Android hardware-sensor listeners and Play services fused-orientation listeners for a
 * SensorCallbacks consumer, converting each reading into a GalvilorSensorEvent. Hardware callbacks
 * run on a private HandlerThread through its Handler. Fused orientation updates reach the same
 * thread through an executor that stops posting once shutdown begins. Every registration is kept
 * in a copy-on-write list, so unregisterListeners can remove them all on that thread.
 * shutDownThreads then quits the thread once already queued work, including a pending clear, has
 * run.
 */
package xyz.galvilor.sdk.v2.data

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import com.google.android.gms.location.DeviceOrientation
import com.google.android.gms.location.DeviceOrientationListener
import com.google.android.gms.location.DeviceOrientationRequest
import com.google.android.gms.location.FusedOrientationProviderClient
import com.google.android.gms.location.LocationServices
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import xyz.galvilor.sdk.internal.ZLogger
import xyz.galvilor.sdk.v2.model.SensorCallbacks
import xyz.galvilor.sdk.v2.model.GalvilorSensorEvent
import xyz.galvilor.sdk.v2.model.GalvilorSensorEvent.Companion.toGalvilorOrientationEvent
import xyz.galvilor.sdk.v2.model.GalvilorSensorEvent.Companion.toGalvilorRotationVectorEvent
import xyz.galvilor.sdk.v2.model.GalvilorSensorEvent.Companion.toGalvilorSensorEvent
import xyz.galvilor.sdk.v2.model.GalvilorSensorType

/**
 * Each instance starts its own HandlerThread in the constructor, and only shutDownThreads stops
 * it.
 */
class GalvilorSensorClient(context: Context) {
  private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

  // Copy-on-write, as listeners are added on the caller's thread and cleared on the sensor thread.
  private val listeners: MutableList<SensorEventListener> = CopyOnWriteArrayList()

  /**
   * Kept so clearListeners can remove the fused registrations. It is filled on the caller's thread
   * and cleared on the sensor thread.
   */
  private val orientationListeners: MutableList<DeviceOrientationListener> = CopyOnWriteArrayList()

  private val thread = HandlerThread("Galvilor-Sensor-Thread")
  private val handler: Handler
  /**
   * Orientation callbacks are posted to the sensor thread only while shutDown is false. After
   * that, updates are silently dropped.
   */
  private val executor = Executor { runnable -> post(runnable) }

  init {
    thread.start()
    // The looper exists only after start(), so the handler must be created after the thread
    // starts.
    handler = Handler(thread.looper)
    ZLogger.d("THREAD", "${thread.name} start")
  }

  /**
   * Set by shutDownThreads and read by post whenever the executor runs a callback.
   */
  private var shutDown: Boolean = false

  private fun post(runnable: Runnable) {
    if (!shutDown) {
      handler.post(runnable)
    }
  }

  /**
   * This field is initialized after the init block, following declaration order. It is first used
   * only when an orientation request is made.
   */
  private val orientationClient: FusedOrientationProviderClient =
    LocationServices.getFusedOrientationProviderClient(context)

  /**
   * FusedOrientationDeg goes to the fused provider instead of a hardware sensor. Other types map
   * to an Android sensor constant, for example Gyro to TYPE_GYROSCOPE. A null samplingPeriodUs
   * falls back to SENSOR_DELAY_UI. Each call adds a new listener, so requesting the same type
   * twice delivers duplicate events.
   */
  fun getSensorEvents(
    callback: SensorCallbacks,
    sensorType: GalvilorSensorType,
    samplingPeriodUs: Int?
  ) {
    if (sensorType == GalvilorSensorType.FusedOrientationDeg) {
      requestOrientationUpdates(callback)
      return
    }
    // FusedRotationVector has no hardware mapping and ends in the warning below. The
    // FusedOrientationDeg branch only completes the exhaustive when.
    val sensorTypeId = when (sensorType) {
      GalvilorSensorType.FusedRotationVector -> null // Not supported
      GalvilorSensorType.Accel -> Sensor.TYPE_ACCELEROMETER
      GalvilorSensorType.UncalAccel -> Sensor.TYPE_ACCELEROMETER_UNCALIBRATED
      GalvilorSensorType.Gyro -> Sensor.TYPE_GYROSCOPE
      GalvilorSensorType.UncalGyro -> Sensor.TYPE_GYROSCOPE_UNCALIBRATED
      GalvilorSensorType.Mag -> Sensor.TYPE_MAGNETIC_FIELD
      GalvilorSensorType.UncalMag -> Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED
      GalvilorSensorType.RotationVector -> Sensor.TYPE_ROTATION_VECTOR
      GalvilorSensorType.GameRotationVector -> Sensor.TYPE_GAME_ROTATION_VECTOR
      GalvilorSensorType.FusedOrientationDeg -> null // Not supported
      GalvilorSensorType.Gravity -> Sensor.TYPE_GRAVITY
    }
    if (sensorTypeId == null) {
      ZLogger.w(
        "SENSORS", "No default sensor for galvilor sensor $sensorType, callback not registered."
      )
      return
    }
    // The sensorType requested here, not the type of the Android sensor, labels every converted
    // event.
    val listener = object : SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        callback.onSensorEvent(event.toGalvilorSensorEvent(sensorType))
      }

      override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // no-op
      }
    }
    val sensor = sensorManager.getDefaultSensor(sensorTypeId)
    // Passing the handler delivers onSensorChanged on the sensor thread instead of the registering
    // thread.
    sensorManager.registerListener(
      listener, sensor, (samplingPeriodUs ?: SensorManager.SENSOR_DELAY_UI),
      handler
    )
    // The listener is recorded so clearListeners can unregister it later.
    listeners.add(listener)
  }

  /**
   * Each fused update produces two callbacks, an orientation event followed by a rotation-vector
   * event built from the same DeviceOrientation.
   */
  private fun dispatchOrientation(callbacks: SensorCallbacks, orientation: DeviceOrientation) {
    callbacks.onSensorEvent(orientation.toGalvilorOrientationEvent())
    callbacks.onSensorEvent(orientation.toGalvilorRotationVectorEvent())
  }

  private fun requestOrientationUpdates(callbacks: SensorCallbacks) {
    // Stored so clearListeners can remove the registration, every one when requested repeatedly.
    val orientationListener = DeviceOrientationListener {
      dispatchOrientation(callbacks, it)
    }
    orientationListeners.add(orientationListener)
    // The builder argument 20000 is the sampling period passed to the fused provider. Updates
    // reach dispatchOrientation through the shutdown-aware executor.
    orientationClient.requestOrientationUpdates(
      DeviceOrientationRequest.Builder(20000).build(),
      executor,
      orientationListener
    )
  }

  /**
   * Runs on the sensor thread, posted by unregisterListeners. Each list is cleared after its
   * entries are removed from the managers.
   */
  private fun clearListeners() {
    listeners.forEach { listener ->
      sensorManager.unregisterListener(listener)
    }
    listeners.clear()
    orientationListeners.forEach {
      orientationClient.removeOrientationUpdates(it)
    }
    orientationListeners.clear()
  }

  /**
   * Posting the clear orders it after sensor callbacks already queued. Calling it before
   * shutDownThreads lets the clear run before the thread quits.
   */
  fun unregisterListeners() {
    handler.post { clearListeners() }
  }

  /**
   * The same shutdown protocol as the location client: quitSafely is posted so earlier work runs
   * first, and timeoutMs 0 means an unbounded join when blocking.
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
        // Keeps the interrupt status set for the caller after the join is cut short.
        Thread.currentThread().interrupt()
      }
    }
    ZLogger.d("GalvilorRealtimeSDK", "${thread.name} shut down")
  }
}
