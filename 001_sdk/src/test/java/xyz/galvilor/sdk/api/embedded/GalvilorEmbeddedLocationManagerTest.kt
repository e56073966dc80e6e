/*
 * Tests GalvilorEmbeddedLocationManager, which runs the solver inside the app's own process with
 * no foreground service. Tests wait on isRunning and on listener events. Listeners can be
 * requested before a start, which queues them, and the start attaches them. A stop clears the
 * running state, the most recent location, and any queued listeners. tearDown stops the manager
 * after each test so that its state does not carry over.
 */
package xyz.galvilor.sdk.api.embedded

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocation
import xyz.galvilor.sdk.host.AndroidHost
import xyz.galvilor.sdk.host.EventRecorder
import xyz.galvilor.sdk.internal.GalvilorRealtimeSDK

@RunWith(RobolectricTestRunner::class)
class GalvilorEmbeddedLocationManagerTest {
    private lateinit var host: AndroidHost

    @Before
    fun setUp() {
        // No services are passed, because the embedded manager starts none.
        host = AndroidHost()
    }

    @After
    fun tearDown() = GalvilorEmbeddedLocationManager.stop()

    @Test
    fun `start without location permission is refused`() {
        host.denyLocation()
        GalvilorEmbeddedLocationManager.start(host.app)
        // Permission is denied, so after this wait the manager must still report that it is not
        // running.
        host.advance(300)

        assertFalse(GalvilorEmbeddedLocationManager.isRunning)
    }

    @Test
    fun `a started manager copies the plugin assets, attaches queued listeners and stops clean`() {
        host.grantLocation()
        // This file already exists before the start, so the asset copy must leave an existing file
        // as it is.
        val kept = File(host.app.filesDir, "proj.ini").apply { writeText("mine") }
        val queued = EventRecorder()
        val unsubscribed = EventRecorder()
        GalvilorEmbeddedLocationManager.requestLocationUpdates(queued)
        GalvilorEmbeddedLocationManager.requestLocationUpdates(unsubscribed)
        // Removed before the start, so it must leave the queue and never receive a location.
        GalvilorEmbeddedLocationManager.removeLocationUpdates(unsubscribed)

        GalvilorEmbeddedLocationManager.start(host.app, pluginContext = host.app, position10HzEnabled = false)
        assertTrue(host.runUntil { GalvilorEmbeddedLocationManager.isRunning })
        assertEquals("mine", kept.readText())
        host.fixThenGnss(48.1, 11.5)

        assertTrue(host.runUntil { queued.hasLocation(48.1, 11.5) })
        assertTrue(unsubscribed.locations.isEmpty())
        // Polled, because the most recent location can be updated after the listener has already
        // received the fix.
        assertTrue(host.runUntil { GalvilorEmbeddedLocationManager.getMostRecentLocation() == GalvilorLocation(48.1, 11.5, 500.0) })

        GalvilorEmbeddedLocationManager.removeLocationUpdates(queued)
        val before = queued.locations.size
        host.fixThenGnss(3.0, 4.0)
        // The manager still tracks fixes with no listener attached, so the wait is on the location
        // while the count must stay the same.
        assertTrue(host.runUntil { GalvilorEmbeddedLocationManager.getMostRecentLocation()?.latitude == 3.0 })
        assertEquals(before, queued.locations.size)

        GalvilorEmbeddedLocationManager.stop()
        val dropped = EventRecorder()
        // Requested while stopped, so it is queued, and the second stop must drop it along with
        // the rest of the state.
        GalvilorEmbeddedLocationManager.requestLocationUpdates(dropped)
        GalvilorEmbeddedLocationManager.stop()
        assertFalse(GalvilorEmbeddedLocationManager.isRunning)
        assertNull(GalvilorEmbeddedLocationManager.getMostRecentLocation())

        GalvilorEmbeddedLocationManager.start(host.app)
        assertTrue(host.runUntil { GalvilorEmbeddedLocationManager.isRunning })
        // A fresh start with no fixes; the wait shows that the dropped listener was never attached
        // again.
        host.advance(300)
        assertTrue(dropped.locations.isEmpty())
    }

    @Test
    fun `plugin assets missing from the files folder are copied there`() {
        host.grantLocation()
        // The SDK's own first start copies the same folder; this test looks at the manager's copy.
        System.loadLibrary("galvilorLib")
        GalvilorRealtimeSDK.hasInitialized = true
        // Deleted first, so only the manager's copy can make it exist again.
        val copied = File(host.app.filesDir, "proj.ini").apply { delete() }

        GalvilorEmbeddedLocationManager.start(host.app, pluginContext = host.app)
        assertTrue(host.runUntil { GalvilorEmbeddedLocationManager.isRunning })

        // Checks the content of the copied file, not only that it exists.
        assertTrue(copied.readText().contains("network = off"))
    }

    @Test
    fun `reset and shielding reach the solver`() {
        host.grantLocation()
        val listener = EventRecorder()
        GalvilorEmbeddedLocationManager.requestLocationUpdates(listener)
        GalvilorEmbeddedLocationManager.startPrivate(host.app, enableSphMaps = true, position10HzEnabled = false)
        assertTrue(host.runUntil { GalvilorEmbeddedLocationManager.isRunning })
        host.fixThenGnss(1.0, 2.0)
        assertTrue(host.runUntil { listener.gnss.size == 1 })

        GalvilorEmbeddedLocationManager.resetSightingBuffer()
        // Shields azimuth 0 this time; after the reset the single measurement gives 1/68, as in
        // the service test.
        GalvilorEmbeddedLocationManager.setShieldingDirection(0.0)
        host.fixThenGnss(1.0, 2.0, listOf(AndroidHost.Measurement(7, 1, 42.0, 1575.42)))
        assertTrue(host.runUntil { listener.gnss.size == 2 })

        val event = listener.gnss[1]
        assertEquals(1 / 68.0, event.svOccupancyL1!!, 1e-9)
        assertTrue(event.sphL1Map!!.cells.filter { it.azimuth == 0.0 }.all { it.value == 0.0 })
    }
}
