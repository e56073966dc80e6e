/*
 * Owns one native solver through an opaque Long handle and adapts Android data to the flat JNI
 * calls declared in RtReceiverJniWrapperKt. A caller creates the handle, feeds GNSS measurements,
 * locations and sensor samples, calls step, then reads position, interference and map results, and
 * finally releases the handle. The nullable handle is the only changing state. Every method checks
 * it first and returns null, false or nothing when no solver exists, so calls before creation or
 * after release are quiet no-ops. The constructor values are used only as arguments to
 * createSolver.
 */
package xyz.galvilor.sdk.internal.data

import android.location.GnssClock
import android.location.GnssMeasurement
import android.os.Build
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.MapCell
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.SphericalMapHexGrid
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.SuplCorrectionModes

class RtReceiverJniWrapper(
    val suplServerName: String,
    val suplCorrectionMode: SuplCorrectionModes,
    val ensembleMode: Boolean,
    val position10HzEnabled: Boolean,
    val antiSpoofEnabled: Boolean,
    val appName: String,
    val traceId: String,
    val appVersion: String,
    val sdkVersion: String,
    val sdkShortSha: String,
) {
    /**
     * Null means no live solver. Only createNativeHandle sets it, and only releaseNativeHandle
     * clears it.
     */
    var nativeHandle: Long? = null
    /**
     * Read once at construction through a native call that needs no handle, so the native library
     * must already be loaded when this class is instantiated. Its order decides which code each
     * elevation value is paired with.
     */
    val supportedSvcodes = getSupportedSvcodes()

    fun resetSightingBuffer() {
        // Like the other accessors, this returns without calling native code when no solver
        // exists.
        val handle = nativeHandle ?: return
        resetSightingBuffer(handle)
    }

    fun isSightingActiveL5(): Boolean? {
        val handle = nativeHandle ?: return null
        return isSightingActiveL5(handle)
    }

    fun isSightingActiveL1(): Boolean? {
        val handle = nativeHandle ?: return null
        return isSightingActiveL1(handle)
    }

    /**
     * Creation happens once per lifecycle. A second call without a release in between throws
     * rather than overwrite and lose the first handle, while a create after release starts a fresh
     * solver. The correction mode is passed as its displayName string.
     */
    fun createNativeHandle() {
        if (nativeHandle == null) {
            nativeHandle = createSolver(
                suplServerName,
                suplCorrectionMode.displayName,
                ensembleMode,
                position10HzEnabled,
                antiSpoofEnabled,
                appName,
                traceId,
                appVersion,
                sdkVersion,
                sdkShortSha
            )
        } else {
            throw IllegalStateException("Invariant violation: rt_receiver lifecycle error")
        }
    }


    fun releaseNativeHandle() {
        val handle = nativeHandle
        if (handle != null) {
            // The field is cleared before destroySolver runs, so no later call can hand the freed
            // handle to native code. A repeated release finds null and does nothing.
            nativeHandle = null
            destroySolver(handle)
        }
    }

    /**
     * Asks the solver for a 5-degree grid as three parallel rows: row 0 is azimuth, row 1 is
     * elevation and row 2 is posterior. It zips them column by column into MapCell entries whose
     * value is the posterior. For rows [10,15], [30,30] and [0.2,0.8], the result holds
     * MapCell(0.2,10,30) and MapCell(0.8,15,30). The loop follows the azimuth row, so the other two
     * rows must be at least as long.
     */
    fun getSphMap(level: String = "L1"): SphericalMapHexGrid? {
        val handle = nativeHandle ?: return null
        val gridResolutionInDegrees = 5.0
        val sphMap = getSphMap(handle, gridResolutionInDegrees, level)

        val azimuths = sphMap[0]
        val elevations = sphMap[1]
        val posteriors = sphMap[2]

        val cells: MutableList<MapCell> = mutableListOf()

        for (i in azimuths.indices) {
            cells.add(
                MapCell(
                    posteriors[i], azimuths[i], elevations[i]
                )
            )
        }

        return SphericalMapHexGrid(gridResolutionInDegrees, cells)
    }

    /**
     * Only the sensor type's name string crosses to native code, so native code identifies sensors
     * by that text.
     */
    fun observeSensor(
        sensorTimeNanos: Long, tickNanos: Long, sensorType: LoggableSensorType, values: DoubleArray
    ) {
        val handle = nativeHandle ?: return
        observeSensor(handle, sensorTimeNanos, tickNanos, sensorType.name, values)
    }

    /**
     * Flattens one clock and one measurement into the primitive argument list of the native call
     * and returns its result, or false when no solver exists. Fields the platform lacks get
     * fill-in values. Below Q, the elapsed-realtime flag is sent as true with time 0, and the code
     * type is sent as NotSupported. Below R, the inter-signal bias values are NaN, the reference
     * code type is NotSupported, and the reference constellation is false with 0. An optional
     * clock double becomes NaN whenever its has-flag is false.
     */
    fun observeAndroidGnss(
        tickNanos: Long,
        epoch: Int,
        clock: GnssClock,
        measurement: GnssMeasurement,
        deviceModel: String,
        integrityToken: String?
    ): Boolean {
        val handle = nativeHandle ?: return false

        val clockHasElapsedRealtimeNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            clock.hasElapsedRealtimeNanos()
        } else {
            true
        }
        val clockElapsedRealtimeNanos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            clock.elapsedRealtimeNanos
        } else {
            0L
        }
        val gnssMeasCodeType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            measurement.codeType
        } else {
            "NotSupported"
        }
        val gnssMeasFullInterSignalBiasNanos: Double
        val gnssMeasFullInterSignalBiasUncertaintyNanos: Double
        val gnssMeasSatelliteInterSignalBiasNanos: Double
        val gnssMeasSatelliteInterSignalBiasUncertaintyNanos: Double
        val clockReferenceCodeTypeForIsb: String
        val clockReferenceCarrierFrequencyHzForIsb: Double
        val clockHasReferenceConstellationTypeForIsb: Boolean
        val clockReferenceConstellationTypeForIsb: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            gnssMeasFullInterSignalBiasNanos = measurement.fullInterSignalBiasNanos
            gnssMeasFullInterSignalBiasUncertaintyNanos =
                measurement.fullInterSignalBiasUncertaintyNanos
            gnssMeasSatelliteInterSignalBiasNanos = measurement.satelliteInterSignalBiasNanos
            gnssMeasSatelliteInterSignalBiasUncertaintyNanos =
                measurement.satelliteInterSignalBiasUncertaintyNanos
            // On R and above, an absent reference code type is sent as an empty string, which
            // differs from the NotSupported text used below R.
            clockReferenceCodeTypeForIsb = if (clock.hasReferenceCodeTypeForIsb()) {
                clock.referenceCodeTypeForIsb
            } else {
                ""
            }
            clockReferenceCarrierFrequencyHzForIsb =
                if (clock.hasReferenceCarrierFrequencyHzForIsb()) {
                    clock.referenceCarrierFrequencyHzForIsb
                } else {
                    Double.NaN
                }
            clockHasReferenceConstellationTypeForIsb =
                clock.hasReferenceConstellationTypeForIsb()
            // This value is read even when the flag is false; the flag is passed alongside it.
            clockReferenceConstellationTypeForIsb = clock.referenceConstellationTypeForIsb
        } else {
            gnssMeasFullInterSignalBiasNanos = Double.NaN
            gnssMeasFullInterSignalBiasUncertaintyNanos = Double.NaN
            gnssMeasSatelliteInterSignalBiasNanos = Double.NaN
            gnssMeasSatelliteInterSignalBiasUncertaintyNanos = Double.NaN
            clockReferenceCodeTypeForIsb = "NotSupported"
            clockReferenceCarrierFrequencyHzForIsb = Double.NaN
            clockHasReferenceConstellationTypeForIsb = false
            clockReferenceConstellationTypeForIsb = 0
        }

        // Arguments are positional and must match the external declaration exactly. Many
        // neighbouring arguments share a type, so a swapped pair still compiles.
        return observeAndroidGnss(
            handle,
            tickNanos,
            deviceModel,
            integrityToken,
            epoch,
            clockHasElapsedRealtimeNanos,
            clockElapsedRealtimeNanos,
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
            gnssMeasFullInterSignalBiasNanos,
            gnssMeasFullInterSignalBiasUncertaintyNanos,
            gnssMeasSatelliteInterSignalBiasNanos,
            gnssMeasSatelliteInterSignalBiasUncertaintyNanos,
            clockReferenceCodeTypeForIsb,
            clockReferenceCarrierFrequencyHzForIsb,
            clockHasReferenceConstellationTypeForIsb,
            clockReferenceConstellationTypeForIsb,
            gnssMeasCodeType
        )
    }

    /**
     * Passes the fix through unchanged. Nothing is returned, and nothing happens without a solver.
     */
    fun observeAndroidLocation(
        tickNanos: Long,
        gpsLocationLLA: DoubleArray,
        gpsElapsedRealtimeNanos: Long,
        gpsPositionUncertainty: Double,
        gpsSpeedMps: Double,
        gpsSpeedUncertainty: Double
    ) {
        val handle = nativeHandle ?: return
        return observeAndroidLocation(
            handle,
            tickNanos,
            gpsLocationLLA,
            gpsElapsedRealtimeNanos,
            gpsPositionUncertainty,
            gpsSpeedMps,
            gpsSpeedUncertainty
        )
    }

    fun getReceiverStatus(): String? {
        val handle = nativeHandle ?: return null
        return getReceiverStatus(handle)
    }

    /**
     * Runs one native solver step. With no solver it returns false, so a false result alone does
     * not show whether a solver exists.
     */
    fun step(): Boolean {
        val handle = nativeHandle ?: return false
        return step(handle)
    }

    /**
     * Returns the native array unchanged, so a null from native code looks the same as having no
     * solver.
     */
    fun getDirectionPdfL1(): Array<DoubleArray>? {
        val handle = nativeHandle ?: return null
        return getDirectionPdfL1(handle)
    }

    fun getDirectionPdfL5(): Array<DoubleArray>? {
        val handle = nativeHandle ?: return null
        return getDirectionPdfL5(handle)
    }

    /**
     * Passes the shielding direction to the native solver.
     *
     * @param azimuth The shielding direction azimuth, or null
     */
    fun setShieldingDirection(azimuth: Double?) {
        val handle = nativeHandle ?: return
        setShieldingDirection(handle, azimuth)
    }

    fun getInterferenceScore(): Double? {
        val handle = nativeHandle ?: return null
        return getInterferenceScore(handle)
    }

    /**
     * Returns null when there is no solver, when native code returns null, or when every element
     * is NaN. An empty array also counts as all-NaN. For example, [NaN, NaN, NaN] gives null,
     * while [NaN, 12.0, NaN] is returned as it is.
     */
    fun getPosition(): DoubleArray? {
        val jniResult = nativeHandle?.let { getPosition(it) } ?: return null
        if (jniResult.none { !it.isNaN() }) {
            return null
        }
        return jniResult
    }

    fun getPositionUncertainty(): Double? {
        val handle = nativeHandle ?: return null
        return getPositionUncertainty(handle)
    }

    /**
     * Maps each supported code to an elevation. It returns null when there is no solver or when
     * native code returns null.
     */
    fun computeSatelliteElevationsForJamming(): HashMap<String, Double>? {
        val handle = nativeHandle ?: return null
        val svCodeElevationArray = computeSatelliteElevationsForJamming(handle) ?: return null
        val elevationHashMap = HashMap<String, Double>()

        // The native array must hold exactly twice as many values as there are supported codes, or
        // IllegalArgumentException is thrown. The loop reads only the first half, pairing index i
        // with code i. With three codes, a six-value array is accepted and values 0 to 2 are used.
        require(supportedSvcodes.size * 2 == svCodeElevationArray.size) { "Satellite IDs and Elevations arrays must have the same length" }

        for (i in supportedSvcodes.indices) {
            elevationHashMap[supportedSvcodes[i]] = svCodeElevationArray[i]
        }

        return elevationHashMap
    }

    fun getReceiverStateLogs(): Array<String>? {
        val handle = nativeHandle ?: return null
        return receiveStateLog(handle)
    }

    fun getSvOccupancyL1(): Double? {
        val handle = nativeHandle ?: return null
        return getSvOccupancyL1(handle)
    }

    fun getSvOccupancyL5(): Double? {
        val handle = nativeHandle ?: return null
        return getSvOccupancyL5(handle)
    }

    /**
     * Calls the native interference step that takes no observation input, and does nothing without
     * a solver.
     */
    fun stepInterferenceWithoutObservations() {
        val handle = nativeHandle ?: return
        return stepInterferenceWithoutObservations(handle)
    }

}
