/*
 * Gathers the SDK's extra start and subscribe entry points and the types they use. Both functions
 * pass their arguments straight to GalvilorLocationManager and add no logic of their own.
 * GalvilorPrivateEventListener extends the public listener with one more callback, which delivers a
 * GalvilorPrivateGnssEvent. That event carries nullable measurement fields and SphericalMapHexGrid
 * maps built from MapCell entries. Two enums choose the SUPL correction mode at start and the
 * callback dispatch mode at subscription.
 */
package xyz.galvilor.sdk.api._private

import android.Manifest
import android.content.Context
import android.location.GnssMeasurementsEvent
import android.location.Location

import androidx.annotation.RequiresPermission

import xyz.galvilor.sdk.api.GalvilorLocationManager
import xyz.galvilor.sdk.api.GalvilorTypes

/**
 * Private types and entry points of the Galvilor SDK.
 */
object GalvilorPrivateTypes {

    // Forwards to GalvilorLocationManager.startPrivate()
    /**
     * Start the Galvilor Location Manager with the given context and private options.
     *
     * @param context The Android application or activity context
     * @param sensorSamplePeriodOverride Optional parameter to override the sensor sample period
     * @param suplServerName The name of the SUPL server to use for SUPL corrections
     * @param suplCorrectionMode The SUPL correction mode to use (defaults to AUTO)
     * @param ensembleMode If true, enables ensemble mode
     * @param traceId Optional trace ID to identify this location session
     * @param enableSphMaps If true, generates spherical maps (L1, L5, and body-frame)
     * @param useFusedOrientation If true, uses fused orientation
     * @param position10HzEnabled If true (default), enables 10 Hz positions
     * @param networkLocationFallbackEnabled If true (default), network locations are used as a fallback
     * @param antiSpoofEnabled If true, enables anti-spoofing
     */
    @JvmStatic
    @JvmOverloads
    @RequiresPermission(
        allOf = [
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        ]
    )
    fun startPrivate(
        context: Context,
        sensorSamplePeriodOverride: Int? = null,
        suplServerName: String = "pr-prod",
        suplCorrectionMode: SuplCorrectionModes = SuplCorrectionModes.AUTO,
        ensembleMode: Boolean = false,
        traceId: String? = null,
        enableSphMaps: Boolean = false,
        useFusedOrientation: Boolean = false,
        position10HzEnabled: Boolean = true,
        networkLocationFallbackEnabled: Boolean = true,
        antiSpoofEnabled: Boolean = false,
    ) {
        // The arguments are passed by position, so their order must match the target's parameters.
        // Five Boolean flags sit in a row here, so swapping two of them would still compile.
        GalvilorLocationManager.startPrivate(context, sensorSamplePeriodOverride, suplServerName, suplCorrectionMode, ensembleMode, traceId, enableSphMaps, useFusedOrientation, position10HzEnabled, networkLocationFallbackEnabled, antiSpoofEnabled)
    }

    // Forwards to GalvilorLocationManager.requestLocationUpdates()
    fun requestLocationUpdates(listener: GalvilorTypes.GalvilorEventListener, galvilorCallbackDispatchMode: GalvilorCallbackDispatchMode = GalvilorCallbackDispatchMode.NORMAL) {
        // This function has no @JvmStatic or @JvmOverloads, so Java reaches it through
        // GalvilorPrivateTypes.INSTANCE and must pass both arguments. Kotlin callers that leave out
        // the mode get NORMAL.
        GalvilorLocationManager.requestLocationUpdates(listener, galvilorCallbackDispatchMode)
    }


    /**
     * Listener interface for receiving private location and measurement events from Galvilor.
     *
     * This interface extends [GalvilorTypes.GalvilorEventListener] and adds a private callback
     * for receiving GNSS data.
     */
    interface GalvilorPrivateEventListener : GalvilorTypes.GalvilorEventListener {
        /**
         * Called when new pose data is available. See [GalvilorTypes.GalvilorPoseEvent] for details on the event.
         */
        override fun onPoseChanged(event: GalvilorTypes.GalvilorPoseEvent) {
            // Calls the default body in GalvilorEventListener, so implementers who don't override it
            // get the same pose behaviour as the public listener. onGalvilorPrivateGnssReceived has
            // no body, so every implementer must supply it.
            super.onPoseChanged(event)
        }

