/*
 * Buffers Android locations, raw GNSS measurement events and sensor events that arrive from other
 * threads, then drains them into a native receiver each time step is called. Results are reported
 * through GnssEventProcessorListener. Sensor events are sorted by timestamp and turned into
 * orientation and heading pseudo-observations before stepSensor runs. A GNSS epoch is processed
 * when both a location and a measurement event are queued, or when the caller's deadline has
 * passed. Until the first such pair arrives, an aged location is forwarded on its own. Most
 * receiver calls run under nativeLock.
 */
package xyz.galvilor.sdk.v2.data

import android.content.Context
import android.hardware.SensorManager
import android.location.GnssMeasurementsEvent
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.atan2
import xyz.galvilor.sdk.v2.SuplCorrectionModes
import xyz.galvilor.sdk.internal.ZLogger
import xyz.galvilor.sdk.v2.apis.PlayIntegrityTokenManager
import xyz.galvilor.sdk.v2.converters.utcTimeMillisToTimeSinceGpsWeekMillis
import xyz.galvilor.sdk.v2.model.GalvilorLocation
import xyz.galvilor.sdk.v2.model.GalvilorLocationEvent
import xyz.galvilor.sdk.v2.model.GalvilorPoseEvent
import xyz.galvilor.sdk.v2.model.GalvilorPrivateGnssEvent
import xyz.galvilor.sdk.v2.model.GalvilorPseudoSensorEvent
import xyz.galvilor.sdk.v2.model.GalvilorPseudoSensorType
import xyz.galvilor.sdk.v2.model.GalvilorSensorEvent
import xyz.galvilor.sdk.v2.model.GalvilorSensorType
import xyz.galvilor.sdk.v2.model.RtReceiverJniWrapper

/**
 * 100 ms and 1 s, expressed in nanoseconds.
 */
internal const val GnssEventExpirationExtraDeadlineBufferNanos = 100_000_000L
internal const val GnssEventExpirationDeadlineNanos = 1_000_000_000L

/**
 * Implemented in native code. It must be loaded before prepareSolverFiles calls it.
 */
external fun initializeNativeModule(verbosity: String, libProjAssetsPath: String, enableLogCatDisabled: Boolean)

/**
 * The asset copy runs before native initialization, so the native module receives a files
 * directory that already holds the PROJ data. Verbosity is always TRACE.
 */
fun prepareSolverFiles(context: Context, enableLogCatDisabled: Boolean) {
  // copy the PROJ data assets into the app's files directory, skipping files already present
  context.assets.list("data/000-proj")?.forEach { name ->
    context.assets.open("data/000-proj/$name").use { inputStream ->
      val file = File(context.filesDir, name)
      // An existing file is left as it is, so repeated calls copy each asset at most once.
      if (!file.exists()) {
        file.outputStream().use { cache ->
          inputStream.copyTo(cache)
        }
      }
    }
  }

  val libProjAssetsPath = context.filesDir.absolutePath
  val verbosity = "TRACE"
  initializeNativeModule(verbosity, libProjAssetsPath, enableLogCatDisabled)
}

/**
 * Owns one native receiver handle and the three input queues. Producers call the buffer methods
 * from any thread, while step is driven by a single periodic caller.
 */
