/*
 * Wraps a native receiver solver that is reached only through a Long handle kept in nativeHandle.
 * createNativeHandle makes the solver and releaseNativeHandle destroys it. Every other method
 * reads the handle first and, while it is null, skips the native call and returns null, false or
 * nothing. The observe methods feed GNSS measurements, receiver fixes, sensor readings or
 * without-data epochs, the step methods call the native step hooks, and the getters read position,
 * status, logs, elevations and a spherical map. Android clock and measurement objects are
 * flattened into primitives, with NaN, empty strings or false filling unreported values.
 */
package xyz.galvilor.sdk.v2.model

import android.location.GnssClock
import android.location.GnssMeasurement
import android.os.Build
import xyz.galvilor.sdk.v2.SuplCorrectionModes

class RtReceiverJniWrapper(
    private val suplServerName: String,
    private val suplCorrectionMode: SuplCorrectionModes,
    private val ensembleMode: Boolean,
    private val appName: String,
    private val traceId: String
) {
    // Handle of the native solver; null while no solver exists.
    private var nativeHandle: Long? = null
    /**
     * Fetched once at construction with no handle, so the native library must already be loaded
     * when an instance is created. Its order is the index key that computeSatelliteElevations uses
     * to pair codes with elevations.
     */
    private val supportedSvcodes: Array<String> = getSupportedSvcodes()

    /**
     * A second call while a solver exists throws, so the first solver is never silently replaced
     * and lost. After releaseNativeHandle resets the field to null, a new solver may be created
     * again.
     */
    fun createNativeHandle() {
        if (this.nativeHandle != null) {
            throw IllegalStateException("Invariant violation: rt_receiver lifecycle error")
        }
        this.nativeHandle = createSolver(
            this.suplServerName,
            this.suplCorrectionMode.displayName,
            this.ensembleMode,
            this.appName,
            this.traceId
        )
    }

    /**
     * The field is cleared before destroySolver, so every later call, including a repeated
     * release, sees null and never hands the destroyed handle back to native code. Calling this
     * with no solver does nothing.
     */
    fun releaseNativeHandle() {
        val handle = this.nativeHandle
        if (handle != null) {
            this.nativeHandle = null
            destroySolver(handle)
        }
    }

    /**
     * Returns true only when a solver exists and the native call accepts the measurement. Without
     * a handle it still reads all clock and measurement fields, then returns false.
     */
    fun observeAndroidGnss(
        epoch: Int,
        clock: GnssClock,
        measurement: GnssMeasurement,
        deviceModel: String,
        integrityToken: String?
    ): Boolean {
        // Declared without initializers; each branch below must assign every one of them, or the
        // code will not compile.
        val fullInterSignalBiasNanos: Double
        val fullInterSignalBiasUncertaintyNanos: Double
        val satelliteInterSignalBiasNanos: Double
        val satelliteInterSignalBiasUncertaintyNanos: Double
        val referenceCodeTypeForIsb: String
        val referenceCarrierFrequencyHzForIsb: Double
        val hasReferenceConstellationTypeForIsb: Boolean
        val referenceConstellationTypeForIsb: Int
        // Inter-signal bias fields are only available from API 30 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fullInterSignalBiasNanos = measurement.fullInterSignalBiasNanos
            fullInterSignalBiasUncertaintyNanos = measurement.fullInterSignalBiasUncertaintyNanos
            satelliteInterSignalBiasNanos = measurement.satelliteInterSignalBiasNanos
            satelliteInterSignalBiasUncertaintyNanos = measurement.satelliteInterSignalBiasUncertaintyNanos
            // A missing reference code type becomes an empty string and a missing reference
            // frequency becomes NaN. The native side therefore gets no separate flag for these two
            // values.
            if (clock.hasReferenceCodeTypeForIsb()) {
                referenceCodeTypeForIsb = clock.referenceCodeTypeForIsb
            } else {
                referenceCodeTypeForIsb = ""
            }
            if (clock.hasReferenceCarrierFrequencyHzForIsb()) {
                referenceCarrierFrequencyHzForIsb = clock.referenceCarrierFrequencyHzForIsb
            } else {
                referenceCarrierFrequencyHzForIsb = Double.NaN
            }
            // The constellation type, unlike the two values above, is passed as its has-flag plus
            // the raw getter value, so the native side must check the flag itself.
            hasReferenceConstellationTypeForIsb = clock.hasReferenceConstellationTypeForIsb()
            referenceConstellationTypeForIsb = clock.referenceConstellationTypeForIsb
        } else {
            // Below API 30 every inter-signal bias input gets a placeholder: NaN for the numbers,
            // an empty string for the code type, and false with 0 for the constellation pair.
            fullInterSignalBiasNanos = Double.NaN
            fullInterSignalBiasUncertaintyNanos = Double.NaN
            satelliteInterSignalBiasNanos = Double.NaN
            satelliteInterSignalBiasUncertaintyNanos = Double.NaN
            referenceCodeTypeForIsb = ""
            referenceCarrierFrequencyHzForIsb = Double.NaN
            hasReferenceConstellationTypeForIsb = false
            referenceConstellationTypeForIsb = 0
        }
        val handle = this.nativeHandle
        // Clock fields follow two conventions. The elapsed realtime, leap second and full bias
        // values go as a has-flag plus the raw value. The uncertainty, bias and drift values turn
        // into NaN when absent, so a clock without bias sends biasNanos as NaN. The Float carrier
        // frequency is widened to Double. Arguments bind by position.
        val accepted = if (handle != null) observeAndroidGnss(
            handle,
            deviceModel,
            integrityToken,
            epoch,
            clock.hasElapsedRealtimeNanos(),
            clock.elapsedRealtimeNanos,
            clock.timeNanos,
            clock.hasLeapSecond(),
            clock.leapSecond,
            if (clock.hasTimeUncertaintyNanos()) clock.timeUncertaintyNanos else Double.NaN,
            clock.hasFullBiasNanos(),
            clock.fullBiasNanos,
            if (clock.hasBiasNanos()) clock.biasNanos else Double.NaN,
            if (clock.hasBiasUncertaintyNanos()) clock.biasUncertaintyNanos else Double.NaN,
            if (clock.hasDriftNanosPerSecond()) clock.driftNanosPerSecond else Double.NaN,
            if (clock.hasDriftUncertaintyNanosPerSecond()) clock.driftUncertaintyNanosPerSecond else Double.NaN,
            clock.hardwareClockDiscontinuityCount,
            measurement.svid,
            measurement.timeOffsetNanos,
            measurement.state,
            measurement.receivedSvTimeNanos,
            measurement.receivedSvTimeUncertaintyNanos,
            measurement.cn0DbHz,
            measurement.pseudorangeRateMetersPerSecond,
            measurement.pseudorangeRateUncertaintyMetersPerSecond,
            measurement.accumulatedDeltaRangeState,
            measurement.accumulatedDeltaRangeMeters,
            measurement.accumulatedDeltaRangeUncertaintyMeters,
            measurement.carrierFrequencyHz.toDouble(),
            measurement.carrierCycles,
            measurement.carrierPhase,
            measurement.carrierPhaseUncertainty,
            measurement.multipathIndicator,
            measurement.snrInDb,
            measurement.constellationType,
            measurement.automaticGainControlLevelDb,
            fullInterSignalBiasNanos,
            fullInterSignalBiasUncertaintyNanos,
            satelliteInterSignalBiasNanos,
            satelliteInterSignalBiasUncertaintyNanos,
            referenceCodeTypeForIsb,
            referenceCarrierFrequencyHzForIsb,
            hasReferenceConstellationTypeForIsb,
            referenceConstellationTypeForIsb,
            measurement.codeType
        ) else null
        // accepted is null when no solver exists, and comparing with true maps that case to false.
        return accepted == true
    }

    /**
     * Forwards the native without-GNSS epoch hook only while a solver exists.
     */
    fun observeEpochWithoutGnssEvent() {
        val handle = this.nativeHandle
        if (handle != null) {
            observeEpochWithoutGnss(handle)
        }
    }

    /**
     * False covers both a missing solver and a native false result, so callers cannot tell them
     * apart.
     */
    fun stepGnss(): Boolean {
        val handle = this.nativeHandle
        if (handle != null) {
            return stepGnss(handle)
        }
        return false
    }

    // Returns null unless at least one coordinate is a number.
    fun getPosition(): DoubleArray? {
        // The array is returned as soon as any coordinate is a number, NaN entries included. For
        // example, [NaN, NaN, NaN] gives null and [NaN, 1.0, NaN] is returned unchanged. An empty
        // or null native result also gives null.
        val handle = this.nativeHandle ?: return null
        val position = getPosition(handle)
        if (position != null) {
            for (coordinate in position) {
                if (!coordinate.isNaN()) {
                    return position
                }
            }
        }
        return null
    }

    /**
     * Null only without a solver. The native value is returned as is, with none of the NaN
     * filtering getPosition applies.
     */
    fun getPositionUncertainty(): Double? {
        val handle = this.nativeHandle
        if (handle != null) {
            return getPositionUncertainty(handle)
        }
        return null
    }

    /**
     * Pairs each supported code with the elevation at the same index. For example, codes [a, b]
     * with elevations [30.0, 45.0] give {a=30.0, b=45.0}. A length mismatch throws rather than
     * pairing partially, a null native array gives null, and a repeated code keeps the later
     * value.
     */
    fun computeSatelliteElevations(timeOfInterestS: Double): HashMap<String, Double>? {
        val handle = this.nativeHandle ?: return null
        val elevations = computeSatelliteElevations(handle, timeOfInterestS) ?: return null
        if (this.supportedSvcodes.size != elevations.size) {
            throw IllegalArgumentException("Satellite IDs and Elevations arrays must have the same length")
        }
        val hashMap = HashMap<String, Double>()
        for (i in this.supportedSvcodes.indices) {
            hashMap[this.supportedSvcodes[i]] = elevations[i]
        }
        return hashMap
    }

    /**
     * Passes the native status through; null without a solver or when native code returns null.
     */
    fun getReceiverStatus(): String? {
        val handle = this.nativeHandle
        if (handle != null) {
            return getReceiverStatus(handle)
        }
        return null
    }

    /**
     * Passes the native state log through; null without a solver or when native code returns null.
     */
    fun getReceiverStateLogs(): Array<String>? {
        val handle = this.nativeHandle
        if (handle != null) {
            return receiveStateLog(handle)
        }
        return null
    }

    /**
     * The grid spacing is fixed at 5 degrees, and level defaults to L1. The native result needs at
     * least three rows. Row 0 sets the cell count, so rows 1 and 2 shorter than row 0 throw an
     * index error. For example, values [0.2, 0.7], azimuths [0, 5] and elevations [10, 10] give
     * two cells.
     */
    fun getSphMap(level: String = "L1"): SphericalMapHexGrid? {
        val handle = this.nativeHandle ?: return null
        val gridSizeDeg = 5.0
        // Rows: values, azimuths, elevations.
        val sphMap = getSphMap(handle, gridSizeDeg, level)
        val values = sphMap[0]
        val azimuths = sphMap[1]
        val elevations = sphMap[2]
        val cells = ArrayList<MapCell>(values.size)
        for (i in values.indices) {
            cells.add(MapCell(values[i], azimuths[i], elevations[i]))
        }
        return SphericalMapHexGrid(gridSizeDeg, cells)
    }

    /**
     * The location array and the speed values are forwarded without any length or range check.
     */
    fun observeReceiverPosition(
        gpsLocationLLA: DoubleArray,
        gpsElapsedRealtimeNanos: Long,
        gpsPositionUncertainty: Double,
        gpsSpeedMps: Double,
        gpsSpeedUncertainty: Double
    ) {
        val handle = this.nativeHandle
        if (handle != null) {
            observeReceiverPosition(
                handle,
                gpsLocationLLA,
                gpsElapsedRealtimeNanos,
                gpsPositionUncertainty,
                gpsSpeedMps,
                gpsSpeedUncertainty
            )
        }
    }

    /**
     * Counterpart of observeReceiverPosition for an epoch without a fix; skipped without a solver.
     */
    fun observeEpochWithoutReceiverPosition() {
        val handle = this.nativeHandle
        if (handle != null) {
            observeEpochWithoutReceiverPosition(handle)
        }
    }

    /**
     * Only sensorType.name reaches native code, so two types with the same name look identical to
     * the solver.
     */
    fun observeSensor(sensorTimeNanos: Long, tickNanos: Long, sensorType: LoggableSensorType, values: DoubleArray) {
        val handle = this.nativeHandle
        if (handle != null) {
            observeSensor(handle, sensorTimeNanos, tickNanos, sensorType.name, values)
        }
    }

    /**
     * Unlike stepGnss, this returns no result, so callers get no sign of whether the step ran.
     */
    fun stepSensor() {
        val handle = this.nativeHandle
        if (handle != null) {
            stepSensor(handle)
        }
    }
}

