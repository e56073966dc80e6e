/*
 * The example of 003_v2: an app that starts the later v2 GalvilorLocationManager with the options of
 * its input's start line, listens with a GalvilorPrivateEventListener and prints every event. Run by
 * the README's command.
 */
@file:Suppress("DEPRECATION")

package xyz.galvilor.sdk.v2

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.galvilor.sdk.host.AndroidHost
import xyz.galvilor.sdk.host.EventPrinter
import xyz.galvilor.sdk.host.ExampleManager
import xyz.galvilor.sdk.host.ExampleScript
import xyz.galvilor.sdk.host.ExampleScript.Companion.bool
import xyz.galvilor.sdk.host.ExampleScript.Companion.int
import xyz.galvilor.sdk.host.ExampleScript.Companion.string

@RunWith(RobolectricTestRunner::class)
class ExampleLaterV2 {

    /**
     * EventPrinter is a single shared instance, so the listener removed in removeLocationUpdates
     * is the same one registered in start.
     */
    private val listener = EventPrinter

    @Test
    fun run() {
        val host = AndroidHost(GalvilorForegroundService::class.java)
        ExampleScript(host, object : ExampleManager {
            override fun start(options: Map<String, String>, embedded: Boolean) {
                // Registering before start puts the listener in place by the time the service
                // begins sending.
                GalvilorLocationManager.requestLocationUpdates(listener)
                // Options missing from the start line take the defaults given here. For example,
                // "suplCorrectionMode=auto" makes fromString return null, so it falls back to
                // GALVILOR just as an absent option does.
                GalvilorLocationManager.start(
                    host.app,
                    sensorSamplePeriodOverride = options.int("sensorSamplePeriodOverride"),
                    suplServerName = options.string("suplServerName", "pr-prod"),
                    suplCorrectionMode = options["suplCorrectionMode"]?.let { SuplCorrectionModes.fromString(it) } ?: SuplCorrectionModes.GALVILOR,
                    ensembleMode = options.bool("ensembleMode", false),
                    traceId = options["traceId"],
                    enableSphMaps = options.bool("enableSphMaps", false),
                    position10HzEnabled = options.bool("position10HzEnabled", false),
                )
            }

            // started and stopped look at whether the host holds a live service instance, while
            // running reports the manager's isServiceRunning flag.
            override fun started() = host.service(GalvilorForegroundService::class.java) != null
            // This manager has neither call, so error throws IllegalStateException and any input
            // line that uses one ends the run.
            override fun resetSightingBuffer() = error("003's manager has no resetSightingBuffer")
            override fun setShieldingDirection(azimuth: Double?) = error("003's manager has no setShieldingDirection")
            override fun removeLocationUpdates() = GalvilorLocationManager.removeLocationUpdates(listener)
            override fun stop() = GalvilorLocationManager.stop(host.app)
            override fun stopped() = host.service(GalvilorForegroundService::class.java) == null
            override fun running() = GalvilorLocationManager.isServiceRunning.value
        }).run(ExampleScript.inputFile())
    }
}
