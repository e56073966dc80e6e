/*
 * Drives GnssEventProcessor directly on Robolectric's clock, with the test class as its listener
 * collecting every callback into events. Each test buffers inputs, calls step with the current
 * elapsed-realtime nanos and an optional deadline, then checks what came out. The inputs are
 * receiver fixes and GNSS batches from AndroidHost, plus sensor readings. setUp loads the native
 * library and creates the native handle before any step, and tearDown releases it. Time moves only
 * through passes, so waiting and ageing rules are checked deterministically. The last test calls
 * the static heading computation on its own.
 */
package xyz.galvilor.sdk.v2.data

import android.location.LocationManager
import android.os.SystemClock
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import xyz.galvilor.sdk.host.AndroidHost
import xyz.galvilor.sdk.v2.SuplCorrectionModes
import xyz.galvilor.sdk.v2.model.GalvilorLocation
import xyz.galvilor.sdk.v2.model.GalvilorLocationEvent
import xyz.galvilor.sdk.v2.model.GalvilorPoseEvent
import xyz.galvilor.sdk.v2.model.GalvilorPrivateGnssEvent
import xyz.galvilor.sdk.v2.model.GalvilorPseudoSensorType
import xyz.galvilor.sdk.v2.model.GalvilorSensorEvent
import xyz.galvilor.sdk.v2.model.GalvilorSensorType

@RunWith(RobolectricTestRunner::class)
class GnssEventProcessorTest : GnssEventProcessor.GnssEventProcessorListener {
    /**
     * Pose, private and location events share one list, so a test can check their relative order
     * as well as filter by kind.
     */
    private val events = ArrayList<Any>()
    private lateinit var processor: GnssEventProcessor

    override fun onPoseChanged(poseEvent: GalvilorPoseEvent) { events += poseEvent }
    override fun onInternalDataChanged(internalData: GalvilorPrivateGnssEvent) { events += internalData }
    override fun onLocationDataChanged(locationEvent: GalvilorLocationEvent) { events += locationEvent }

    @Before
    fun setUp() {
        System.loadLibrary("galvilorLib")
        processor = GnssEventProcessor(this, "pr-test", SuplCorrectionModes.GALVILOR, false, "app", "trace", true, false)
        processor.createNativeHandle()
    }

    @After
    fun tearDown() = processor.releaseNativeHandle()

    /**
     * Robolectric's SystemClock follows ShadowSystemClock, so this value changes only when passes
     * advances it.
     */
    private fun now() = SystemClock.elapsedRealtimeNanos()

    /**
     * A default fix has 4 m accuracy and 519 m altitude, which the first test expects back as
     * uncertaintyMeters 4.0 and as the event's location.
     */
    private fun fix(latitude: Double = 48.1351253, longitude: Double = 11.5819806) =
        AndroidHost.location(LocationManager.GPS_PROVIDER, latitude, longitude, 519.0).apply { accuracy = 4f }

