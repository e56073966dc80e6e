/*
 * The example of 001_sdk: an app that starts the SDK with the options of its input's start line
 * (GalvilorPrivateTypes.startPrivate, or with `start embedded` GalvilorEmbeddedLocationManager),
 * listens with a GalvilorPrivateEventListener and prints every event. Run by the README's command.
 */
package xyz.galvilor.sdk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.galvilor.sdk.api.GalvilorLocationManager
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.SuplCorrectionModes
import xyz.galvilor.sdk.api.embedded.GalvilorEmbeddedLocationManager
import xyz.galvilor.sdk.host.AndroidHost
import xyz.galvilor.sdk.host.EventPrinter
import xyz.galvilor.sdk.host.ExampleManager
import xyz.galvilor.sdk.host.ExampleScript
import xyz.galvilor.sdk.host.ExampleScript.Companion.bool
import xyz.galvilor.sdk.host.ExampleScript.Companion.int
import xyz.galvilor.sdk.host.ExampleScript.Companion.string
import xyz.galvilor.sdk.internal.service.GalvilorForegroundService

@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * The same EventPrinter object is passed to requestLocationUpdates and to
     * removeLocationUpdates, so the removal names the listener that was registered, whichever
     * manager the start picked.
     */
    private val listener = EventPrinter

    @Test
    fun run() {
        // Building the host with GalvilorForegroundService prepares that service before any start.
        // started, stopped and the other non-embedded checks below then find it through
        // host.service.
        val host = AndroidHost(GalvilorForegroundService::class.java)
        ExampleScript(host, object : ExampleManager {
            // start sets this flag and every other override reads it, so each later call goes to
            // the manager that the start used. Before any start it is false, and calls go to the
            // non-embedded managers.
            var embedded = false

            override fun start(options: Map<String, String>, embedded: Boolean) {
                this.embedded = embedded
                // A start line without suplCorrectionMode gives AUTO. A value that is present goes
                // through SuplCorrectionModes.fromString.
                val mode = options["suplCorrectionMode"]?.let { SuplCorrectionModes.fromString(it) } ?: SuplCorrectionModes.AUTO
                if (embedded) {
                    GalvilorEmbeddedLocationManager.requestLocationUpdates(listener)
                    // options.int gives null when sensorSamplePeriodOverride is absent, and
                    // suplServerName falls back to "pr-prod". In this branch
                    // networkLocationFallbackEnabled defaults to false.
                    GalvilorEmbeddedLocationManager.startPrivate(
                        host.app, host.app,
                        sensorSamplePeriodOverride = options.int("sensorSamplePeriodOverride"),
                        suplServerName = options.string("suplServerName", "pr-prod"),
                        suplCorrectionMode = mode,
                        ensembleMode = options.bool("ensembleMode", false),
                        traceId = options["traceId"],
                        enableSphMaps = options.bool("enableSphMaps", false),
                        useFusedOrientation = options.bool("useFusedOrientation", false),
                        position10HzEnabled = options.bool("position10HzEnabled", true),
                        networkLocationFallbackEnabled = options.bool("networkLocationFallbackEnabled", false),
                        antiSpoofEnabled = options.bool("antiSpoofEnabled", false),
                    )
                } else {
                    GalvilorPrivateTypes.requestLocationUpdates(listener)
                    // The options match the embedded branch, except that
                    // networkLocationFallbackEnabled defaults to true. A start line without that
                    // key therefore runs the two managers differently.
                    GalvilorPrivateTypes.startPrivate(
                        host.app,
                        sensorSamplePeriodOverride = options.int("sensorSamplePeriodOverride"),
                        suplServerName = options.string("suplServerName", "pr-prod"),
                        suplCorrectionMode = mode,
                        ensembleMode = options.bool("ensembleMode", false),
                        traceId = options["traceId"],
                        enableSphMaps = options.bool("enableSphMaps", false),
                        useFusedOrientation = options.bool("useFusedOrientation", false),
                        position10HzEnabled = options.bool("position10HzEnabled", true),
                        networkLocationFallbackEnabled = options.bool("networkLocationFallbackEnabled", true),
                        antiSpoofEnabled = options.bool("antiSpoofEnabled", false),
                    )
                }
            }

            // A non-embedded start counts as started once the host has created the service.
            // ExampleScript also waits for host.listening before it reads the next line.
            override fun started() = if (embedded) GalvilorEmbeddedLocationManager.isRunning
                else host.service(GalvilorForegroundService::class.java) != null

            // The service is started through GalvilorPrivateTypes, but resetting, shielding,
            // removing and stopping go through GalvilorLocationManager.
            override fun resetSightingBuffer() = if (embedded) GalvilorEmbeddedLocationManager.resetSightingBuffer()
                else GalvilorLocationManager.resetSightingBuffer()

            override fun setShieldingDirection(azimuth: Double?) = if (embedded) GalvilorEmbeddedLocationManager.setShieldingDirection(azimuth)
                else GalvilorLocationManager.setShieldingDirection(azimuth)

            override fun removeLocationUpdates() = if (embedded) GalvilorEmbeddedLocationManager.removeLocationUpdates(listener)
                else GalvilorLocationManager.removeLocationUpdates(listener)

            // After a non-embedded stop, stopped below holds only once the host has destroyed the
            // service. The host does that when a stop was requested and no SDK binding is left.
            override fun stop() = if (embedded) GalvilorEmbeddedLocationManager.stop() else GalvilorLocationManager.stop(host.app)

            override fun stopped() = if (embedded) !GalvilorEmbeddedLocationManager.isRunning
                else host.service(GalvilorForegroundService::class.java) == null

            // ExampleScript prints this value last. The non-embedded branch reads the manager's
            // isServiceRunning rather than the host's record of created services.
            override fun running() = if (embedded) GalvilorEmbeddedLocationManager.isRunning
                else GalvilorLocationManager.isServiceRunning().value
        }).run(ExampleScript.inputFile())
    }
}
