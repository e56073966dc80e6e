/*
 * Tests the foreground-service path of GalvilorLocationManager and GalvilorPrivateTypes under
 * Robolectric, with AndroidHost standing in for the system. AndroidHost creates the service on a
 * start, hands over its binder, delivers fixes and measurements, and advances time. Each test
 * starts the service and waits with runUntil until it runs and its sensor listeners are
 * registered. It then feeds device data and checks what EventRecorder listeners or the manager's
 * state show. setUp grants location, and tearDown stops the service and waits until the host
 * destroys it, so every test begins with no service.
 */
package xyz.galvilor.sdk.api

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorCallbackDispatchMode
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.SuplCorrectionModes
import xyz.galvilor.sdk.host.AndroidHost
import xyz.galvilor.sdk.host.EventRecorder
import xyz.galvilor.sdk.internal.service.GalvilorForegroundService
import xyz.galvilor.sdk.internal.service.GalvilorHeartbeat

@RunWith(RobolectricTestRunner::class)
class GalvilorLocationManagerTest {
    /**
     * A new host per test, because each one builds the service ahead of its start and keeps its
     * own record of running and stopped services.
     */
    private lateinit var host: AndroidHost

    @Before
    fun setUp() {
        host = AndroidHost(GalvilorForegroundService::class.java)
        // Granted by default; only the refusal test takes it back with denyLocation.
        host.grantLocation()
    }

    @After
    fun tearDown() {
        GalvilorLocationManager.stop(host.app)
        // The host destroys a service only once it is stopped and no SDK binding is left, so this
        // wait also shows that the manager unbound.
        assertTrue(host.runUntil { service() == null })
    }

    private fun service() = host.service(GalvilorForegroundService::class.java)

    /** Starts with 1 Hz positions and waits until the service runs and is bound. */
    private fun start() {
        GalvilorLocationManager.start(host.app, position10HzEnabled = false)
        assertTrue(host.runUntil { service() != null && host.listening() })
    }

    @Test
    fun `start without location permission is refused and stays stopped`() {
        host.denyLocation()
        GalvilorLocationManager.start(host.app)
        // Gives the manager time to send a start, so the null checks below show that no service
        // was created at all.
        host.advance(500)

        assertNull(service())
        assertNull(shadowOf(host.app).nextStartedService)
        assertFalse(GalvilorLocationManager.isServiceRunning().value)
    }

