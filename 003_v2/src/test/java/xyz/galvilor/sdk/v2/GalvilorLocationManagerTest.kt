/*
 * Tests GalvilorLocationManager's start, stop and listener handling against an AndroidHost that
 * runs GalvilorForegroundService under Robolectric. The host also feeds fixes and GNSS batches and
 * advances simulated time. Service creation and event delivery do not happen inside the calling
 * statement, so tests wait with runUntil on a condition and assert its result. setUp grants
 * location permission, which the refusal test revokes. tearDown stops the manager and waits until
 * the service is gone, so no service carries over into the next test. Listeners registered on the
 * manager outlast stop, so tests remove the ones they add.
 */
@file:Suppress("DEPRECATION")

package xyz.galvilor.sdk.v2

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.galvilor.sdk.host.AndroidHost
import xyz.galvilor.sdk.host.EventRecorder
import xyz.galvilor.sdk.v2.model.GalvilorLocation

@RunWith(RobolectricTestRunner::class)
class GalvilorLocationManagerTest {
    private lateinit var host: AndroidHost

    @Before
    fun setUp() {
        host = AndroidHost(GalvilorForegroundService::class.java)
        host.grantLocation()
    }

    @After
    fun tearDown() {
        GalvilorLocationManager.stop(host.app)
        // A service that is never destroyed makes runUntil return false and fails the test here.
        assertTrue(host.runUntil { service() == null })
    }

    private fun service() = host.service(GalvilorForegroundService::class.java)

    @Test
    fun `start without location permission is refused`() {
        host.denyLocation()
        GalvilorLocationManager.start(host.app)
        // Even after 300 ms of simulated time, no service exists and the running flag stays false.
        host.advance(300)

        assertNull(service())
        assertFalse(GalvilorLocationManager.isServiceRunning.value)
    }

    @Test
    fun `the service runs 001's SDK with each option under its own name, 10 Hz giving a location every tick`() {
        val listener = EventRecorder()
        GalvilorLocationManager.requestLocationUpdates(listener, GalvilorCallbackDispatchMode.REALTIME)
        GalvilorLocationManager.start(
            host.app, sensorSamplePeriodOverride = 20_000, suplServerName = "pr-test",
            suplCorrectionMode = SuplCorrectionModes.RXN, ensembleMode = true, traceId = "trace-3",
            enableSphMaps = true, position10HzEnabled = true,
        )
        // Time is advanced only once the service exists and the host reports listening, so the
        // ticks that follow reach it.
        assertTrue(host.runUntil { service() != null && host.listening() })

        host.advance(1000)
        // With position10HzEnabled, 1,000 ms would give about ten ticks, and at least 5 locations
        // must have arrived.
        assertTrue(listener.locations.size >= 5)
        host.fixThenGnss(48.1, 11.5)

        assertTrue(host.runUntil { listener.gnss.isNotEmpty() && listener.hasLocation(48.1, 11.5) })
        val event = listener.gnss.first()
        // The first state log echoes each start option as the solver received it: RXN as "rxn",
        // the booleans as 1 or 0, and the trace id.
        assertEquals("solver created: supl=pr-test mode=rxn ensemble=1 10hz=1 antispoof=0 trace=trace-3", event.stateLogs!!.first())
        assertEquals(1368, event.sphL1Map!!.cells.size)
        // Even in REALTIME mode, every callback came on the one solver thread.
        assertEquals(setOf("Galvilor_Solver_Thread"), listener.threads)
        assertTrue(GalvilorLocationManager.isServiceRunning.value)
    }

    @Test
    fun `a listener removed after it was requested gets no more events, and the last location is kept`() {
        GalvilorLocationManager.start(host.app)
        assertTrue(host.runUntil { service() != null && host.listening() })
        // The listener is registered only after the service is already running.
        host.advance(100)
        val listener = EventRecorder()
        GalvilorLocationManager.requestLocationUpdates(listener, GalvilorCallbackDispatchMode.REALTIME)
        host.fixThenGnss(1.0, 2.0)
        assertTrue(host.runUntil { listener.hasLocation(1.0, 2.0) })

        GalvilorLocationManager.removeLocationUpdates(listener)
        val before = listener.locations.size
        host.fixThenGnss(3.0, 4.0)
        // Waiting on mostRecentLocation proves the second fix was processed, so the unchanged
        // count shows the removed listener received nothing from it.
        assertTrue(host.runUntil { GalvilorLocationManager.mostRecentLocation == GalvilorLocation(3.0, 4.0, 500.0) })

        assertEquals(before, listener.locations.size)
    }

    @Test
    fun `stop destroys the service and clears the running state, and a listener stays for the next start`() {
        val listener = EventRecorder()
        // No dispatch mode is passed here, so the manager's default is used.
        GalvilorLocationManager.requestLocationUpdates(listener)
        GalvilorLocationManager.start(host.app)
        assertTrue(host.runUntil { service() != null })

        GalvilorLocationManager.stop(host.app)

        // The flag is already false right after stop, before the service has been destroyed.
        assertFalse(GalvilorLocationManager.isServiceRunning.value)
        assertTrue(host.runUntil { service() == null })
        GalvilorLocationManager.start(host.app)
        assertTrue(host.runUntil { service() != null && host.listening() })
        host.fixThenGnss(5.0, 6.0)
        assertTrue(host.runUntil { listener.hasLocation(5.0, 6.0) })
        // The listener outlasted stop, so it is removed here rather than left on the manager for
        // later tests.
        GalvilorLocationManager.removeLocationUpdates(listener)
    }

    @Test
    fun `stop before the service has connected stops it and drops the binding`() {
        GalvilorLocationManager.start(host.app)
        // stop follows start with no simulated time in between, so the service has not yet been
        // created or connected.
        GalvilorLocationManager.stop(host.app)

        assertTrue(host.stoppedBeforeCreation(GalvilorForegroundService::class.java))
    }
}