internal class GnssEventProcessor(
    private val gnssEventProcessorListener: GnssEventProcessorListener,
    suplServerName: String,
    suplCorrectionMode: SuplCorrectionModes,
    ensembleMode: Boolean,
    appName: String,
    traceId: String,
    private val enableSphMaps: Boolean,
    private val useFusedOrientation: Boolean
) {
    /**
     * Tells the caller which buffered items step consumed, using their arrival times in
     * elapsedRealtimeNanos, and whether an epoch was processed. Both times are null when nothing
     * was popped.
     */
    data class StepResult(
        var observedAndroidLocationAtNanos: Long?,
        var observedGnssDataAtNanos: Long?,
        var didAdvanceReceiverState: Boolean,
    )
    /**
     * Each entry pairs the item with the elapsedRealtimeNanos at which it was buffered. The aging
     * checks and StepResult use this arrival time, not the event's own timestamp.
     */
    private val locationBuffer = ConcurrentLinkedQueue<Pair<Location, Long>>()
    private val gnssBuffer = ConcurrentLinkedQueue<Pair<GnssMeasurementsEvent, Long>>()
    /**
     * The latest gravity reading. It persists across steps and stays null until the first Gravity
     * event, which blocks heading computation until then.
     */
    private var gravityValues: FloatArray? = null
    private val sensorBuffer = ConcurrentLinkedQueue<GalvilorSensorEvent>()
    /**
     * Overwritten by every RotationVector or GameRotationVector event, so it holds whichever was
     * processed last.
     */
    private var orientationYprDeg: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0)
    /**
     * Cleared the first time step finds both buffers non-empty, and never set again. While it is
     * true, dispatchLocationOnly may forward aged locations.
     */
    private var awaitingFirstPair: Boolean = true
    private val receiver: RtReceiverJniWrapper = RtReceiverJniWrapper(
        suplServerName,
        suplCorrectionMode,
        ensembleMode,
        appName,
        traceId
    )
    private val nativeLock = ReentrantLock() // Serializes calls into the native receiver
    /**
     * Incremented once per processed epoch and passed with every GNSS measurement of that epoch.
     */
    private var epochCount: Int = 0

    fun createNativeHandle() {
        nativeLock.withLock {
            receiver.createNativeHandle()
        }
    }

    fun releaseNativeHandle() {
        ZLogger.d("GalvilorRealtimeSDK", "RtReceiver release start")
        nativeLock.withLock {
            receiver.releaseNativeHandle()
        }
        ZLogger.d("GalvilorRealtimeSDK", "RtReceiver release end")
    }

    fun bufferReceiverPosition(location: Location) {
        // The arrival time is taken here, on the producer thread, and later compared with
        // tickNanos from SystemClock.elapsedRealtimeNanos-based ticks.
        locationBuffer.add(Pair(location, SystemClock.elapsedRealtimeNanos()))
    }

    fun bufferGnssMeasurements(gnssEvent: GnssMeasurementsEvent) {
        gnssBuffer.add(Pair(gnssEvent, SystemClock.elapsedRealtimeNanos()))
    }

    fun bufferSensorEvent(event: GalvilorSensorEvent) {
        sensorBuffer.add(event)
    }

    /**
     * Returns the oldest queued event with its arrival time, or null when the queue is empty.
     */
    fun popGnssBufferIfNotEmpty(): Pair<GnssMeasurementsEvent, Long>? {
        return if (gnssBuffer.isNotEmpty())
            gnssBuffer.poll()!!
        else
            null
    }

    fun popAndroidLocationBufferIfNotEmpty(): Pair<Location, Long>? {
        return if (locationBuffer.isNotEmpty())
            locationBuffer.poll()!!
        else
            null
    }

    /**
     * Pops the head only if it has waited more than 1.1 s. With arrival at 5_000_000_000 ns and
     * tick 6_200_000_000, the wait is 1.2 s, so it pops. At tick 6_000_000_000 the wait is 1.0 s,
     * so the result is null and the item stays. Only the head is examined.
     */
    fun popGnssBufferIfAgedAndNotEmpty(tickNanos: Long): Pair<GnssMeasurementsEvent, Long>? {
        return if (gnssBuffer.isNotEmpty()) {
            val item: Pair<GnssMeasurementsEvent, Long> = gnssBuffer.peek()
            if (tickNanos - item.second > 1_100_000_000L) {
                gnssBuffer.poll()!!
            }
            else {
                null
            }
        } else {
            null
        }
    }

    /**
     * The same 1.1 s aging rule as for GNSS events, applied to the location queue.
     */
    fun popAndroidLocationBufferIfAgedAndNotEmpty(tickNanos: Long): Pair<Location, Long>? {
        return if (locationBuffer.isNotEmpty()) {
            val item: Pair<Location, Long> = locationBuffer.peek()
            if (tickNanos - item.second > 1_100_000_000L) {
                locationBuffer.poll()!!
            }
            else {
                null
            }
        } else {
            null
        }
    }

    /**
     * Runs in three phases: the sensor batch, then GNSS epoch selection, then dispatch. Listener
     * callbacks happen after the receiver calls and outside the lock, in the order pose, location,
     * then private event. tickNanos is used for aging and is passed to every sensor observation.
     */
    fun step(tickNanos: Long, nextEpochDeadline: Long?): StepResult {
        var poseEvent: GalvilorPoseEvent? = null
        if (sensorBuffer.isNotEmpty()) {
            // Snapshots and empties the sensor queue, so each event is handled in exactly one
            // step.
            val sensorEvents = sensorBuffer.toList()
            sensorBuffer.clear()
            // Sorting by timestamp makes a Gravity event affect only rotation events that come
            // after it in this batch or in later steps.
            val events = sensorEvents.sortedBy { event -> event.timestamp }
            val pseudoSensorEvents = mutableListOf<GalvilorPseudoSensorEvent>()

            poseEvent = GalvilorPoseEvent(
                status = null,
                sensorEvents=events,
                pseudoSensorEvents=pseudoSensorEvents,
                yprWithTimestamp=null,
                headingDegWithTimestamp=null
            )
            nativeLock.withLock {
                // The status is read before this batch is observed, so it reflects the receiver
                // state from before the step.
                poseEvent.status = receiver.getReceiverStatus()
                events.forEach { event ->
                    when (event.type) {
                        // getOrientation returns azimuth, pitch and roll in radians. They are
                        // converted to degrees, so yaw lies between -180 and 180.
                        GalvilorSensorType.RotationVector -> {
                            val rotationMatrix = FloatArray(9)
                            val rotationVector = event.values
                            SensorManager.getRotationMatrixFromVector(
                                rotationMatrix,
                                rotationVector
                            )
                            // Convert to euler angles
                            val eulerAngles = FloatArray(3)
                            SensorManager.getOrientation(rotationMatrix, eulerAngles)
                            val oYaw = Math.toDegrees(eulerAngles[0].toDouble())
                            val oPitch = Math.toDegrees(eulerAngles[1].toDouble())
                            val oRoll = Math.toDegrees(eulerAngles[2].toDouble())
                            orientationYprDeg = doubleArrayOf(oYaw, oPitch, oRoll)

                            // A later RotationVector in the same batch overwrites this, so only
                            // the newest reaches the receiver as GalvilorOrientationDeg.
                            poseEvent.yprWithTimestamp =
                                Pair(orientationYprDeg, event.timestamp)

                            // Heading comes from the rotation vector only when fused orientation
                            // is disabled, and only once a gravity reading exists.
                            if (!useFusedOrientation) {
                                gravityValues?.let { gravity ->
                                    val heading =
                                        computeHeadingFromPosture(rotationVector, gravity)
                                    poseEvent.headingDegWithTimestamp =
                                        Pair(heading, event.timestamp)
                                }
                            }

                            pseudoSensorEvents.add(
                                GalvilorPseudoSensorEvent(
                                    timestamp = event.timestamp,
                                    type = GalvilorPseudoSensorType.OrientationDeg,
                                    values = orientationYprDeg
                                )
                            )
                        }

                        // Produces only a GameOrientationDeg pseudo-event. Yaw from this sensor
                        // sets no yprWithTimestamp and no heading.
                        GalvilorSensorType.GameRotationVector -> {
                            val rotationMatrix = FloatArray(9)
                            val rotationVector = event.values
                            SensorManager.getRotationMatrixFromVector(
                                rotationMatrix,
                                rotationVector
                            )
                            val eulerAngles = FloatArray(3)
                            SensorManager.getOrientation(rotationMatrix, eulerAngles)
                            val oYaw = Math.toDegrees(eulerAngles[0].toDouble())
                            val oPitch = Math.toDegrees(eulerAngles[1].toDouble())
                            val oRoll = Math.toDegrees(eulerAngles[2].toDouble())
                            orientationYprDeg = doubleArrayOf(oYaw, oPitch, oRoll)
                            pseudoSensorEvents.add(
                                GalvilorPseudoSensorEvent(
                                    timestamp = event.timestamp,
                                    type = GalvilorPseudoSensorType.GameOrientationDeg,
                                    values = orientationYprDeg
                                )
                            )
                        }

                        GalvilorSensorType.Gravity -> {
                            // Kept as-is. It is not passed to the receiver separately from the raw
                            // sensor observation below.
                            gravityValues = event.values
                        }

                        // When useFusedOrientation is true, this is the only heading source. It
                        // uses the same posture computation with the fused rotation values.
                        GalvilorSensorType.FusedRotationVector -> {
                            if (useFusedOrientation) {
                                gravityValues?.let { gravity ->
                                    val heading =
                                        computeHeadingFromPosture(event.values, gravity)
                                    poseEvent.headingDegWithTimestamp =
                                        Pair(heading, event.timestamp)
                                }
                            }
                        }

                        else -> {}
                    }
                }

                // Pass sensor events to the native receiver
                for (sensorEvent in poseEvent.sensorEvents) {
                    // Raw events are observed in timestamp order, with float values widened to
                    // doubles.
                    receiver.observeSensor(
                        sensorEvent.timestamp,
                        tickNanos,
                        sensorEvent.type,
                        sensorEvent.values.map { it.toDouble() }.toDoubleArray()
                    )
                }
                // Then come the pseudo-events derived above, in the order they were created.
                for (sensorEvent in poseEvent.pseudoSensorEvents) {
                    receiver.observeSensor(
                        sensorEvent.timestamp,
                        tickNanos,
                        sensorEvent.type,
                        sensorEvent.values
                    )
                }
                // Holds only the last RotationVector of the batch, so one GalvilorOrientationDeg
                // observation is passed per step.
                poseEvent.yprWithTimestamp?.let {
                    receiver.observeSensor(
                        it.second,
                        tickNanos,
                        GalvilorPseudoSensorType.GalvilorOrientationDeg,
                        it.first
                    )
                }
                poseEvent.headingDegWithTimestamp?.let {
                    // The heading is sent as a one-element array, for example 270.0 for a device
                    // axis pointing west.
                    receiver.observeSensor(
                        it.second,
                        tickNanos,
                        GalvilorPseudoSensorType.GalvilorHeading,
                        doubleArrayOf(it.first.toDouble())
                    )
                }
            }
        }

        // Called only when canAdvance is false, so at least one buffer is empty and at most one of
        // the two pops can return an item. That is why the assertion holds. An aged GNSS event
        // popped here leaves the queue without being processed. After the first pair has been
        // seen, this always returns null.
        fun dispatchLocationOnly(
            tickNanos: Long,
        ): GalvilorPrivateGnssEvent? {
            if (awaitingFirstPair) {
                val android = popAndroidLocationBufferIfAgedAndNotEmpty(tickNanos)
                val gnss = popGnssBufferIfAgedAndNotEmpty(tickNanos)
                assert(!(gnss != null && android != null))
                if (android != null) {
                    // Only the Android location, its position and its horizontal accuracy are
                    // filled in. The GNSS fields stay null.
                    val locationEvent = GalvilorPrivateGnssEvent(
                        null,
                        null,
                        null,
                        android.first,
                        GalvilorLocation(
                            latitude = android.first.latitude,
                            longitude = android.first.longitude,
                            altitude = android.first.altitude
                        ),
                        android.first.accuracy.toDouble(),
                        null,
                        null,
                        null
                    )
                    locationEvent.status = receiver.getReceiverStatus()
                    ZLogger.w("STEP", "Dispatching android location event rt_receiver update: we have not yet observed an epoch with both android location and (valid or invalid) raw observations")
                    return locationEvent
                }
            }
            return null
        }

        val canAdvance = locationBuffer.isNotEmpty() && gnssBuffer.isNotEmpty()
        // A null deadline never expires. With a deadline of 10_000_000_000 ns, a tick of exactly
        // 10_000_000_000 already counts as expired.
        val deadlineExpired = nextEpochDeadline != null && tickNanos >= nextEpochDeadline
        val result = StepResult(null, null, false)
        var privateEvent: GalvilorPrivateGnssEvent? = null
        // Pops one event of each kind. Older extras stay queued for later steps, so each step
        // advances at most one epoch.
        if (canAdvance) {
            awaitingFirstPair = false
            ZLogger.w("STEP", "Observed gnss and android location event(s)")
            val gnssBufferTick = popGnssBufferIfNotEmpty()
            val androidLocationBufferTick = popAndroidLocationBufferIfNotEmpty()
            result.observedGnssDataAtNanos = gnssBufferTick?.second
            result.observedAndroidLocationAtNanos = androidLocationBufferTick?.second
            privateEvent = processEpoch(
                gnssBufferTick?.first,
                androidLocationBufferTick?.first
            )
            result.didAdvanceReceiverState = true
        } else if (deadlineExpired) {
            val gnssBufferTick = popGnssBufferIfNotEmpty()
            val androidLocationBufferTick = popAndroidLocationBufferIfNotEmpty()
            result.observedGnssDataAtNanos = gnssBufferTick?.second
            result.observedAndroidLocationAtNanos = androidLocationBufferTick?.second
            ZLogger.w("STEP", "Missed deadline while waiting for event")
            privateEvent = processEpoch(
                gnssBufferTick?.first,
                androidLocationBufferTick?.first
            )
            result.didAdvanceReceiverState = true
        } else {
            result.observedGnssDataAtNanos = null
            result.observedAndroidLocationAtNanos = null
            result.didAdvanceReceiverState = false
            ZLogger.w("STEP", "Waiting for gnss/android location event(s)")
            privateEvent = dispatchLocationOnly(tickNanos)
        }

        // The location event is built only in steps that had sensor input. stepSensor runs after
        // any GNSS epoch of the same step.
        if (poseEvent != null) {
            var locationEvent: GalvilorLocationEvent
            nativeLock.withLock {
                receiver.stepSensor()
                val status = receiver.getReceiverStatus()
                // The receiver's array is ordered longitude, latitude, altitude.
                val position = receiver.getPosition()?.let {
                    GalvilorLocation(
                        latitude = it[1],
                        longitude = it[0],
                        altitude = it[2]
                    )
                }
                locationEvent = GalvilorLocationEvent(
                    status,
                    position,
                    receiver.getPositionUncertainty()
                )
            }
            gnssEventProcessorListener.onPoseChanged(poseEvent)
            gnssEventProcessorListener.onLocationDataChanged(locationEvent)
        }
        // Sent last, so listeners see the pose and location updates of this step before the epoch
        // result.
        if (privateEvent != null) {
            gnssEventProcessorListener.onInternalDataChanged(privateEvent)
        }
        return result
    }

    /**
     * Either argument may be null. Each missing input is reported to the receiver explicitly
     * before stepGnss, so every call advances exactly one epoch.
     */
    private fun processEpoch(
        gnssEvent: GnssMeasurementsEvent?,
        androidLocation: Location?
    ): GalvilorPrivateGnssEvent {
        val newEvent = GalvilorPrivateGnssEvent(null, gnssEvent, null, androidLocation, null, null, null, null, null)
        nativeLock.withLock {
            epochCount += 1
            androidLocation?.let {
                val androidGalvilorLocation = GalvilorLocation(
                    latitude = it.latitude,
                    longitude = it.longitude,
                    altitude = it.altitude
                )
                // Passes the fix's own elapsedRealtimeNanos, not the arrival time recorded in the
                // buffer.
                receiver.observeReceiverPosition(
                    androidGalvilorLocation.toDoubleArray(),
                    it.elapsedRealtimeNanos,
                    it.accuracy.toDouble(),
                    it.speed.toDouble(),
                    it.speedAccuracyMetersPerSecond.toDouble()
                )
            } ?: run {
                receiver.observeEpochWithoutReceiverPosition()
            }
            // Stays false if there is no event, no measurements, or every observeAndroidGnss call
            // returned false.
            var useGnssTick = false
            // Fetched once per epoch and shared by all its measurements. It is consumed only when
            // stepGnss reports true.
            val integrityToken = PlayIntegrityTokenManager.getToken()
            gnssEvent?.measurements
                ?.forEach {
                    // Every measurement is observed, even after one has been accepted
                    useGnssTick = receiver.observeAndroidGnss(
                        epochCount,
                        gnssEvent.clock,
                        it,
                        Build.MODEL,
                        integrityToken
                    ) || useGnssTick
                }
            // In both the no-event case and the all-rejected case, the receiver is told the epoch
            // has no GNSS data. Only the log message differs.
            if (!useGnssTick) {
                if (gnssEvent == null) {
                    ZLogger.d("STEP", "rtReceiverJniWrapper.observeEpochWithoutGnssEvent with no gnss event")
                }
                else {
                    ZLogger.d("STEP", "rtReceiverJniWrapper.observeEpochWithoutGnssEvent with all gnss events filtered")
                }

                receiver.observeEpochWithoutGnssEvent()
            }
            if (receiver.stepGnss()) {
                PlayIntegrityTokenManager.consumeToken()
            }
            // The position may be null, in which case location stays null on the event.
            val position = receiver.getPosition()
            position?.let {
                // Index 1 is latitude and index 0 longitude, matching the GalvilorLocation built
                // below.
                ZLogger.d("STEP", "Latitude: ${it[1]}")
                ZLogger.d("STEP", "Longitude: ${it[0]}")
                newEvent.location = GalvilorLocation(
                    latitude = it[1],
                    longitude = it[0],
                    altitude = it[2]
                )

            }
            // Uncertainty, status and state logs are read after stepGnss, so they describe the
            // updated state.
            newEvent.uncertaintyMeters = receiver.getPositionUncertainty()
            newEvent.status = receiver.getReceiverStatus()
            newEvent.stateLogs = receiver.getReceiverStateLogs()
            // Uses the current wall-clock time, not the epoch's time. Milliseconds into the GPS
            // week are divided by 1000.0, so 18000 ms becomes 18.0.
            val signalPredictionEpochUtcSeconds = utcTimeMillisToTimeSinceGpsWeekMillis(System.currentTimeMillis()) / 1000.0
            // A result whose values are all NaN becomes null. An empty map also gives null,
            // because all() is true on an empty collection.
            newEvent.satelliteElevations = receiver.computeSatelliteElevations(signalPredictionEpochUtcSeconds)?.takeUnless { it.values.all { it.isNaN() } }

            // Both L1 and L5 maps are fetched only when enabled at construction.
            if (enableSphMaps) {
                newEvent.sphL1Map = receiver.getSphMap("L1")
                newEvent.sphL5Map = receiver.getSphMap("L5")
            }
        }
        return newEvent
    }

    companion object {
        /**
         * Computes the compass heading (0=North, 90=East) of a device axis chosen
         * from the gravity vector, projected through the device rotation matrix.
         */
        fun computeHeadingFromPosture(rotationVector: FloatArray, gravity: FloatArray): Float {
            // The matrix rotates device coordinates into the East, North, Up world frame.
            val rm = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(rm, rotationVector)

            // Gravity vector in Device Frame (X, Y, Z)
            val gx = gravity[0]
            val gy = gravity[1]
            val gz = gravity[2]

            // Determine the reference axis in Device Frame based on posture
            // Default is Y
            var upX = 0f
            var upY = 1f
            var upZ = 0f
            val threshold = 6.86f // Gravity is ~9.8. 6.86 implies ~45 degree tilt.

            // Flat means |gz| above the threshold. For example, gravity (0, 9.8, 0.5) fails that
            // test but passes |gy| > 6.86, so the -Z axis is used.
            if (abs(gz) > threshold) {
                // Lying flat: keep Y
                Log.d("DevicePosture", "Use Y")
            } else if (abs(gy) > threshold) {
                // Held upright: use -Z
                upX = 0f
                upY = 0f
                upZ = -1f
                Log.d("DevicePosture", "Use negative Z")
            } else {
                Log.d("DevicePosture", "Unknown, use Y")
            }

            // Map the device axis to the Earth frame (East, North, Up)
            val worldX = (rm[0] * upX) + (rm[1] * upY) + (rm[2] * upZ)
            val worldY = (rm[3] * upX) + (rm[4] * upY) + (rm[5] * upZ)
            val worldZ = (rm[6] * upX) + (rm[7] * upY) + (rm[8] * upZ)

            // Compute Heading
            // atan2(East, North)
            var heading = Math.toDegrees(atan2(worldX.toDouble(), worldY.toDouble())).toFloat()
            // Maps atan2's range of -180 to 180 into 0 to 360. East (1, 0) gives 90, and west (-1,
            // 0) gives -90, which becomes 270.
            if (heading < 0) heading += 360f
            return heading
        }
    }

    /**
     * Each method is called from step on the thread that calls step.
     */
    interface GnssEventProcessorListener {
        fun onPoseChanged(poseEvent: GalvilorPoseEvent)
        fun onInternalDataChanged(internalData: GalvilorPrivateGnssEvent)
        fun onLocationDataChanged(locationEvent: GalvilorLocationEvent)
    }
}
