/*
 * Tests GnssEventProcessor directly, without the SDK's threads, with the test class itself as its
 * listener collecting private GNSS, location and pose events into lists. Each test builds a
 * processor with a native handle from galvilorLib, buffers fixes, sensor events or GNSS
 * measurements, and calls stepTick at the Robolectric elapsed time. The assertions read the lists
 * right after the tick, so the events must come out during that call. Every processor made is kept
 * so its native handle is released after the test.
 */
package xyz.galvilor.sdk.internal.data

import android.hardware.GeomagneticField
import android.location.LocationManager
import android.os.SystemClock
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import xyz.galvilor.sdk.api.GalvilorTypes
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocation
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.SuplCorrectionModes
import xyz.galvilor.sdk.host.AndroidHost
import xyz.galvilor.sdk.host.AndroidHost.Measurement
import xyz.galvilor.sdk.internal.apis.PlayIntegrityTokenManager

@RunWith(RobolectricTestRunner::class)
class GnssEventProcessorTest : GnssEventProcessor.GnssEventProcessorListener {
    private val gnss = ArrayList<GalvilorPrivateTypes.GalvilorPrivateGnssEvent>()
    private val locations = ArrayList<GalvilorTypes.GalvilorLocationEvent>()
    private val poses = ArrayList<GalvilorTypes.GalvilorPoseEvent>()
    /**
     * Every processor created goes here so release() frees each native handle, even when one test
     * builds several.
     */
    private val processors = ArrayList<GnssEventProcessor>()

    override fun onInternalDataChanged(internalData: GalvilorPrivateTypes.GalvilorPrivateGnssEvent) { gnss += internalData }
    override fun onLocationDataChanged(locationEvent: GalvilorTypes.GalvilorLocationEvent) { locations += locationEvent }
    override fun onPoseChanged(poseEvent: GalvilorTypes.GalvilorPoseEvent) { poses += poseEvent }

    @Before
    fun loadSolver() = System.loadLibrary("galvilorLib")

    @After
    fun release() = processors.forEach { it.releaseNativeHandle() }

    private fun processor(
        enableSphMaps: Boolean = false,
        useFusedOrientation: Boolean = false,
        position10HzEnabled: Boolean = false,
        networkLocationFallbackEnabled: Boolean = false,
        antiSpoofEnabled: Boolean = false,
    ) = GnssEventProcessor(
        this, "pr-test", SuplCorrectionModes.AUTO, false, "app", "trace", "1.0", "0.4.10", "sha",
        enableSphMaps, useFusedOrientation, position10HzEnabled, networkLocationFallbackEnabled, antiSpoofEnabled,
    ).also {
        // The handle is created before the processor is returned, so a test can buffer and tick at
        // once.
        it.createNativeHandle()
        processors += it
    }

    /**
     * Ticks at Robolectric's current elapsed time, the same clock that stamps the sensor events
     * and ages the network fix.
     */
    private fun GnssEventProcessor.tick() = stepTick(SystemClock.elapsedRealtimeNanos())

    private fun fix(latitude: Double = 48.1351253, longitude: Double = 11.5819806) =
        AndroidHost.location(LocationManager.GPS_PROVIDER, latitude, longitude, 519.0).apply { accuracy = 4f }

    private fun sensor(type: GalvilorSensorType, vararg values: Float) =
        GalvilorSensorEvent(type, SystemClock.elapsedRealtimeNanos(), values)