    private fun passes(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    /**
     * single fails unless exactly one event of type T arrived, so it also proves no second event
     * of that kind was sent.
     */
    private inline fun <reified T> single() = events.filterIsInstance<T>().single()

    @Test
    fun `a GNSS batch and a fix make one epoch, whose private event carries the solver's answers and the maps`() {
        val fix = fix()
        val measurements = AndroidHost.gnssEvent(AndroidHost.GPS_L1)
        processor.bufferReceiverPosition(fix)
        processor.bufferGnssMeasurements(measurements)

        // Both inputs are buffered, so the epoch advances at once without needing a deadline.
        val result = processor.step(now(), null)

        assertTrue(result.didAdvanceReceiverState)
        val event = single<GalvilorPrivateGnssEvent>()
        assertSame(measurements, event.gnssMeasurementsEvent)
        assertSame(fix, event.androidLocation)
        assertEquals(GalvilorLocation(fix.latitude, fix.longitude, fix.altitude), event.location)
        assertEquals(4.0, event.uncertaintyMeters!!, 1e-9)
        // Status "FIX 2" and the log "2 of 2 measurements accepted" agree with the two satellites,
        // G07 and G11, that the next line finds with real elevations.
        assertEquals("FIX 2", event.status)
        assertTrue(event.stateLogs!!.any { it.startsWith("step 1: 2 of 2 measurements accepted") })
        assertEquals(setOf("G07", "G11"), event.satelliteElevations!!.filterValues { !it.isNaN() }.keys)
        // Both maps hold 1,368 cells, and the L1 cell values sum to 1.
        assertEquals(1368, event.sphL1Map!!.cells.size)
        assertEquals(1368, event.sphL5Map!!.cells.size)
        assertEquals(1.0, event.sphL1Map!!.cells.sumOf { it.value }, 1e-9)
    }

    @Test
    fun `nothing advances while one input waits for its pair, until the deadline passes`() {
        processor.bufferGnssMeasurements(AndroidHost.gnssEvent(AndroidHost.GPS_L1))
        // The deadline is 500 ms from now, expressed in nanoseconds like the step timestamps.
        val deadline = now() + Duration.ofMillis(500).toNanos()

        // Before the deadline, a lone batch is held while it waits for a fix: nothing advances and
        // no event is sent.
        assertTrue(!processor.step(now(), deadline).didAdvanceReceiverState)
        assertTrue(events.isEmpty())
        // After 600 ms, now is 100 ms past the deadline, so the batch is processed alone and its
        // event has no androidLocation.
        passes(600)
        val result = processor.step(now(), deadline)

        assertTrue(result.didAdvanceReceiverState)
        val event = single<GalvilorPrivateGnssEvent>()
        assertNull(event.androidLocation)
        assertTrue(event.stateLogs!!.any { it.contains("epoch without receiver position") })
    }

    @Test
    fun `before the first pair a fix older than 1,1 s goes out alone, and never after`() {
        processor.bufferReceiverPosition(fix(1.0, 2.0))
        // The fix is 0 ms old here, so it is held and nothing is sent.
        processor.step(now(), null)
        assertTrue(events.isEmpty())
        // 1,200 ms is past the 1.1 s limit, so the fix goes out as its own private event with
        // status NO_FIX.
        passes(1200)
        processor.step(now(), null)

        val alone = single<GalvilorPrivateGnssEvent>()
        assertEquals(GalvilorLocation(1.0, 2.0, 519.0), alone.location)
        assertEquals("NO_FIX", alone.status)

        processor.bufferReceiverPosition(fix())
        processor.bufferGnssMeasurements(AndroidHost.gnssEvent(AndroidHost.GPS_L1))
        processor.step(now(), null)
        processor.bufferReceiverPosition(fix(3.0, 4.0))
        passes(1200)
        // After the pair, a lone fix aged 1,200 ms is not sent, so events stays at 2: the lone
        // event and the one from the pair.
        processor.step(now(), null)
        assertEquals(2, events.size)
    }

    @Test
    fun `sensor readings give a pose with the raw and pseudo sensors, then a location event`() {
        processor.bufferReceiverPosition(fix())
        processor.bufferGnssMeasurements(AndroidHost.gnssEvent(AndroidHost.GPS_L1))
        // A first pair gives the processor a fix, which the pose status and the later location
        // event reflect, and clear() drops that pair's output.
        processor.step(now(), null)
        events.clear()
        val half = Math.toRadians(45.0) / 2
        // This is a quaternion (x, y, z, w) for a 45° turn about z: (0, 0, sin 22.5°, cos 22.5°).
        val rotation = floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())
        processor.bufferSensorEvent(GalvilorSensorEvent(GalvilorSensorType.RotationVector, now() + 1, rotation))
        // Gravity is buffered second but stamped earliest (now, against now+1 and now+2), and the
        // pose lists readings in timestamp order.
        processor.bufferSensorEvent(GalvilorSensorEvent(GalvilorSensorType.Gravity, now(), floatArrayOf(0f, 0f, 9.8f)))
        processor.bufferSensorEvent(GalvilorSensorEvent(GalvilorSensorType.GameRotationVector, now() + 2, rotation))

        processor.step(now(), null)

        val pose = events[0] as GalvilorPoseEvent
        assertEquals(listOf(GalvilorSensorType.Gravity, GalvilorSensorType.RotationVector, GalvilorSensorType.GameRotationVector), pose.sensorEvents.map { it.type })
        assertEquals(listOf(GalvilorPseudoSensorType.OrientationDeg, GalvilorPseudoSensorType.GameOrientationDeg), pose.pseudoSensorEvents.map { it.type })
        // The 45° turn about z reads as yaw −45, and the heading wraps this into 0..360 as 315.
        assertEquals(-45.0, pose.yprWithTimestamp!!.first[0], 1e-3)
        assertEquals(315f, pose.headingDegWithTimestamp!!.first, 1e-3f)
        assertEquals("FIX 2", pose.status)
        val location = events[1] as GalvilorLocationEvent
        assertEquals(GalvilorLocation(48.1351253, 11.5819806, 519.0), location.location)
        // Only these two events arrive: no GNSS batch was buffered after the clear, and no private
        // event follows.
        assertEquals(2, events.size)
    }

    @Test
    fun `the heading follows the back of the phone when gravity says it is upright`() {
        // Upright (rotated 90 degrees about x), then turned 30 degrees about the vertical.
        val c15 = cos(Math.toRadians(15.0)); val s15 = sin(Math.toRadians(15.0)); val c45 = cos(Math.toRadians(45.0))
        // The product q_z(30°)·q_x(90°) with s45 = c45 gives (x, y, z, w) = (c15·c45, s15·c45,
        // s15·c45, c15·c45).
        val rotation = floatArrayOf((c15 * c45).toFloat(), (s15 * c45).toFloat(), (s15 * c45).toFloat(), (c15 * c45).toFloat())

        // Gravity lies almost entirely along y, so the phone counts as upright, and the 30° turn
        // gives a heading of 360 − 30 = 330.
        assertEquals(330f, GnssEventProcessor.computeHeadingFromPosture(rotation, floatArrayOf(0f, 9.8f, 0.5f)), 1e-3f)
        // lying flat wins when both components pass the threshold: the top edge is used
        val half = Math.toRadians(30.0) / 2
        // A flat 30° turn about z; with y and z gravity both at 9.8, the flat rule wins and gives
        // the same 330.
        val flat = floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat())
        assertEquals(330f, GnssEventProcessor.computeHeadingFromPosture(flat, floatArrayOf(0f, 9.8f, 9.8f)), 1e-3f)
    }
}
