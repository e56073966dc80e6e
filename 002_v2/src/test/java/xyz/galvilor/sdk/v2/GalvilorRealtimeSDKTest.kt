/*
 * Tests the v2 GalvilorRealtimeSDK directly on an AndroidHost, without the foreground service,
 * using V2Recorder listeners. The tests cover the fix coming back in a private GNSS event, the
 * thread each dispatch mode calls on, removal before start and removeAll, stop followed by a new
 * start, and a listener removing itself mid-dispatch. Each teardown shuts the SDK down and waits
 * for isRunning to go false.
 */
package xyz.galvilor.sdk.v2

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.galvilor.sdk.host.AndroidHost
import xyz.galvilor.sdk.v2.model.GalvilorLocationEvent
import xyz.galvilor.sdk.v2.model.GalvilorPrivateGnssEvent

@RunWith(RobolectricTestRunner::class)
class GalvilorRealtimeSDKTest {
    private lateinit var host: AndroidHost
    private lateinit var sdk: GalvilorRealtimeSDK

    @Before
    fun setUp() {
        host = AndroidHost()
        host.grantLocation()
        sdk = GalvilorRealtimeSDK(host.app)
    }

    @After
    fun tearDown() {
        sdk.shutDown()
        // A shutdown that never clears isRunning fails the test.
        assertTrue(host.runUntil { !sdk.isRunning.value })
    }

    private fun start() {
        // Unlike 001's ten-argument start, this takes six, here with correction mode GALVILOR.
        sdk.start(null, "pr-test", SuplCorrectionModes.GALVILOR, false, "trace", false)
        assertTrue(host.runUntil { sdk.isRunning.value })
    }

    @Test
    fun `a started SDK gives the GPS fix back in a private GNSS event`() {
        val listener = V2Recorder()
        sdk.requestLocationUpdates(listener)
        start()

        host.fixThenGnss(48.1351253, 11.5819806)

        assertTrue(host.runUntil { listener.gnssAt(48.1351253, 11.5819806) })
    }

    @Test
    fun `realtime listeners run on the solver thread, normal ones on the dispatcher, until removed`() {
        val realtime = V2Recorder()
        val normal = V2Recorder()
        val removed = V2Recorder()
        sdk.requestLocationUpdates(realtime, GalvilorCallbackDispatchMode.REALTIME)
        sdk.requestLocationUpdates(normal, GalvilorCallbackDispatchMode.NORMAL)
        // Registered without a mode, then removed before start, so it must receive nothing.
        sdk.requestLocationUpdates(removed)
        sdk.removeLocationUpdates(removed)
        start()

        host.fixThenGnss(1.0, 2.0)
        assertTrue(host.runUntil { realtime.gnss.isNotEmpty() && normal.gnss.isNotEmpty() })
        sdk.removeAllLocationUpdates()
        val before = realtime.gnss.size
        host.fixThenGnss(3.0, 4.0)
        // Host time moves on 300 ms so any late events would have landed before the counts are
        // compared.
        host.advance(300)

        // v2's thread names use hyphens, where 001's use underscores.
        assertEquals(setOf("Galvilor-Solver-Thread"), realtime.threads)
        assertEquals(setOf("Galvilor-Dispatcher-Thread"), normal.threads)
        assertTrue(removed.gnss.isEmpty())
        assertEquals(before, realtime.gnss.size)
    }

    @Test
    fun `stop ends the session and start runs it again`() {
        start()
        // Unlike shutDown in teardown, stop leaves the SDK usable: a listener added afterwards
        // gets events from the next start.
        sdk.stop()
        assertTrue(host.runUntil { !sdk.isRunning.value })
        assertFalse(sdk.isRunning.value)

        val listener = V2Recorder()
        sdk.requestLocationUpdates(listener)
        start()
        host.fixThenGnss(5.0, 6.0)
        assertTrue(host.runUntil { listener.gnssAt(5.0, 6.0) })
    }

    @Test
    fun `a listener that removes itself while events are handed out leaves the others their events`() {
        val kept = V2Recorder()
        sdk.requestLocationUpdates(kept, GalvilorCallbackDispatchMode.REALTIME)
        sdk.requestLocationUpdates(object : GalvilorPrivateEventListener {
            // Only the GNSS callback removes the listener, since the kept recorder is checked
            // through its private GNSS events.
            override fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorLocationEvent) {}
            override fun onGalvilorPrivateGnssReceived(galvilorPrivateGnssEvent: GalvilorPrivateGnssEvent) =
                sdk.removeLocationUpdates(this)
        }, GalvilorCallbackDispatchMode.REALTIME)
        start()

        host.fixThenGnss(1.0, 2.0)
        assertTrue(host.runUntil { kept.gnss.isNotEmpty() })
        host.fixThenGnss(3.0, 4.0)

        // The kept listener must still receive the second fix after the other listener has removed
        // itself.
        assertTrue(host.runUntil { kept.gnssAt(3.0, 4.0) })
    }
}
