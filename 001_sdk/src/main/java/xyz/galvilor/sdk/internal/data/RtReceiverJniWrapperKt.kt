/*
 * Declares the JNI entry points behind RtReceiverJniWrapper as top-level functions. JvmName fixes
 * their JVM class to RtReceiverJniWrapperKt, and JNI finds native symbols from the package, class
 * and function names, so renaming any of these breaks linking at the first call. Every function
 * except getSupportedSvcodes takes the Long handle returned by createSolver, which must stay valid
 * until destroySolver.
 */
@file:JvmName("RtReceiverJniWrapperKt")

package xyz.galvilor.sdk.internal.data

/**
 * Returns the handle that all the other calls take. The wrapper stores it and passes it back
 * unchanged.
 */
internal external fun createSolver(
    suplServerName: String,
    suplCorrectionMode: String,
    ensembleMode: Boolean,
    position10HzEnabled: Boolean,
    antiSpoofEnabled: Boolean,
    appName: String,
    traceId: String,
    appVersion: String,
    sdkVersion: String,
    sdkShortSha: String
): Long

/**
 * After this call the handle must not be passed again; the wrapper clears its own copy first.
 */
internal external fun destroySolver(
    nativeHandle: Long
)

internal external fun observeAndroidLocation(
    nativeHandle: Long,
    referenceTickNanos: Long,
    gpsLatitudeLongitudeAltitude: DoubleArray,
    gpsTimeNanos: Long,
    gpsAccuracyMeters: Double,
    gpsSpeedMetersPerSecond: Double,
    gpsSpeedAccuracyMetersPerSecond: Double
)

internal external fun observeSensor(
    nativeHandle: Long,
    sensorTimeNanos: Long,
    tickNanos: Long,
    sensorType: String,
    values: DoubleArray
)

/**
 * The order and types must match the native signature. The wrapper chooses each absent value
 * before the call, sending it as NaN, as an empty or NotSupported string, or as a false flag.
 */
internal external fun observeAndroidGnss(
    nativeHandle: Long,
    referenceTickNanos: Long,
    deviceModelId: String,
    integrityToken: String?,
    supplementaryGnssEpoch: Int,
    clockHasElapsedRealtimeNanos: Boolean,
    clockElapsedRealtimeNanos: Long,
    clockTimeNanos: Long,
    clockHasLeapSecond: Boolean,
    clockLeapSecond: Int,
    clockTimeUncertaintyNanos: Double,
    clockHasFullBiasNanos: Boolean,
    clockFullBiasNanos: Long,
    clockBiasNanos: Double,
    clockBiasUncertaintyNanos: Double,
    clockDriftNanosPerSecond: Double,
    clockDriftUncertaintyNanosPerSecond: Double,
    clockHardwareClockDiscontinuityCount: Int,
    gnssMeasSvid: Int,
    gnssMeasTimeOffsetNanos: Double,
    gnssMeasState: Int,
    gnssMeasReceivedSvTimeNanos: Long,
    gnssMeasReceivedSvTimeUncertaintyNanos: Long,
    gnssMeasCn0DbHz: Double,
    gnssMeasPseudorangeRateMetersPerSecond: Double,
    gnssMeasPseudorangeRateUncertaintyMetersPerSecond: Double,
    gnssMeasAccumulatedDeltaRangeState: Int,
    gnssMeasAccumulatedDeltaRangeMeters: Double,
    gnssMeasAccumulatedDeltaRangeUncertaintyMeters: Double,
    gnssMeasCarrierFrequencyHz: Double,
    gnssMeasCarrierCycles: Long,
    gnssMeasCarrierPhase: Double,
    gnssMeasCarrierPhaseUncertainty: Double,
    gnssMeasMultipathIndicator: Int,
    gnssMeasSnrInDb: Double,
    gnssMeasConstellationType: Int,
    gnssMeasAutomaticGainControlLevelDb: Double,
    gnssMeasFullInterSignalBiasNanos: Double,
    gnssMeasFullInterSignalBiasUncertaintyNanos: Double,
    gnssMeasSatelliteInterSignalBiasNanos: Double,
    gnssMeasSatelliteInterSignalBiasUncertaintyNanos: Double,
    clockReferenceCodeTypeForIsb: String,
    clockReferenceCarrierFrequencyHzForIsb: Double,
    clockHasReferenceConstellationTypeForIsb: Boolean,
    clockReferenceConstellationTypeForIsb: Int,
    gnssMeasCodeType: String
): Boolean

internal external fun step(nativeHandle: Long): Boolean

/**
 * The nullable array type lets native code return null, which the wrapper also turns into null.
 */
internal external fun getPosition(nativeHandle: Long): DoubleArray?

internal external fun getPositionUncertainty(nativeHandle: Long): Double

/**
 * Nullable. When not null, the wrapper expects twice as many values as getSupportedSvcodes
 * returns.
 */
internal external fun computeSatelliteElevationsForJamming(nativeHandle: Long): DoubleArray?

internal external fun getSupportedSvcodes(): Array<String>

/**
 * May return null, which the wrapper passes on unchanged.
 */
internal external fun getReceiverStatus(nativeHandle: Long): String?

internal external fun receiveStateLog(nativeHandle: Long): Array<String>?

internal external fun getSphMap(
    nativeHandle: Long,
    gridSizeDeg: Double,
    level: String
): Array<DoubleArray>

internal external fun stepInterferenceWithoutObservations(nativeHandle: Long)

internal external fun getDirectionPdfL1(
    nativeHandle: Long
): Array<DoubleArray>?

internal external fun getDirectionPdfL5(
    nativeHandle: Long
): Array<DoubleArray>?

internal external fun getSvOccupancyL1(
    nativeHandle: Long
): Double

internal external fun getSvOccupancyL5(
    nativeHandle: Long
): Double

/**
 * Returns a primitive Boolean, so a null from the wrapper can only mean a missing handle.
 */
internal external fun isSightingActiveL1(
    nativeHandle: Long
): Boolean

internal external fun isSightingActiveL5(
    nativeHandle: Long
): Boolean

internal external fun resetSightingBuffer(
    nativeHandle: Long
)

/**
 * The azimuth is a nullable Double, so it reaches native code as a boxed java.lang.Double object
 * or null, not as a primitive.
 */
internal external fun setShieldingDirection(
    nativeHandle: Long,
    azimuth: Double?
)

internal external fun getInterferenceScore(
    nativeHandle: Long
): Double
