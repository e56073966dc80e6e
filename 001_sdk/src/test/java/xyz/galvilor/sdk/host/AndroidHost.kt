/*
 * Plays the part of the Android system that Robolectric leaves to the test: it creates a started
 * service and hands its binder to bindService, destroys it once it is stopped and unbound, delivers
 * GPS and network fixes, GNSS measurements and sensor readings from the device, and lets time pass.
 * Robolectric takes a bind's binder when bindService is called, so each service the host plays is
 * built (not yet created) ahead of its start and its binder handed over then, as a device's system
 * has it ready. The examples and the tests of all three modules use it.
 */
package xyz.galvilor.sdk.host

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

class AndroidHost(vararg services: Class<out Service>) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)!!
    private val sensorManager = app.getSystemService(SensorManager::class.java)!!
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /** Services built ahead of their start, and those created and not yet destroyed, by component. */
    private val prepared = HashMap<ComponentName, ServiceController<out Service>>()
    private val running = LinkedHashMap<ComponentName, ServiceController<out Service>>()
    private val stopRequested = HashSet<ComponentName>()
    private var startId = 0

    init {
        SENSOR_TYPES.values.forEach { shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(it)) }
        UNCALIBRATED_SENSOR_TYPES.forEach { shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(it)) }
        services.map { ComponentName(app, it) }.forEach { prepared[it] = prepare(it) }
    }

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    fun denyLocation() = shadowOf(app).denyPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Whether an SDK listens to the device: it registers its sensor listeners after the location ones. */
    fun listening() = shadowOf(sensorManager).listeners.isNotEmpty()

    /** The running instance of a service class, if the host has created one. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(cls: Class<T>): T? = running[ComponentName(app, cls)]?.get() as T?

    /** Creates a service as the system does for a start that the code did not go through. */
    fun startService(intent: Intent) = handleStart(intent)

    /**
     * For a start and a stop sent in one frame, before the system created the service: whether a
     * stop was sent for [cls] and no SDK binding is left. The start is then dropped, as the system
     * never creates that service.
     */
    fun stoppedBeforeCreation(cls: Class<out Service>): Boolean {
        val shadowApp = shadowOf(app)
        val stopped = shadowApp.nextStoppedService?.component?.className == cls.name
        val unbound = shadowApp.boundServiceConnections.none { it.javaClass.name.startsWith("xyz.galvilor.") }
        while (shadowApp.nextStartedService != null) Unit
        return stopped && unbound
    }

    fun fix(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, speed: Float? = null) =
        shadowOf(locationManager).simulateLocation(
            location(LocationManager.GPS_PROVIDER, latitude, longitude, altitude).apply {
                this.accuracy = accuracy
                speed?.let { this.speed = it }
            },
        )

    fun network(latitude: Double, longitude: Double, altitude: Double) =
        shadowOf(locationManager).simulateLocation(
            location(LocationManager.NETWORK_PROVIDER, latitude, longitude, altitude).apply { accuracy = 30f },
        )

    fun gnss(measurements: List<Measurement>) = shadowOf(locationManager).simulateGnssMeasurementsEvent(
        gnssEvent(measurements),
    )

    /**
     * A GPS fix, then, once a solver tick has taken it, the GNSS measurements that go with it: the
     * solver gives the last receiver position for an epoch with an accepted measurement.
     */
    fun fixThenGnss(latitude: Double, longitude: Double, measurements: List<Measurement> = GPS_L1) {
        fix(latitude, longitude, 500.0, 5f)
        advance(200)
        gnss(measurements)
    }

    /** TYPE is one of SENSOR_TYPES' keys. */
    fun sensor(type: String, values: FloatArray) {
        val sensor = sensorManager.getDefaultSensor(SENSOR_TYPES.getValue(type))
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensor, values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build(),
            sensor,
        )
    }

    /** Lets [ms] milliseconds pass, on the host's clock and in real time, for the SDK's own threads. */
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(STEP_MS, left)
            Thread.sleep(step)
            ShadowSystemClock.advanceBy(Duration.ofMillis(step))
            pump()
            left -= step
        }
        pump()
    }

    /** Lets time pass until [condition] holds, for at most [timeoutMs]; returns whether it held. */
    fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        var waited = 0L
        while (!condition()) {
            if (waited >= timeoutMs) return false
            advance(STEP_MS)
            waited += STEP_MS
        }
        return true
    }

    /** Handles service starts and stops, then runs the main-looper work that is due. */
    fun pump() {
        do {
            handleServices()
            if (mainLooper.isIdle) break
            mainLooper.runOneTask()
        } while (true)
    }

    private fun handleServices() {
        val shadowApp = shadowOf(app)
        // Stops first: a stop that the same pump finds with a start was sent before it, as a
        // manager's stop-then-start does, and must not stop the new service.
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            intent.component?.let { stopRequested.add(it) }
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            // A bind is recorded like a start; only a start carries the options as extras. Only the
            // app's own services are played (Play services binds to services of other packages).
            if (intent.extras != null && intent.component in prepared.keys + running.keys) handleStart(intent)
        }
        // Only the SDK's own bindings keep a stopped service; Play services bind to other packages.
        val bound = shadowApp.boundServiceConnections.toList().any { it.javaClass.name.startsWith("xyz.galvilor.") }
        for ((component, controller) in running.entries.toList()) {
            val stopped = component in stopRequested || shadowOf(controller.get()).isStoppedBySelf
            if (stopped && !bound) {
                running.remove(component)
                stopRequested.remove(component)
                controller.destroy()
                prepared[component] = prepare(component)
            }
        }
    }

    private fun handleStart(intent: Intent) {
        val component = intent.component ?: return
        stopRequested.remove(component)
        val controller = running.getOrPut(component) {
            (prepared.remove(component) ?: prepare(component)).create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun prepare(component: ComponentName): ServiceController<out Service> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<Service>
        val bindIntent = Intent(app, cls)
        return Robolectric.buildService(cls, bindIntent).also {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, it.get().onBind(bindIntent))
        }
    }

    /** One raw measurement: constellation as android.location.GnssStatus numbers. */
    data class Measurement(val svid: Int, val constellation: Int, val cn0DbHz: Double, val carrierMhz: Double)

    companion object {
        private const val STEP_MS = 10L

        /** Two GPS satellites on L1 with a good signal. */
        val GPS_L1 = listOf(Measurement(7, 1, 42.0, 1575.42), Measurement(11, 1, 38.0, 1575.42))

        val SENSOR_TYPES = mapOf(
            "accel" to Sensor.TYPE_ACCELEROMETER,
            "gyro" to Sensor.TYPE_GYROSCOPE,
            "mag" to Sensor.TYPE_MAGNETIC_FIELD,
            "gravity" to Sensor.TYPE_GRAVITY,
            "rotation" to Sensor.TYPE_ROTATION_VECTOR,
            "game" to Sensor.TYPE_GAME_ROTATION_VECTOR,
        )
        private val UNCALIBRATED_SENSOR_TYPES = listOf(
            Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
        )

        fun location(provider: String, latitude: Double, longitude: Double, altitude: Double) =
            Location(provider).apply {
                this.latitude = latitude
                this.longitude = longitude
                this.altitude = altitude
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }

        /** A measurements event as the device reports it: each measurement with code lock. */
        fun gnssEvent(measurements: List<Measurement>): GnssMeasurementsEvent {
            val clock = GnssClock().apply {
                timeNanos = SystemClock.elapsedRealtimeNanos()
                fullBiasNanos = -1_300_000_000_000_000_000L
                biasNanos = 0.5
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            return GnssMeasurementsEvent.Builder()
                .setClock(clock)
                .setMeasurements(measurements.map { m ->
                    GnssMeasurement().apply {
                        svid = m.svid
                        constellationType = m.constellation
                        state = GnssMeasurement.STATE_CODE_LOCK or GnssMeasurement.STATE_TOW_DECODED
                        cn0DbHz = m.cn0DbHz
                        carrierFrequencyHz = (m.carrierMhz * 1e6).toFloat()
                        receivedSvTimeNanos = 123_456_789L
                        receivedSvTimeUncertaintyNanos = 10L
                        pseudorangeRateMetersPerSecond = 1.5
                        pseudorangeRateUncertaintyMetersPerSecond = 0.1
                    }
                })
                .build()
        }
    }
}