    /** A rotation by [yawDeg] about the vertical, as a rotation vector (x, y, z, w). */
    private fun yaw(yawDeg: Double): FloatArray {
        // A turn of θ about z is the quaternion (0, 0, sin θ/2, cos θ/2). For 45 degrees, half is
        // 22.5 degrees, giving (0, 0, 0.3827, 0.9239).
        val half = Math.toRadians(yawDeg) / 2
        return floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())
    }

    @Test
    fun `pose gives yaw, pitch and roll, and the heading with the declination at the last fix`() {
        val p = processor()
        val fix = fix()
        // The fix is buffered and ticked first, so the processor has a position for the
        // declination before the sensors arrive.
        p.bufferReceiverPosition(fix)
        p.tick()
        p.bufferSensorEvent(sensor(GalvilorSensorType.Gravity, 0f, 0f, 9.8f))
        p.bufferSensorEvent(sensor(GalvilorSensorType.RotationVector, *yaw(45.0)))
        p.tick()

        val pose = poses.single()
        val declination = GeomagneticField(fix.latitude.toFloat(), fix.longitude.toFloat(), fix.altitude.toFloat(), fix.time).declination
        // A 45-degree turn comes back as yaw −45. The heading is 360 − 45 = 315 plus the
        // declination at the fix, wrapped by % 360, so a declination of 3.2 gives 318.2.
        assertEquals(-45.0, pose.yprWithTimestamp!!.first[0], 1e-3)
        assertEquals(0.0, pose.yprWithTimestamp!!.first[1], 1e-3)
        assertEquals(0.0, pose.yprWithTimestamp!!.first[2], 1e-3)
        assertEquals((315f + declination) % 360f, pose.headingDegWithTimestamp!!.first, 1e-3f)
    }

    @Test
    fun `with fused orientation the heading comes from the fused rotation vector alone`() {
        val p = processor(useFusedOrientation = true)
        p.bufferReceiverPosition(fix())
        p.tick()
        p.bufferSensorEvent(sensor(GalvilorSensorType.Gravity, 0f, 0f, 9.8f))
        p.bufferSensorEvent(sensor(GalvilorSensorType.RotationVector, *yaw(45.0)))
        p.tick()
        p.bufferSensorEvent(sensor(GalvilorSensorType.FusedRotationVector, *yaw(90.0)))
        p.tick()

        // With fused orientation on, the first pose, from the plain rotation vector, has no
        // heading. The second, from the fused vector at 90 degrees, gives 360 − 90 = 270 with no
        // declination added.
        assertNull(poses[0].headingDegWithTimestamp)
        assertEquals(270f, poses[1].headingDegWithTimestamp!!.first, 1e-3f)
    }

    @Test
    fun `the heading follows the back of the phone when gravity says it is upright`() {
        // Upright (rotated 90 degrees about x), then turned 30 degrees about the vertical.
        val c15 = cos(Math.toRadians(15.0)); val s15 = sin(Math.toRadians(15.0)); val c45 = cos(Math.toRadians(45.0))
        // The components are the product of a 90-degree turn about x (sin 45 and cos 45) and a
        // 30-degree turn about the vertical (sin 15 and cos 15).
        val rotation = floatArrayOf((c15 * c45).toFloat(), (s15 * c45).toFloat(), (s15 * c45).toFloat(), (c15 * c45).toFloat())

        // Both cases must give 360 − 30 = 330. In the first, gravity lies mostly along y (upright)
        // with a small z part; in the second it lies mostly along z (flat) with a small y part.
        assertEquals(330f, GnssEventProcessor.computeHeadingDeg(rotation, floatArrayOf(0f, 9.8f, 0.5f)), 1e-3f)
        assertEquals(330f, GnssEventProcessor.computeHeadingDeg(yaw(30.0), floatArrayOf(0f, 0.3f, 9.8f)), 1e-3f)
    }

    @Test
    fun `a network fix stands in only without a solver position, when fresh, with fallback on and anti-spoof off`() {
        // Builds a fresh processor with the given switches and can give it a solver position. It
        // then hands over a network fix aged networkAgeSeconds, ticks once and returns the single
        // event's location. 10 Hz mode is on so that the tick always yields exactly one event.
        fun locationWith(networkAgeSeconds: Long, fallback: Boolean = true, antiSpoof: Boolean = false, solverFix: Boolean = false): GalvilorLocation? {
            locations.clear()
            val p = processor(position10HzEnabled = true, networkLocationFallbackEnabled = fallback, antiSpoofEnabled = antiSpoof)
            if (solverFix) {
                p.bufferReceiverPosition(fix(1.0, 2.0))
                p.bufferGnssMeasurements(AndroidHost.gnssEvent(AndroidHost.GPS_L1))
            }
            p.updateNetworkFallbackLocation(AndroidHost.location(LocationManager.NETWORK_PROVIDER, 47.5, 8.5, 400.0).apply {
                // The age is set by backdating elapsedRealtimeNanos against the clock the tick
                // uses.
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - Duration.ofSeconds(networkAgeSeconds).toNanos()
            })
            p.tick()
            return locations.single().location
        }

        // 90 seconds is accepted and 130 rejected, so the freshness limit lies between them.
        // Fallback off, anti-spoof on or a solver fix each keep the network fix out; with the
        // solver fix, the GPS fix comes through with its altitude of 519.
        assertEquals(GalvilorLocation(47.5, 8.5, 400.0), locationWith(networkAgeSeconds = 90))
        assertNull(locationWith(networkAgeSeconds = 130))
        assertNull(locationWith(networkAgeSeconds = 0, fallback = false))
        assertNull(locationWith(networkAgeSeconds = 0, antiSpoof = true))
        assertEquals(GalvilorLocation(1.0, 2.0, 519.0), locationWith(networkAgeSeconds = 0, solverFix = true))
    }

    @Test
    fun `in 10 Hz mode every tick gives a location event, otherwise only a tick with an accepted measurement`() {
        val tenHz = processor(position10HzEnabled = true)
        // In 10 Hz mode, three ticks with no input still give three location events.
        repeat(3) { tenHz.tick() }
        assertEquals(3, locations.size)

        locations.clear()
        val oneHz = processor()
        oneHz.tick()
        // At 1 Hz, a single GPS measurement with C/N0 0 gives no location event, while the host's
        // GPS_L1 set does.
        oneHz.bufferGnssMeasurements(AndroidHost.gnssEvent(listOf(Measurement(5, 1, 0.0, 1575.42))))
        oneHz.tick()
        assertEquals(0, locations.size)
        oneHz.bufferGnssMeasurements(AndroidHost.gnssEvent(AndroidHost.GPS_L1))
        oneHz.tick()
        // a private event never goes out without its location event
        assertEquals(1, locations.size)
        assertEquals(1, gnss.size)
    }

    @Test
    fun `the private event carries the tick's inputs, the solver's answers and, with sky maps, the maps`() {
        val p = processor(enableSphMaps = true)
        val fix = fix()
        // The test expects three measurements in all, from the "3 of 3" log and the elevations for
        // G07, G11 and G20.
        val measurements = AndroidHost.gnssEvent(AndroidHost.GPS_L1 + Measurement(20, 1, 22.0, 1575.42))
        p.bufferReceiverPosition(fix)
        p.bufferGnssMeasurements(measurements)
        p.tick()

        val event = gnss.single()
        // assertSame requires the event to carry the very objects buffered, not copies.
        assertSame(measurements, event.gnssMeasurementsEvent)
        assertSame(fix, event.androidLocation)
        assertEquals(GalvilorLocation(fix.latitude, fix.longitude, fix.altitude), event.location)
        assertEquals(4.0, event.uncertaintyMeters!!, 1e-9)
        assertEquals("FIX 3", event.status)
        assertTrue(event.stateLogs!!.any { it.startsWith("step 1: 3 of 3 measurements accepted") })
        assertEquals(setOf("G07", "G11", "G20"), event.satelliteElevations!!.filterValues { !it.isNaN() }.keys)
        // Sky maps are on, so all three maps must hold 1368 cells. Row 1 of the L1 direction PDF
        // must sum to 1, and L5 gets no PDF because no L5 measurement was given.
        assertEquals(listOf(1368, 1368, 1368), listOf(event.sphL1Map, event.sphL5Map, event.sphBodyMap).map { it!!.cells.size })
        assertEquals(1.0, event.directionPdfL1!![1].sum(), 1e-9)
        assertNull(event.directionPdfL5)
        // The expected L1 occupancy is 3/68, about 0.0441, and 0 on L5. Sighting is active only on
        // L1.
        assertEquals(3 / 68.0, event.svOccupancyL1!!, 1e-9)
        assertEquals(0.0, event.svOccupancyL5!!, 1e-9)
        assertEquals(true, event.isSightingActiveL1)
        assertEquals(false, event.isSightingActiveL5)
        assertEquals(1 / 3.0, event.interferenceScore!!, 1e-9)
    }

    @Test
    fun `satellite elevations that are all NaN are dropped, and without sky maps no map is fetched`() {
        val p = processor()
        // A constellation-3 measurement at 1602 MHz. Every elevation comes out NaN, so the map is
        // expected to be null rather than a map of NaNs.
        p.bufferGnssMeasurements(AndroidHost.gnssEvent(listOf(Measurement(5, 3, 40.0, 1602.0))))
        p.tick()

        val event = gnss.single()
        assertNull(event.satelliteElevations)
        assertNull(event.sphL1Map)
        assertNull(event.interferenceScore)
    }

    @Test
    fun `the integrity token goes with the measurements and is consumed only by a successful step`() {
        PlayIntegrityTokenManager.initialize(RuntimeEnvironment.getApplication())
        // The singleton's private instance, integrityToken and backoffUntil fields are read and
        // written by reflection, so renaming any of them breaks this test.
        val manager = PlayIntegrityTokenManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)
        val token = PlayIntegrityTokenManager::class.java.getDeclaredField("integrityToken").apply { isAccessible = true }
        token.set(manager, "token-1")
        val p = processor()

        p.bufferGnssMeasurements(AndroidHost.gnssEvent(listOf(Measurement(5, 1, 0.0, 1575.42))))
        // A step whose only measurement is rejected must leave the token in place.
        p.tick()
        assertEquals("token-1", token.get(manager))

        val started = System.nanoTime()
        p.bufferGnssMeasurements(AndroidHost.gnssEvent(AndroidHost.GPS_L1))
        p.tick()
        // The accepted step must consume the token, leaving it null, and say so in its state log.
        assertNull(token.get(manager))
        assertTrue(gnss.single().stateLogs!!.any { it.contains("accepted with integrity token") })

        // The next tick asks for a new token in the background; Play services never answer here,
        // and nothing waits on them.
        p.bufferGnssMeasurements(AndroidHost.gnssEvent(AndroidHost.GPS_L1))
        p.tick()
        // The third tick must return within a second of started even though it asks for a new
        // token. The unanswered request must leave a backoff time set.
        assertTrue(System.nanoTime() - started < Duration.ofSeconds(1).toNanos())
        val backoffUntil = PlayIntegrityTokenManager::class.java.getDeclaredField("backoffUntil").apply { isAccessible = true }
        assertNotNull(backoffUntil.get(manager))
    }
}
