/*
 * Tests GalvilorRealtimeSDK on an AndroidHost under Robolectric. Each test registers EventRecorder
 * listeners, starts the SDK, feeds a GPS fix followed by GNSS measurements through the host, and
 * polls with runUntil until the recorders show the expected events. Location is granted before
 * each SDK is built, and the SDK is shut down after every test. The tests cover the fix coming
 * back, the thread used by each dispatch mode, and removing listeners before start, after events
 * and from inside a callback.
 */
package xyz.galvilor.sdk.internal

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorEventListener
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocationEvent
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorCallbackDispatchMode
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.SuplCorrectionModes
import xyz.galvilor.sdk.host.AndroidHost
import xyz.galvilor.sdk.host.EventRecorder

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
    fun tearDown() = sdk.shutDown()

    private fun start() {
        // All trailing flags are false. The wait fails the test if isRunning never turns true
        // within runUntil's limit.
        sdk.start(null, "pr-test", SuplCorrectionModes.AUTO, false, "trace", false, false, false, false, false)
        assertTrue(host.runUntil { sdk.isRunning.value })
    }

    @Test
    fun `a started SDK gives the GPS fix back with the GNSS measurements`() {
        val listener = EventRecorder()
        // The listener is registered before start, so it is in place for the first event.
        sdk.requestLocationUpdates(listener, GalvilorCallbackDispatchMode.REALTIME)
        start()

        host.fixThenGnss(48.1351253, 11.5819806)

        assertTrue(host.runUntil { listener.hasLocation(48.1351253, 11.5819806) })
    }

    @Test
    fun `realtime listeners run on the solver thread and normal ones on the dispatcher thread`() {
        val realtime = EventRecorder()
        val normal = EventRecorder()
        sdk.requestLocationUpdates(realtime, GalvilorCallbackDispatchMode.REALTIME)
        sdk.requestLocationUpdates(normal, GalvilorCallbackDispatchMode.NORMAL)
        start()

        host.fixThenGnss(1.0, 2.0)

        assertTrue(host.runUntil { realtime.gnss.isNotEmpty() && normal.gnss.isNotEmpty() })
        // These names come from the SDK's own threads and use underscores, unlike the hyphenated
        // names of the v2 SDK.
        assertEquals(setOf("Galvilor_Solver_Thread"), realtime.threads)
        assertEquals(setOf("Galvilor_Dispatcher_Thread"), normal.threads)
    }

    @Test
    fun `a removed listener gets no more events, and removeAll leaves none`() {
        val kept = EventRecorder()
        val removed = EventRecorder()
        sdk.requestLocationUpdates(kept, GalvilorCallbackDispatchMode.REALTIME)
        sdk.requestLocationUpdates(removed, GalvilorCallbackDispatchMode.REALTIME)
        // Removed before start, so this listener must never see an event.
        sdk.removeLocationUpdates(removed)
        start()

        host.fixThenGnss(1.0, 2.0)
        assertTrue(host.runUntil { kept.locations.isNotEmpty() })
        sdk.removeAllLocationUpdates()
        val before = kept.locations.size
        host.fixThenGnss(3.0, 4.0)
        // Host time moves on 300 ms so that any event from the second fix would have arrived
        // before the counts are compared.
        host.advance(300)

        assertTrue(removed.locations.isEmpty())
        assertEquals(before, kept.locations.size)
    }

    @Test
    fun `a listener that removes itself while events are handed out leaves the others their events`() {
        val kept = EventRecorder()
        sdk.requestLocationUpdates(kept, GalvilorCallbackDispatchMode.REALTIME)
        // This listener removes itself from inside its own location callback while the SDK is
        // still handing that event out. The kept listener must still receive the later fix at 3.0,
        // 4.0.
        sdk.requestLocationUpdates(object : GalvilorEventListener {
            override fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorLocationEvent) =
                sdk.removeLocationUpdates(this)
        }, GalvilorCallbackDispatchMode.REALTIME)
        start()

        host.fixThenGnss(1.0, 2.0)
        assertTrue(host.runUntil { kept.locations.isNotEmpty() })
        host.fixThenGnss(3.0, 4.0)

        assertTrue(host.runUntil { kept.hasLocation(3.0, 4.0) })
    }
}