        /**
         * Called when new GNSS data is available from Galvilor.
         *
         * @param galvilorPrivateGnssEvent The private GNSS event containing measurements, state logs, and other data
         */
        fun onGalvilorPrivateGnssReceived(galvilorPrivateGnssEvent: GalvilorPrivateGnssEvent)
    }


    /**
     * Private GNSS event class. See [GalvilorPrivateEventListener.onGalvilorPrivateGnssReceived] for the callback.
     *
     * @property status The current status of the GNSS event
     * @property gnssMeasurementsEvent The raw GNSS measurements from the device
     * @property satelliteElevations Map of satellite identifiers to their elevation angles
     * @property androidLocation The Android system location, if available
     * @property location The Galvilor location data
     * @property uncertaintyMeters The estimated position uncertainty in meters
     * @property sphL1Map L1 spherical map
     * @property sphL5Map L5 spherical map
     * @property sphBodyMap Body-frame spherical map
     * @property directionPdfL1 L1 direction PDFs
     */
    data class GalvilorPrivateGnssEvent(
        var status: String?,
        var gnssMeasurementsEvent: GnssMeasurementsEvent?,
        var satelliteElevations: HashMap<String, Double>?,
        var androidLocation: android.location.Location?,
        var location: GalvilorTypes.GalvilorLocation?,
        var uncertaintyMeters: Double?,
        var stateLogs: Array<String>?,
        var sphL1Map: SphericalMapHexGrid?,
        var sphL5Map: SphericalMapHexGrid?,
        var sphBodyMap: SphericalMapHexGrid?,
        var directionPdfL1: Array<DoubleArray>?,
        var directionPdfL5: Array<DoubleArray>?,
        var svOccupancyL1: Double?,
        var svOccupancyL5: Double?,
        var isSightingActiveL1: Boolean?,
        var isSightingActiveL5: Boolean?,
        var interferenceScore: Double?,
    )

    /**
     * Each cell carries its own azimuth and elevation, so a cell's place on the sphere comes from
     * its fields and not from its index in the list.
     */
    data class SphericalMapHexGrid(
        val gridSizeDeg: Double,
        val cells: List<MapCell>,
    )

    /**
     * As a data class, two cells are equal only when value, azimuth and elevation are all equal.
     */
    data class MapCell(
        val value: Double,
        val azimuth: Double,  // Degrees
        val elevation: Double,  // Degrees
    )

    /**
     * SUPL correction modes, each with the name used to look it up.
     */
    enum class SuplCorrectionModes(
        val displayName: String
    ) {
        /**
         * AUTO is the default suplCorrectionMode in startPrivate. The lowercase displayName
         * strings are what fromString matches against.
         */
        AUTO("auto"),
        @Deprecated("This is for debug only and will be removed in a future SDK release.",
            ReplaceWith("GalvilorPrivateTypes.SuplCorrectionModes.AUTO"))
        /**
         * Using this entry, or RXN or SWIFT, gives a compile-time deprecation warning. ReplaceWith
         * lets the IDE swap the entry for AUTO.
         */
        GALVILOR("galvilor"),
        @Deprecated("This is for debug only and will be removed in a future SDK release.",
            ReplaceWith("GalvilorPrivateTypes.SuplCorrectionModes.AUTO"))
        RXN("rxn"),
        @Deprecated("This is for debug only and will be removed in a future SDK release.",
            ReplaceWith("GalvilorPrivateTypes.SuplCorrectionModes.AUTO"))
        SWIFT("swift"),
        ;

        /**
         * The companion lets callers write SuplCorrectionModes.fromString without an instance.
         */
        companion object {
            /**
             * Turns a text setting back into a mode and returns null when nothing matches, so
             * callers must handle null.
             */
            fun fromString(value: String): SuplCorrectionModes? {
                // The search compares displayName case-insensitively, not the enum name. For
                // example, "Rxn" returns RXN, while "pr-prod" matches nothing and returns null.
                // Deprecated entries can still be found this way.
                return SuplCorrectionModes.entries.find { it.displayName.equals(value, ignoreCase = true) }
            }
        }
    }

    /**
     * Controls the dispatch mode for callbacks.
     *
     * Set this parameter when calling [requestLocationUpdates] from [GalvilorPrivateTypes].
     */
    enum class GalvilorCallbackDispatchMode {
        /**
         * Normal callback mode. This is the default mode.
         */
        NORMAL,

        /**
         * Realtime callback mode.
         */
        REALTIME
    }
}