// JNI entry points of the native receiver.

private external fun createSolver(
    suplServerName: String,
    suplCorrectionMode: String,
    ensembleMode: Boolean,
    appName: String,
    traceId: String
): Long

/**
 * Reached only from releaseNativeHandle, after the field has been cleared.
 */
private external fun destroySolver(nativeHandle: Long)

/**
 * Arguments bind by position, so the order here must match the call in observeReceiverPosition.
 */
private external fun observeReceiverPosition(
    nativeHandle: Long,
    gpsPosition: DoubleArray,
    gpsElapsedRealtimeNanos: Long,
    gpsPositionUncertainty: Double,
    gpsSpeed: Double,
    gpsSpeedUncertainty: Double
)

private external fun observeEpochWithoutReceiverPosition(nativeHandle: Long)

private external fun observeSensor(
    nativeHandle: Long,
    sensorTimeNanos: Long,
    tickNanos: Long,
    sensorType: String,
    values: DoubleArray
)

private external fun stepSensor(nativeHandle: Long)

/**
 * The long runs of Double and Int parameters mean a swapped argument in the call above would still
 * compile. Order must match exactly on both sides.
 */
private external fun observeAndroidGnss(
    nativeHandle: Long,
    deviceModel: String,
    integrityToken: String?,
    epoch: Int,
    hasElapsedRealtimeNanos: Boolean,
    gnssClockElapsedRealtimeNanos: Long,
    timeNanos: Long,
    hasLeapSecond: Boolean,
    leapSecond: Int,
    timeUncertaintyNanos: Double,
    hasFullBiasNanos: Boolean,
    fullBiasNanos: Long,
    biasNanos: Double,
    biasUncertaintyNanos: Double,
    driftNanosPerSecond: Double,
    driftUncertaintyNanosPerSecond: Double,
    hardwareClockDiscontinuityCount: Int,
    svid: Int,
    timeOffsetNanos: Double,
    state: Int,
    receivedSvTimeNanos: Long,
    receivedSvTimeUncertaintyNanos: Long,
    cn0DbHz: Double,
    pseudorangeRateMetersPerSecond: Double,
    pseudorangeRateUncertaintyMetersPerSecond: Double,
    accumulatedDeltaRangeState: Int,
    accumulatedDeltaRangeMeters: Double,
    accumulatedDeltaRangeUncertaintyMeters: Double,
    carrierFrequencyHz: Double,
    carrierCycles: Long,
    carrierPhase: Double,
    carrierPhaseUncertainty: Double,
    multipathIndicator: Int,
    snrInDb: Double,
    constellationType: Int,
    agcDb: Double,
    fullInterSignalBiasNanos: Double,
    fullInterSignalBiasUncertaintyNanos: Double,
    satelliteInterSignalBiasNanos: Double,
    satelliteInterSignalBiasUncertaintyNanos: Double,
    referenceCodeTypeForIsb: String,
    referenceCarrierFrequencyHzForIsb: Double,
    hasReferenceConstellationTypeForIsb: Boolean,
    referenceConstellationTypeForIsb: Int,
    codeType: String
): Boolean

private external fun observeEpochWithoutGnss(nativeHandle: Long)

private external fun stepGnss(nativeHandle: Long): Boolean

/**
 * A nullable return that the wrapper turns into null before checking coordinates.
 */
private external fun getPosition(nativeHandle: Long): DoubleArray?

private external fun getPositionUncertainty(nativeHandle: Long): Double

/**
 * A null result is passed on by the wrapper as null.
 */
private external fun computeSatelliteElevations(nativeHandle: Long, timeOfInterestS: Double): DoubleArray?

private external fun getSupportedSvcodes(): Array<String>

private external fun getReceiverStatus(nativeHandle: Long): String?

private external fun receiveStateLog(nativeHandle: Long): Array<String>?

private external fun getSphMap(nativeHandle: Long, gridSizeDeg: Double, level: String): Array<DoubleArray>
