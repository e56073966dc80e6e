/*
 * Feeds platform motion sensors and Google Play services fused orientation to a SensorCallbacks
 * implementer, converting each reading to a GalvilorSensorEvent. Platform listeners and the
 * orientation executor both deliver on one private handler thread started at construction.
 * getSensorEvents registers and records listeners, and unregisterListeners removes them on that
 * thread. shutDownThreads then stops the thread, and this order lets the removal run before the
 * looper quits.
 */
package xyz.galvilor.sdk.internal.data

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
import java.util.concurrent.Executor
import xyz.galvilor.sdk.internal.ZLogger
import xyz.galvilor.sdk.internal.data.GalvilorSensorEvent.Companion.toGalvilorOrientationEvent
import xyz.galvilor.sdk.internal.data.GalvilorSensorEvent.Companion.toGalvilorRotationVectorEvent
import xyz.galvilor.sdk.internal.data.GalvilorSensorEvent.Companion.toGalvilorSensorEvent

/**
 * Sensor interface for Galvilor.
 */
internal class GalvilorSensorClient(
    context: Context
) {
    private val sensorManager: SensorManager = (context.applicationContext ?: context)
        .getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Every platform listener registered by getSensorEvents, kept so unregisterListeners can
     * remove all of them together.
     */
    private val listeners = mutableListOf<SensorEventListener>()

    private val sensorThread = HandlerThread("Galvilor_Sensor_Thread").apply { start() }
    private val handler = Handler(sensorThread.looper)
    /**
     * Handed to the orientation client; after shutDownThreads it drops orientation updates instead
     * of posting them to the quitting looper.
     */
    private val executor = Executor { runnable -> postIfActive(runnable) }
    private var shutDown: Boolean = false

    init {
        ZLogger.d("THREAD","${sensorThread.name} start")
    }

    /**
     * Every orientation listener requested, kept so unregisterListeners removes each of them.
     */
    private val orientationListeners = mutableListOf<DeviceOrientationListener>()
    private val orientationClient: FusedOrientationProviderClient =
        LocationServices.getFusedOrientationProviderClient(context)

    /**
     * Requests fused orientation updates and dispatches them to [callback].
     */
    private fun requestOrientation(
        callback: SensorCallbacks,
    ) {
        val listener = DeviceOrientationListener { orientation ->
            dispatchOrientation(callback, orientation)
        }
        // The builder takes the sampling period in microseconds: 20000 µs is 20 ms, about 50
        // updates per second.
        val request = DeviceOrientationRequest.Builder(
            20000L
        ).build()

        orientationListeners.add(listener)
        orientationClient.requestOrientationUpdates(request, executor, listener)
    }

    /**
     * Attaches a listener callback for the specified galvilor sensor type.
     * @param callback [SensorCallbacks] implementer to listen on
     * @param sensorType [GalvilorSensorType] of the sensor
     * @param samplingPeriodUs Sampling period
     */
    fun getSensorEvents(
        callback: SensorCallbacks,
        sensorType: GalvilorSensorType,
        samplingPeriodUs: Int?
    ) {
        // Fused orientation bypasses SensorManager and ignores samplingPeriodUs, taking its fixed
        // rate from requestOrientation.
        if (sensorType == GalvilorSensorType.FusedOrientationDeg) {
            requestOrientation(callback)
            return
        }

        // Maps each type to a platform sensor constant; types with no platform counterpart map to
        // null and end at the warning below.
        val defaultAndroidSensorType = when (sensorType) {
            GalvilorSensorType.Accel -> Sensor.TYPE_ACCELEROMETER
            GalvilorSensorType.Gravity -> Sensor.TYPE_GRAVITY
            GalvilorSensorType.UncalAccel -> Sensor.TYPE_ACCELEROMETER_UNCALIBRATED
            GalvilorSensorType.Gyro -> Sensor.TYPE_GYROSCOPE
            GalvilorSensorType.UncalGyro -> Sensor.TYPE_GYROSCOPE_UNCALIBRATED
            GalvilorSensorType.Mag -> Sensor.TYPE_MAGNETIC_FIELD
            GalvilorSensorType.UncalMag -> Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED
            GalvilorSensorType.FusedOrientationDeg -> null
            GalvilorSensorType.FusedRotationVector -> null
            GalvilorSensorType.RotationVector -> Sensor.TYPE_ROTATION_VECTOR
            GalvilorSensorType.GameRotationVector -> Sensor.TYPE_GAME_ROTATION_VECTOR
        }

        // FusedRotationVector lands here, so requesting it on its own registers nothing.
        if (defaultAndroidSensorType == null) {
            ZLogger.w(
                "SENSORS",
                "No default sensor for galvilor sensor $sensorType, callback not registered."
            )
            return
        }

        /** Sensor event listener forwarding converted sensor events to the callback */
        val listener = object : SensorEventListener {
            // Each event is converted with the type requested here, so one callback can tell apart
            // events from several registrations.
            override fun onSensorChanged(event: SensorEvent) {
                callback.onSensorEvent(event.toGalvilorSensorEvent(sensorType))
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
            }
        }
        // A given sampling period is in microseconds, e.g. 10000 for 100 Hz; events are delivered
        // on the sensor thread through the handler.
        val defaultSensor = sensorManager.getDefaultSensor(defaultAndroidSensorType)
        // Falls back to SENSOR_DELAY_UI when no sampling period is given.
        sensorManager.registerListener(
            listener,
            defaultSensor,
            samplingPeriodUs ?:SensorManager.SENSOR_DELAY_UI,
            handler
        )
        listeners.add(listener)
    }

    /**
     * Unregister all listeners.
     */
    fun unregisterListeners() {
        // Removal runs on the sensor thread, after any events already queued there, and only while
        // its looper is still running.
        handler.post {
            listeners.forEach(sensorManager::unregisterListener)
            listeners.clear()

            orientationListeners.forEach { listener ->
                orientationClient.removeOrientationUpdates(listener)
            }
            // Cleared so a later unregisterListeners call does not remove them again.
            orientationListeners.clear()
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
        if (!sensorThread.isAlive) {
            return
        }
        shutDown = true
        // Posted, so a removal queued by unregisterListeners before this call runs first.
        handler.post { sensorThread.quitSafely() }

        if (block) {
            try {
                // A positive timeout caps the wait, e.g. 500 returns after at most 500 ms; zero or
                // negative waits until the thread ends.
                if (timeoutMs > 0) sensorThread.join(timeoutMs)
                else sensorThread.join()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        ZLogger.d("GalvilorRealtimeSDK", "${sensorThread.name} shut down")
    }

    private fun postIfActive(runnable: Runnable) {
        if (!shutDown) {
            handler.post(runnable)
        }
    }

    private fun dispatchOrientation(callback: SensorCallbacks, orientation: DeviceOrientation) {
        // Each fused orientation update yields two callbacks, orientation first and then rotation
        // vector, both on the sensor thread.
        callback.onSensorEvent(orientation.toGalvilorOrientationEvent())
        callback.onSensorEvent(orientation.toGalvilorRotationVectorEvent())
    }
}
