/*
 * Collects GNSS measurement batches, Android location fixes, network fixes and motion-sensor
 * events from caller threads into lock-free queues, and on each stepTick call drains them into the
 * native receiver wrapper, steps it and hands the results to a listener. Each tick takes at most
 * one GNSS batch and one location fix but every pending sensor event, which it sorts by timestamp
 * and turns into orientation and heading pseudo sensors before feeding them in. stepTick, the
 * background loop and the lifecycle methods call the receiver while holding receiverLock, and
 * listener callbacks run only after that lock is released. createNativeHandle must run first, and
 * it also starts a background loop that keeps the interference filters stepping when ticks stop;
 * releaseNativeHandle ends both.
 */
package xyz.galvilor.sdk.internal.data

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.SensorManager
import android.location.GnssMeasurementsEvent
import android.location.Location
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import xyz.galvilor.sdk.api.GalvilorTypes
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocation
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocationEvent
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorPoseEvent
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorPrivateGnssEvent
import xyz.galvilor.sdk.internal.ZLogger
import xyz.galvilor.sdk.internal.apis.PlayIntegrityTokenManager

/**
 * Buffers GNSS measurements, Android locations and sensor events, feeds them to the native receiver on each tick,
 * and emits the resulting private GNSS, location and pose events to the listener.
 */