    @Test
    fun `start runs the service with its notification, and the heartbeat beats`() {
        // The heartbeat value is read before the start, so the last assertion needs at least one
        // beat after it.
        val before = GalvilorHeartbeat.aliveFlow.value
        start()

        val service = service()!!
        assertEquals(GalvilorForegroundService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(GalvilorLocationManager.isServiceRunning().value)
        assertTrue(host.runUntil { GalvilorHeartbeat.aliveFlow.value > before })
    }

    @Test
    fun `each private start option reaches the solver under its own name`() {
        val listener = EventRecorder()
        GalvilorPrivateTypes.requestLocationUpdates(listener)
        // Every option gets a value that differs from the defaults the example uses, so the
        // solver's creation log shows whether each one reached it under its own name.
        @Suppress("DEPRECATION")
        GalvilorPrivateTypes.startPrivate(
            host.app, sensorSamplePeriodOverride = 20_000, suplServerName = "pr-test",
            suplCorrectionMode = SuplCorrectionModes.RXN, ensembleMode = true, traceId = "trace-1",
            enableSphMaps = true, useFusedOrientation = true, position10HzEnabled = false,
            networkLocationFallbackEnabled = false, antiSpoofEnabled = true,
        )
        assertTrue(host.runUntil { service() != null && host.listening() })
        // Gravity and rotation readings make the solver emit a pose event; the rotation vector is
        // also what the later heading check looks at.
        host.sensor("gravity", floatArrayOf(0f, 0f, 9.8f))
        host.sensor("rotation", floatArrayOf(0f, 0f, 0f, 1f))
        host.fixThenGnss(1.0, 2.0)
        assertTrue(host.runUntil { listener.gnss.isNotEmpty() && listener.poses.isNotEmpty() })

        val created = listener.gnss.first().stateLogs!!.first()
        // The first state log of the first GNSS event is the solver's creation line, with the
        // booleans written as 1 and 0.
        assertEquals("solver created: supl=pr-test mode=rxn ensemble=1 10hz=0 antispoof=1 trace=trace-1", created)
        assertNotNull(listener.gnss.first().sphL1Map)
        // with fused orientation, the rotation vector gives no heading
        assertNull(listener.poses.first().headingDegWithTimestamp)
    }

    @Test
    fun `a listener requested before the bind is queued and handed over`() {
        val listener = EventRecorder()
        // Requested while no service is bound, so the manager must keep the listener and pass it
        // to the service after the bind.
        GalvilorLocationManager.requestLocationUpdates(listener)
        start()

        host.fixThenGnss(48.1, 11.5)

        assertTrue(host.runUntil { listener.hasLocation(48.1, 11.5) })
        // fixThenGnss always sends altitude 500.0, hence the third value.
        assertEquals(GalvilorTypes.GalvilorLocation(48.1, 11.5, 500.0), GalvilorLocationManager.mostRecentLocation)
    }

    @Test
    fun `listeners requested after the bind get location, pose and private events in their mode`() {
        start()
        val normal = EventRecorder()
        val realtime = EventRecorder()
        GalvilorPrivateTypes.requestLocationUpdates(normal, GalvilorCallbackDispatchMode.NORMAL)
        GalvilorPrivateTypes.requestLocationUpdates(realtime, GalvilorCallbackDispatchMode.REALTIME)
        // Lets the listener registration reach the service before any data arrives.
        host.advance(100)

        host.sensor("rotation", floatArrayOf(0f, 0f, 0f, 1f))
        host.fixThenGnss(1.0, 2.0)

        assertTrue(host.runUntil { listOf(normal, realtime).all { it.gnss.isNotEmpty() && it.poses.isNotEmpty() && it.hasLocation(1.0, 2.0) } })
        // REALTIME listeners are called on the solver's own thread, and NORMAL listeners on a
        // separate dispatcher thread.
        assertEquals(setOf("Galvilor_Solver_Thread"), realtime.threads)
        assertEquals(setOf("Galvilor_Dispatcher_Thread"), normal.threads)
    }

    @Test
    fun `a removed listener gets no more events`() {
        val listener = EventRecorder()
        GalvilorLocationManager.requestLocationUpdates(listener)
        start()
        host.fixThenGnss(1.0, 2.0)
        assertTrue(host.runUntil { listener.locations.isNotEmpty() })

        GalvilorLocationManager.removeLocationUpdates(listener)
        // Gives the removal time to reach the service before the next fix is sent.
        host.advance(100)
        val before = listener.locations.size
        host.fixThenGnss(3.0, 4.0)
        host.advance(300)

        assertEquals(before, listener.locations.size)
        // The location count stayed the same, yet mostRecentLocation still follows the new fix, so
        // the service keeps solving without listeners.
        assertEquals(GalvilorTypes.GalvilorLocation(3.0, 4.0, 500.0), GalvilorLocationManager.mostRecentLocation)
    }

    @Test
    fun `stop destroys the service and a second start runs again`() {
        start()

        GalvilorLocationManager.stop(host.app)
        assertTrue(host.runUntil { service() == null })
        assertFalse(GalvilorLocationManager.isServiceRunning().value)

        val listener = EventRecorder()
        GalvilorLocationManager.requestLocationUpdates(listener)
        start()
        host.fixThenGnss(5.0, 6.0)
        assertTrue(host.runUntil { listener.hasLocation(5.0, 6.0) })
        assertTrue(GalvilorLocationManager.isServiceRunning().value)
    }

    @Test
    fun `reset and shielding reach the solver`() {
        val listener = EventRecorder()
        // REALTIME, so the event count can be waited on exactly, one event per fixThenGnss.
        GalvilorPrivateTypes.requestLocationUpdates(listener, GalvilorCallbackDispatchMode.REALTIME)
        GalvilorPrivateTypes.startPrivate(host.app, enableSphMaps = true, position10HzEnabled = false)
        assertTrue(host.runUntil { service() != null && host.listening() })
        host.fixThenGnss(1.0, 2.0)
        assertTrue(host.runUntil { listener.gnss.size == 1 })

        // Sent after the first GNSS event and before the second, so the two events differ only by
        // the reset and the shielding.
        GalvilorLocationManager.resetSightingBuffer()
        GalvilorLocationManager.setShieldingDirection(90.0)
        // A single measurement instead of the default two in GPS_L1, so the occupancy after the
        // reset counts only this one.
        host.fixThenGnss(1.0, 2.0, listOf(AndroidHost.Measurement(7, 1, 42.0, 1575.42)))
        assertTrue(host.runUntil { listener.gnss.size == 2 })

        val (before, after) = listener.gnss
        // Before the reset both GPS_L1 satellites count, giving 2/68; after it only satellite 7
        // remains, giving 1/68.
        assertEquals(2 / 68.0, before.svOccupancyL1!!, 1e-9)
        assertEquals(1 / 68.0, after.svOccupancyL1!!, 1e-9)
        assertTrue(before.sphL1Map!!.cells.all { it.value > 0 })
        // Cells at the shielded azimuth of 90 are zero, while the opposite azimuth of 270 keeps
        // its values.
        assertTrue(after.sphL1Map!!.cells.filter { it.azimuth == 90.0 }.all { it.value == 0.0 })
        assertTrue(after.sphL1Map!!.cells.filter { it.azimuth == 270.0 }.all { it.value > 0 })
    }

    @Test
    fun `the watchdog stops the service after 15 s without a heartbeat`() {
        // Started directly with the host, not through the manager, so nothing binds and nothing
        // beats the heartbeat.
        host.startService(Intent(host.app, GalvilorForegroundService::class.java).putExtra("position10HzEnabled", false))
        assertNotNull(service())

        // The timeout is set well above 15 s so that the watchdog has room to act.
        assertTrue(host.runUntil(35_000) { service() == null })
    }

    @Test
    fun `a service the watchdog stopped while still bound takes listener calls and a new start`() {
        val intent = Intent(host.app, GalvilorForegroundService::class.java).putExtra("position10HzEnabled", false)
        host.startService(intent)
        // This object's class is in an xyz.galvilor package, so the host counts it as an SDK
        // binding and keeps the self-stopped service alive.
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {}
            override fun onServiceDisconnected(name: ComponentName) {}
        }
        host.app.bindService(Intent(host.app, GalvilorForegroundService::class.java), connection, 0)
        val service = service()!!
        assertTrue(host.runUntil(35_000) { shadowOf(service).isStoppedBySelf })
        val listener = EventRecorder()

        // Listener calls go to the stopped but still bound instance.
        service.removeListener(listener)
        // The host finds the component still running, so this start reaches the same service
        // instance instead of creating a new one.
        host.startService(intent)
        service.setListener(listener, GalvilorCallbackDispatchMode.REALTIME)
        assertTrue(host.runUntil { host.listening() })
        host.fixThenGnss(1.0, 2.0)

        assertTrue(host.runUntil { listener.hasLocation(1.0, 2.0) })
        // Unbinding lets the host destroy the service during tearDown.
        host.app.unbindService(connection)
    }
}