class GnssEventProcessor (
    private val listener: GnssEventProcessorListener,

    suplServerName: String,
    suplCorrectionMode: GalvilorPrivateTypes.SuplCorrectionModes,
    ensembleMode: Boolean,
    appName: String,
    traceId: String,
    appVersion: String,
    sdkVersion: String,
    sdkShortSha: String,

    enableSphMaps: Boolean,
    useFusedOrientation: Boolean,
    position10HzEnabled: Boolean,
    networkLocationFallbackEnabled: Boolean,
    antiSpoofEnabled: Boolean,
) {
    /**
     * Callbacks run synchronously on the thread calling stepTick, after the receiver lock is
     * released, in the order private event, location event, pose event, and only for events
     * produced in that tick.
     */
    interface GnssEventProcessorListener {
        fun onInternalDataChanged(internalData: GalvilorPrivateTypes.GalvilorPrivateGnssEvent);
        fun onLocationDataChanged(locationEvent: GalvilorTypes.GalvilorLocationEvent)
        fun onPoseChanged(poseEvent: GalvilorTypes.GalvilorPoseEvent)
    }

    /**
     * Constructor flags copied into fields so stepTick can branch on them; position10HzEnabled and
     * antiSpoofEnabled are also passed to the native receiver.
     */
    private val sphMapsEnabled: Boolean = enableSphMaps
    private val fusedOrientationEnabled: Boolean = useFusedOrientation
    private val position10HzEnabled: Boolean = position10HzEnabled
    private val networkLocationFallbackEnabled: Boolean = networkLocationFallbackEnabled
    private val antiSpoofEnabled: Boolean = antiSpoofEnabled

    /**
     * The stored timestamp is when the fix was buffered, not the location's own
     * elapsedRealtimeNanos, which is what gets passed to the receiver as the observation time.
     */
    private val receiverPositionBuffer = ConcurrentLinkedQueue<Pair<Location, Long>>() // Val1: Location update, Val2: Observation timestamp in elapsed nanos time
    private val gnssMeasurementBuffer = ConcurrentLinkedQueue<Pair<GnssMeasurementsEvent, Long>>() // Val1: observation, Val2: timestamp in elapsed nanos time
    /**
     * Drained completely on each tick that finds it non-empty, unlike the GNSS and location
     * queues, which give up one entry per tick.
     */
    private val sensorEventBuffer = ConcurrentLinkedQueue<GalvilorSensorEvent>()
    /**
     * Replaced on every updateNetworkFallbackLocation call and never cleared; it is read only when
     * a tick's location event ends up with no receiver position.
     */
    private var networkFallbackLocation: Pair<GalvilorLocation, Long>? = null

    /**
     * Keeps the most recent Gravity event's values across ticks, so a rotation vector in a later
     * tick can still produce a heading; it stays null until the first Gravity event, and until
     * then no heading is emitted.
     */
    private var gravityVector: FloatArray? = null
    /**
     * Stays null until the first Android location is consumed by a tick; until then heading
     * normalization adds an offset of 0.
     */
    private var magneticDeclination: Float? = null
    /**
     * Replaced by a new array on each rotation or game rotation event rather than changed in
     * place, so arrays already handed to earlier pseudo events keep their values.
     */
    private var lastYawPitchRoll: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0)

    private val rtReceiver = RtReceiverJniWrapper(
        suplServerName = suplServerName,
        suplCorrectionMode = suplCorrectionMode,
        ensembleMode = ensembleMode,
        position10HzEnabled = position10HzEnabled,
        antiSpoofEnabled = antiSpoofEnabled,
        appName = appName,
        traceId = traceId,
        appVersion = appVersion,
        sdkVersion = sdkVersion,
        sdkShortSha = sdkShortSha,
    )

    /**
     * All timestamps are elapsed-realtime nanos, and each one is null when that stage had nothing
     * to report.
     */
    data class StepResult(
        var observedAndroidLocationAtNanos: Long?,
        var observedGnssDataAtNanos: Long?,

        /**
         * True when a GNSS observation was consumed in this tick.
         */
        var shouldResyncTickLoop: Boolean,
        var observedStepCalculationFinishedAtNanos: Long?,
        var observedStepLogFinishedAtNanos: Long?,
    )

    // Guards every call into the native receiver made by the tick, the watchdog loop and the handle
    // lifecycle.
    private val receiverLock = ReentrantLock()

    /**
     * Incremented once per tick under the lock before any observation is fed in, so the first tick
     * passes 1 to observeAndroidGnss.
     */
    private var tickCount = 0

    /**
     * Written on every tick, even one with no data, so the watchdog loop only acts when stepTick
     * itself stops being called. Volatile, as the watchdog loop reads it on another thread.
     */
    @Volatile
    private var lastTickElapsedNanos: Long? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var tickLoopJob: Job? = null

    /**
     * The watchdog is launched only after the native handle exists; calling this twice launches a
     * second loop and overwrites the stored job.
     */
    fun createNativeHandle() {
        receiverLock.lock()
        try {
            rtReceiver.createNativeHandle()
        } finally {
            receiverLock.unlock()
        }

        // Steps the interference filters once a second while no tick has run for more than 1.1 s.
        tickLoopJob = scope.launch {
            // Example: last tick at 10.0 s and now 11.5 s gives 1.5 s, which exceeds 1.1 s, so the
            // filters are stepped; at 10.9 s nothing happens. Nothing is stepped before the first
            // tick because lastTickElapsedNanos is still null.
            while (isActive) {
                val lastTickNanos = lastTickElapsedNanos;
                if (lastTickNanos != null) {
                    val timeSinceLastTick = (SystemClock.elapsedRealtimeNanos().toDuration(DurationUnit.NANOSECONDS) - lastTickNanos.toDuration(DurationUnit.NANOSECONDS))
                    if (timeSinceLastTick > 1.1.toDuration(DurationUnit.SECONDS)) {
                        receiverLock.lock()
                        try {
                            rtReceiver.stepInterferenceWithoutObservations()
                        } finally {
                            receiverLock.unlock()
                        }
                        ZLogger.d("GalvilorRealtimeSDK", "interference filters stepped without observations")
                    }
                }
                // Checks run about once a second, so after ticks stop the first step without
                // observations comes roughly 1.1 to 2.1 s after the last tick.
                delay(1.toDuration(DurationUnit.SECONDS))
            }
        }
    }

    /**
     * The watchdog job is cancelled first, and only then is the native handle released under the
     * lock, so a step the watchdog has begun ends before the release and none runs on the handle
     * after it.
     */
    fun releaseNativeHandle() {
        tickLoopJob?.cancel()
        ZLogger.d("GalvilorRealtimeSDK", "RtReceiver release start")
        receiverLock.lock()
        try {
            rtReceiver.releaseNativeHandle()
        } finally {
            receiverLock.unlock()
        }
        ZLogger.d("GalvilorRealtimeSDK", "RtReceiver release end")
    }

    /**
     * Buffers an Android location update together with the elapsed-realtime nanos at which it was received.
     */
    fun bufferReceiverPosition(location: Location) {
        receiverPositionBuffer.add(Pair(location, SystemClock.elapsedRealtimeNanos()))
    }


    //////////////////////////////////
    /// -- Buffering mechanisms -- ///
    //////////////////////////////////
    fun bufferGnssMeasurements(gnssEvent: GnssMeasurementsEvent) {
        gnssMeasurementBuffer.add(Pair(gnssEvent, SystemClock.elapsedRealtimeNanos()))
    }

    fun bufferSensorEvent(event: GalvilorSensorEvent) {
        sensorEventBuffer.add(event)
    }

    /**
     * Only latitude, longitude and altitude are kept, together with the fix's own elapsed-realtime
     * nanos, which the 120 s freshness check in stepTick compares against.
     */
    fun updateNetworkFallbackLocation(networkLocation: Location) {
        networkFallbackLocation = Pair(
            GalvilorLocation(
                networkLocation.latitude,
                networkLocation.longitude,
                networkLocation.altitude,
            ),
            networkLocation.elapsedRealtimeNanos,
        )
    }

    /**
     * Pulls every queued event, including ones added while draining, so one tick may see more than
     * the initial capacity of 100.
     */
    fun popSensorBuffer(): ArrayList<GalvilorSensorEvent> {
        var list = ArrayList<GalvilorSensorEvent>(100)

        var lastSensor = sensorEventBuffer.poll()
        while (lastSensor != null) {
            list.add(lastSensor)
            lastSensor = sensorEventBuffer.poll()
        }

        // Lists of zero or one element are already ordered and are returned without sorting.
        if (list.size <= 1) {
            return list
        }

        // Order the events by their timestamp.
        list.sortBy { it.timestamp }
        return list
    }

    // Pops the oldest buffered value, or null when the buffer is empty.
    fun popGnssBufferIfNotEmpty(): Pair<GnssMeasurementsEvent, Long>? {
        // Only one GNSS batch is taken per tick; if two batches arrive between ticks, the second
        // waits for the next tick.
        if (!gnssMeasurementBuffer.isEmpty()) {
            return gnssMeasurementBuffer.poll()
        }
        return null
    }

    // Pops the oldest buffered value, or null when the buffer is empty.
    fun popAndroidLocationBufferIfNotEmpty(): Pair<Location, Long>? {
        if (!receiverPositionBuffer.isEmpty()) {
            return receiverPositionBuffer.poll()
        }
        return null
    }
    /////////////////////////////////////////////////////

    /**
     * Runs one tick:
     *  1) Feeds the buffered GNSS measurements and Android location to the receiver.
     *  2) Feeds the buffered sensor events and the derived orientation/heading to the receiver.
     *  3) Steps the receiver and reads its output.
     *  4) Passes the resulting events to the listener.
     */
    fun stepTick(tickNanos: Long): StepResult {
        var maybePose: GalvilorPoseEvent? = null
        var maybeGalvilorPrivateEvent: GalvilorPrivateGnssEvent? = null
        var maybeEventOutput: GalvilorLocationEvent? = null

        var stepResult = StepResult(null, null, false, null, null)

        // Both queues are popped before the lock is taken, so an entry is consumed even if the
        // receiver later rejects it.
        val gnssObservationPair: Pair<GnssMeasurementsEvent, Long>? = popGnssBufferIfNotEmpty()
        val androidLocationPair: Pair<Location, Long>? = popAndroidLocationBufferIfNotEmpty()

        // These are buffering times, not observation times, and stay null when the queue was
        // empty.
        stepResult.observedGnssDataAtNanos = gnssObservationPair?.second
        stepResult.observedAndroidLocationAtNanos = androidLocationPair?.second

        // Resync the tick loop whenever GNSS data was consumed.
        stepResult.shouldResyncTickLoop = gnssObservationPair != null

        val gnssObservation = gnssObservationPair?.first
        val androidLocation = androidLocationPair?.first

        var observedAnyValid = false
        receiverLock.lock()
        try {
            // The Play Integrity token is read once per tick and passed with each GNSS measurement
            // of the batch.
            tickCount += 1

            // Play Integrity token passed along with every GNSS observation.
            val integrityToken = PlayIntegrityTokenManager.getToken();

            lastTickElapsedNanos = SystemClock.elapsedRealtimeNanos()

            if (gnssObservation != null) {
                val observations = gnssObservation.measurements
                // Each measurement is fed separately; a null measurement collection leaves
                // observedAnyValid false, and no private event is produced.
                observations?.forEach { measurement ->
                    val validObs = rtReceiver.observeAndroidGnss(tickNanos = tickNanos, epoch = tickCount, clock = gnssObservation.clock, measurement = measurement, deviceModel = Build.MODEL, integrityToken = integrityToken)
                    // Once any measurement is accepted the flag stays true, so one valid
                    // measurement among many is enough.
                    if (validObs) {
                        observedAnyValid = true
                    }
                }
            }

            if (androidLocation != null) {
                // Magnetic declination at the reported location, used to turn the rotation-vector heading into a true-north heading.
                val geomagneticField = GeomagneticField(
                    androidLocation.latitude.toFloat(),
                    androidLocation.longitude.toFloat(),
                    androidLocation.altitude.toFloat(),
                    androidLocation.time
                )

                // GeomagneticField takes time in milliseconds since the epoch, which Location.time
                // supplies.
                magneticDeclination = geomagneticField.declination

                val positionArr = GalvilorLocation(
                    latitude = androidLocation.latitude,
                    longitude = androidLocation.longitude,
                    altitude = androidLocation.altitude,
                ).toDoubleArray()

                // The receiver gets the fix's own elapsedRealtimeNanos as the observation time,
                // together with the tick time.
                rtReceiver.observeAndroidLocation(
                    tickNanos = tickNanos,
                    gpsLocationLLA = positionArr,
                    gpsElapsedRealtimeNanos = androidLocation.elapsedRealtimeNanos,
                    gpsPositionUncertainty = androidLocation.accuracy.toDouble(),
                    gpsSpeedMps = androidLocation.speed.toDouble(),
                    gpsSpeedUncertainty = androidLocation.speedAccuracyMetersPerSecond.toDouble()
                )
            }

        } finally {
            receiverLock.unlock()
        }

        ///////////// SENSOR EVENTS /////////////
        // Feed all sensor events buffered since the last tick to the receiver, and derive the pose from them.
        if (!sensorEventBuffer.isEmpty()) {
            // Sensor work runs only when events are pending; otherwise no pose event is emitted
            // this tick.
            var sensorEvents = popSensorBuffer()
            var poseEvent = GalvilorPoseEvent(
                null,
                null,
                null
            )

            val newPseudoSensorEvents = ArrayList<GalvilorPseudoSensorEvent>()
            receiverLock.lock()
            try {
                // The pose status is read before this tick's sensors and step are applied, so it
                // reflects the receiver's state so far.
                poseEvent.status = rtReceiver.getReceiverStatus()
                sensorEvents.forEach { event ->
                    when(event.type) {
                        GalvilorSensorType.RotationVector -> {
                            // Compute a RotationMatrix:
                            val rotationMatrix = FloatArray(9)
                            SensorManager.getRotationMatrixFromVector(
                                rotationMatrix,
                                event.values
                            )

                            // Compute yaw, pitch and roll:
                            val orientation = FloatArray(3)
                            SensorManager.getOrientation(rotationMatrix, orientation)
                            // Only RotationVector sets the pose orientation; with several in one
                            // tick, the latest timestamp wins because the list is sorted.
                            lastYawPitchRoll = doubleArrayOf(
                                Math.toDegrees(orientation[0].toDouble()),
                                Math.toDegrees(orientation[1].toDouble()),
                                Math.toDegrees(orientation[2].toDouble()),
                            )
                            // Save the last absolute orientation for each new observation
                            poseEvent.yprWithTimestamp = Pair(lastYawPitchRoll, event.timestamp)

                            // Without fused orientation, the heading comes from the rotation vector and the last gravity vector.
                            if (!fusedOrientationEnabled) {
                                val gravityVector = gravityVector;
                                if (gravityVector != null) {
                                    val headingDeg =
                                        computeHeadingDeg(event.values, gravityVector);

                                    // Add the magnetic declination to get a true-north heading.
                                    val offset = magneticDeclination ?: 0f
                                    // Example: heading 355 with declination 10 gives 725 % 360 =
                                    // 5; heading 5 with declination -12 gives 353. Adding 360
                                    // first keeps the value non-negative for offsets down to -360.
                                    val normalizedHeadingDeg =
                                        (headingDeg + offset + 360.0f) % 360.0f
                                    poseEvent.headingDegWithTimestamp = Pair(
                                        normalizedHeadingDeg,
                                        event.timestamp,
                                    )
                                }
                            }

                            val newOrientationPseudoEvent = GalvilorPseudoSensorEvent(
                                type = GalvilorPseudoSensorType.OrientationDeg,
                                timestamp = event.timestamp,
                                values = lastYawPitchRoll,
                            )
                            newPseudoSensorEvents.add(newOrientationPseudoEvent)
                        }
                        // Game rotation only feeds a GameOrientationDeg pseudo event; it still
                        // overwrites lastYawPitchRoll but does not touch the pose.
                        GalvilorSensorType.GameRotationVector -> {
                            // Game rotation vector: not referenced to magnetic north.
                            // Compute a RotationMatrix:
                            val rotationMatrix = FloatArray(9)
                            SensorManager.getRotationMatrixFromVector(
                                rotationMatrix,
                                event.values
                            )

                            // Compute yaw, pitch and roll:
                            val orientation = FloatArray(3)
                            SensorManager.getOrientation(rotationMatrix, orientation)
                            lastYawPitchRoll = doubleArrayOf(
                                Math.toDegrees(orientation[0].toDouble()),
                                Math.toDegrees(orientation[1].toDouble()),
                                Math.toDegrees(orientation[2].toDouble()),
                            )
                            val newOrientationPseudoEvent = GalvilorPseudoSensorEvent(
                                type = GalvilorPseudoSensorType.GameOrientationDeg,
                                timestamp = event.timestamp,
                                values = lastYawPitchRoll,
                            )
                            newPseudoSensorEvents.add(newOrientationPseudoEvent)
                        }
                        GalvilorSensorType.Gravity -> {
                            // Because events are sorted, a Gravity event only affects rotation
                            // vectors at the same or later timestamps in this tick and in later
                            // ticks.
                            gravityVector = event.values
                        }
                        GalvilorSensorType.FusedRotationVector -> {
                            // Fused and plain rotation-vector headings are exclusive by this flag;
                            // the fused heading is used as computeHeadingDeg returns it, in [0,
                            // 360), with no declination offset.
                            if (fusedOrientationEnabled) {
                                // The heading needs a gravity vector; without one no heading is produced.
                                if (gravityVector != null) {
                                    val headingDeg =
                                        computeHeadingDeg(event.values, gravityVector!!);

                                    poseEvent.headingDegWithTimestamp = Pair(
                                        headingDeg,
                                        event.timestamp,
                                    )
                                }
                            }
                        }
                        else -> {}
                    }
                }

                // Raw sensors go to the receiver first, in timestamp order, with float values
                // widened to doubles.
                sensorEvents.forEach { sensor ->
                    val valuesList = sensor.values.map { it.toDouble() }.toDoubleArray()
                    rtReceiver.observeSensor(sensor.timestamp, tickNanos, sensor.type, valuesList)
                }

                // Derived orientation pseudo events follow the raw sensors, one for each rotation
                // or game rotation event.
                newPseudoSensorEvents.forEach { pseudoSensor ->
                    rtReceiver.observeSensor(pseudoSensor.timestamp, tickNanos, pseudoSensor.type, pseudoSensor.values)
                }

                // Also feed the pose's orientation and heading to the receiver as pseudo sensors.
                poseEvent.yprWithTimestamp?.let {
                    // The pose's orientation and heading are fed last, once per tick, with the
                    // timestamps of the events they came from.
                    rtReceiver.observeSensor(it.second, tickNanos, GalvilorPseudoSensorType.GalvilorOrientationDeg, it.first)
                }
                poseEvent.headingDegWithTimestamp?.let {
                    rtReceiver.observeSensor(it.second, tickNanos, GalvilorPseudoSensorType.GalvilorHeading, doubleArrayOf(it.first.toDouble()))
                }

            } finally {
                receiverLock.unlock()
            }
            
            maybePose = poseEvent
        }

        // The receiver is stepped on every tick, even one with no new data.
        receiverLock.lock()
        try {
            // Step the receiver; the integrity token is consumed whenever step() returns true.
            if (rtReceiver.step()) {
                PlayIntegrityTokenManager.consumeToken()
            };
        } finally {
            receiverLock.unlock()
        }
        // The private event carries the raw GNSS batch and the Android fix of this tick; its
        // remaining fields are filled under the lock below.
        if (observedAnyValid) {
            maybeGalvilorPrivateEvent = GalvilorPrivateGnssEvent(
                null,
                gnssObservation,
                null,
                androidLocation,
                null, null, null, null, null, null, null, null, null, null, null, null, null,
            )
        }

        // A location event is produced whenever a GNSS observation was accepted, and on every tick in 10 Hz mode.
        if (observedAnyValid || position10HzEnabled) {
            maybeEventOutput = GalvilorLocationEvent(
                status = null,
                location = null,
                uncertaintyMeters = null,
            )
        }

        receiverLock.lock()
        try {
            // Enforces two rules: in 10 Hz mode every event-producing tick must carry a location
            // event, and a private event never goes out without a location event. Breaking either
            // throws out of stepTick before any listener is called.
            if (maybeGalvilorPrivateEvent != null || maybeEventOutput != null) {
                if (position10HzEnabled && maybeEventOutput == null) {
                    throw IllegalStateException(
                        "Illegal unexpected condition -- when 10hz position is enabled, " +
                                "we should output a location event each tick"
                    )
                } else if (maybeGalvilorPrivateEvent != null && maybeEventOutput == null) {
                    throw IllegalStateException(
                        "Illegal unexpected condition -- when galvilorPrivateEvent is non-null, " +
                                "user should also expect a location event (in 1hz or 10hz mode)"
                    )
                }

                // Status, position and uncertainty are read once after the step and shared by both
                // outgoing events.
                val status = rtReceiver.getReceiverStatus()
                val positionDoubleArr = rtReceiver.getPosition()
                // The receiver's position array is read as longitude at index 0, latitude at 1 and
                // altitude at 2; a null array leaves the location null, and the network fallback
                // may then fill it.
                val position = positionDoubleArr?.let {
                    GalvilorLocation(
                        latitude = it[1],
                        longitude = it[0],
                        altitude = it[2],
                    )
                }
                val uncertaintyMeters = rtReceiver.getPositionUncertainty()

                if (maybeEventOutput != null) {
                    maybeEventOutput.status = status
                    maybeEventOutput.location = position
                    maybeEventOutput.uncertaintyMeters = uncertaintyMeters
                }

                if (maybeGalvilorPrivateEvent != null) {
                    maybeGalvilorPrivateEvent.status = status
                    maybeGalvilorPrivateEvent.location = position
                    maybeGalvilorPrivateEvent.uncertaintyMeters = uncertaintyMeters

                    maybeGalvilorPrivateEvent.stateLogs = rtReceiver.getReceiverStateLogs()
                    
                    // An empty map or one whose values are all NaN is dropped to null; a single
                    // finite elevation keeps the whole map, NaNs included.
                    var maybeSatelliteElevations = rtReceiver.computeSatelliteElevationsForJamming()
                    // Only keep the elevations when at least one of them is not NaN.
                    maybeGalvilorPrivateEvent.satelliteElevations =
                        if (maybeSatelliteElevations?.values?.any { !it.isNaN() } == true) maybeSatelliteElevations else null
                    // These extra maps and scores are fetched only when enabled, so otherwise
                    // those fields stay null.
                    if (sphMapsEnabled) {
                        maybeGalvilorPrivateEvent.sphL1Map = rtReceiver.getSphMap("L1")
                        maybeGalvilorPrivateEvent.sphL5Map = rtReceiver.getSphMap("L5")
                        maybeGalvilorPrivateEvent.sphBodyMap = rtReceiver.getSphMap("BODY")
                        maybeGalvilorPrivateEvent.directionPdfL1 = rtReceiver.getDirectionPdfL1()
                        maybeGalvilorPrivateEvent.directionPdfL5 = rtReceiver.getDirectionPdfL5()
                        maybeGalvilorPrivateEvent.svOccupancyL1 = rtReceiver.getSvOccupancyL1()
                        maybeGalvilorPrivateEvent.svOccupancyL5 = rtReceiver.getSvOccupancyL5()
                        maybeGalvilorPrivateEvent.isSightingActiveL1 = rtReceiver.isSightingActiveL1()
                        maybeGalvilorPrivateEvent.isSightingActiveL5 = rtReceiver.isSightingActiveL5()
                        maybeGalvilorPrivateEvent.interferenceScore = rtReceiver.getInterferenceScore()
                    }
                }
            }
        } finally {
            receiverLock.unlock()
        }

        // Marks the end of receiver work, before listener callbacks, whose time falls between this
        // and observedStepLogFinishedAtNanos.
        stepResult.observedStepCalculationFinishedAtNanos = SystemClock.elapsedRealtimeNanos()

        if (maybeGalvilorPrivateEvent != null) {
            listener.onInternalDataChanged(maybeGalvilorPrivateEvent)
        }
        if (maybeEventOutput != null) {
            // Example: a network fix taken at 100 s elapsed is used at 190 s (90 s old) but not at
            // 230 s (130 s old). The fallback applies only with fallback enabled, anti-spoof off
            // and no receiver position.
            var lastNetworkLocation = networkFallbackLocation;

            // Without a receiver position, fall back to a network location that is less than 120 s old (not in anti-spoof mode).
            if (networkLocationFallbackEnabled && !antiSpoofEnabled && maybeEventOutput.location == null && lastNetworkLocation != null &&
                SystemClock.elapsedRealtimeNanos() - lastNetworkLocation.second < 120000000000L) {
                maybeEventOutput.location = lastNetworkLocation.first;
            }

            // The fallback only changes the event sent to the listener; the receiver never sees
            // the network fix.
            listener.onLocationDataChanged(maybeEventOutput)
        }
        if (maybePose != null) {
            listener.onPoseChanged(maybePose)
        }

        // Recorded after all callbacks return, so slow listeners lengthen the span from
        // observedStepCalculationFinishedAtNanos to this value.
        stepResult.observedStepLogFinishedAtNanos = SystemClock.elapsedRealtimeNanos()
        return stepResult
    }

    /**
     * Forwarded under the receiver lock so it cannot interleave with a tick's receiver calls.
     */
    fun resetSightingBuffer() {
        receiverLock.lock()
        try {
            rtReceiver.resetSightingBuffer()
        } finally {
            receiverLock.unlock()
        }
    }

    /**
     * A null azimuth is passed through unchanged, under the same lock as the tick.
     */
    fun setShieldingDirection(azimuth: Double?) {
        receiverLock.lock()
        try {
            rtReceiver.setShieldingDirection(azimuth)
        } finally {
            receiverLock.unlock()
        }
    }

    companion object {
        /**
         * Heading in degrees in [0, 360) from a rotation vector; the gravity vector selects which device axis is projected.
         */
        @JvmStatic
        fun computeHeadingDeg(rotationVector: FloatArray, gravityVector: FloatArray): Float {
            // The Android rotation matrix is 3x3, row-major, mapping device coordinates into the
            // world frame whose x axis points east and y axis north.
            val deviceRotationMatrix: FloatArray = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(
                deviceRotationMatrix,
                rotationVector
            );

            // Both axes are unit vectors in device coordinates; the one chosen is rotated into the
            // world frame and its horizontal direction becomes the heading.
            val forward: FloatArray = floatArrayOf(0f, 1f, 0f); // phone's top edge
            val backward: FloatArray = floatArrayOf(0f, 0f, -1f); // out of the phone's back

            val THRESHOLD_MODULUS: Float = 6.86f;

            // When gravity lies mostly along the phone's y axis but not its z axis (phone held upright),
            // project the back axis instead of the top edge.
            var directionUnit = forward
            // Example: gravity (0, 9.8, 0.5) has |z| = 0.5, not above 6.86, and |y| = 9.8 above
            // it, so the back axis is used; gravity (0, 0.3, 9.8) keeps the top edge.
            if (!(abs(gravityVector[2]) > THRESHOLD_MODULUS) &&
                (abs(gravityVector[1]) > THRESHOLD_MODULUS)
            ) {
                directionUnit = backward;
            }

            // Rotate the chosen device axis into the world frame.
            val headingRelativeBearing: FloatArray = FloatArray(3)
            // Each world component is the matrix row times the chosen axis; for the top edge this
            // picks the matrix's middle column.
            for (i in 0 until  3) {
                headingRelativeBearing[i] = deviceRotationMatrix[3 * i] * directionUnit[0] +
                        deviceRotationMatrix[3 * i + 1] * directionUnit[1] +
                        deviceRotationMatrix[3 * i + 2] * directionUnit[2];
            }

            // Angle of the projected axis from north (world y) towards east (world x).
            var angleAroundEarthZ: Float = Math.toDegrees(
                atan2(
                    headingRelativeBearing[0].toDouble(),
                    headingRelativeBearing[1].toDouble()
                )
            )
                .toFloat()

            // atan2 returns values in (-180, 180]; example: -90 becomes 270, while 0 and positive
            // angles pass through unchanged.
            if (angleAroundEarthZ < 0.0) {
                angleAroundEarthZ = 360F + angleAroundEarthZ;
            }

            return angleAroundEarthZ;
        }
    }
}

/*
 * Copies the bundled data/000-proj assets into the app's private files directory, then starts the
 * native module with that directory's absolute path and TRACE verbosity so native code can read
 * the files from disk.
 */
private external fun initializeNativeModule(
    verbosity: String,
    libProjAssetsPath: String,
    enableLogCatDisabled: Boolean
)

fun prepareSolverFiles(context: Context, enableLogCatDisabled: Boolean) {
    // Copy files in 000-proj to the app's files directory
    context.assets.list("data/000-proj")?.forEach { fileName ->
        context.assets.open("data/000-proj/$fileName").use { assetInputStream ->
            val outputFile = File(context.filesDir, fileName)
            // An existing file is kept as it is, so each asset is copied once and never overwritten.
            if (!outputFile.exists()) {
                FileOutputStream(outputFile).use { fileOutputStream ->
                    assetInputStream.copyTo(fileOutputStream)
                }
            }
        }
    }
    // Initialize the native module with the absolute path to the files directory
    initializeNativeModule(
        "TRACE", context.filesDir.absolutePath, enableLogCatDisabled
    )
}
