/*
 * Collects Android location fixes, raw GNSS measurements and sensor readings, and buffers them
 * into a GnssEventProcessor. A solver loop on its own thread steps that processor about every 100
 * ms. Each result the processor reports back goes at once to the realtime listeners on the
 * reporting thread. It is also pushed into a conflated channel, which a separate dispatcher thread
 * drains for the normal listeners. start, stop and shutDown queue their work on a control scope
 * under one mutex, so start and stop sequences never interleave; the clients are rebuilt on stop
 * so the same instance can start again.
 */
package xyz.galvilor.sdk.v2

import android.Manifest
import android.content.Context
import android.location.GnssMeasurementsEvent
import android.location.Location
import android.location.LocationListener
import android.os.SystemClock
import android.util.Log
import androidx.annotation.RequiresPermission
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.galvilor.sdk.internal.ZLogger
import xyz.galvilor.sdk.v2.apis.PlayIntegrityTokenManager
import xyz.galvilor.sdk.v2.data.GnssEventProcessor
import xyz.galvilor.sdk.v2.data.GalvilorLocationClient
import xyz.galvilor.sdk.v2.data.GalvilorSensorClient
import xyz.galvilor.sdk.v2.data.prepareSolverFiles
import xyz.galvilor.sdk.v2.model.SensorCallbacks
import xyz.galvilor.sdk.v2.model.GalvilorLocationEvent
import xyz.galvilor.sdk.v2.model.GalvilorPoseEvent
import xyz.galvilor.sdk.v2.model.GalvilorPrivateGnssEvent
import xyz.galvilor.sdk.v2.model.GalvilorSensorEvent
import xyz.galvilor.sdk.v2.model.GalvilorSensorType

/** Manages tracking of position and state and estimates for measurements across a track.
 */
public class GalvilorRealtimeSDK(private val context: Context) : GnssMeasurementsEvent.Callback(),
    GnssEventProcessor.GnssEventProcessorListener, LocationListener {
    /**
     * True from the end of a successful doStart until doStop finishes, after the solver has been
     * joined. doStart returns early when it is already true and doStop returns early when it is
     * false, so repeated start or stop requests are ignored.
     */
    private val runningState = MutableStateFlow(false)

    /**
     * Read-only view of the running flag. Because start and stop only queue their work, this can
     * still show the old value right after either call returns.
     */
    public val isRunning: StateFlow<Boolean> get() = runningState

    /**
     * Logcat output is switched on only when the host package is in the companion set, and the
     * token manager is initialized once per construction, before any start.
     */
    init {
        if (context.packageName in DEBUG_LOG_WHITELIST) {
            ZLogger.disableLogcat = false
        }
        PlayIntegrityTokenManager.initialize(context)
    }

    /**
     * Assigned in doStart and read from the location, GNSS and solver threads. It is cleared only
     * by releaseGnssEventProcessor at the end of the solver job, so location and GNSS callbacks
     * that arrive afterwards turn into no-ops through the safe call.
     */
    private var processor: GnssEventProcessor? = null
    public val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Replaced each time registerGnssSolverTicker runs and set to null only after
     * unregisterGnssSolverTicker has joined the job.
     */
    private var solverJob: Job? = null
    private var dispatcherJob: Job? = null

    // Copy-on-write, so a listener may be added or removed, even from inside a callback, while
    // another thread hands out events.
    private val normalListeners = CopyOnWriteArrayList<GalvilorEventListener>()
    private val realtimeListeners = CopyOnWriteArrayList<GalvilorEventListener>()
    /**
     * CONFLATED keeps just the newest event, so trySend never suspends the processor's callback.
     * If the dispatcher falls behind, older events are overwritten, and normal listeners may skip
     * intermediate events that realtime listeners all receive.
     */
    internal val internalEventBus = Channel<GalvilorPrivateGnssEvent>(Channel.CONFLATED)
    internal val locationEventBus = Channel<GalvilorLocationEvent>(Channel.CONFLATED)
    internal val poseEventBus = Channel<GalvilorPoseEvent>(Channel.CONFLATED)

    // Top-level control scope for start/stop sequencing (on the IO dispatcher).
    private val controlScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Ensures only one doStart/doStop runs at a time.
    private val stateMutex = Mutex()

    // Manages location updates. Re-created in doStop() after shutDownThreads().
    private var locationClient = GalvilorLocationClient(context)

    // Manages sensor updates. Re-created in doStop() after shutDownThreads().
    private var sensorClient = GalvilorSensorClient(context)

    /**
     * Cached once and passed to each new GnssEventProcessor as appName.
     */
    private val packageName: String = context.packageName

    /**
     * Cancels any earlier jobs without waiting, then builds two fresh single-thread executors.
     * Each job closes its own executor in its finally block, so cancelling a job is what frees its
     * thread.
     */
    private fun registerGnssSolverTicker() {
        solverJob?.cancel()
        dispatcherJob?.cancel()
        val dispatcherExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "Galvilor-Dispatcher-Thread") }
        val dispatcherContext = dispatcherExecutor.asCoroutineDispatcher()
        dispatcherJob = CoroutineScope(dispatcherContext).launch {
            try {
                while(isActive) {
                    // Each pass waits for whichever channel has an event and handles exactly one
                    // event. select is biased toward the first clause, so when several channels
                    // are ready, the GNSS event is taken before location and pose.
                    select<Unit> {
                        internalEventBus.onReceive { event ->
                            processGalvilorGnssEvent(event, normalListeners)
                        }
                        locationEventBus.onReceive { event ->
                            processGalvilorLocationEvent(event, normalListeners)
                        }
                        poseEventBus.onReceive { event ->
                            processGalvilorPoseEvent(event, normalListeners)
                        }
                    }
                }
            } finally {
                // The finally block runs on cancellation as well, so the dispatcher thread is
                // released whenever the job ends.
                dispatcherContext.close()
                dispatcherExecutor.shutdown()
                ZLogger.d("GalvilorRealtimeSDK", "Galvilor-Dispatcher-Thread shutdown")
            }
        }
        val solverExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "Galvilor-Solver-Thread") }
        val solverContext = solverExecutor.asCoroutineDispatcher()
        solverJob = CoroutineScope(solverContext).launch {
            try {
                // The native handle is created on the solver thread, and the finally block below
                // releases it on that same thread.
                processor?.createNativeHandle()
                // Each observation opens a 1100 ms window. The solver is asked to close an epoch
                // once both windows have ended, and it is ticked every 100 ms.
                val solverBufferDuration = 1100.milliseconds
                val solverInterval = 100.milliseconds
                var gnssBufferEndNanoseconds: Long? = null
                var locationBufferEndNanoseconds: Long? = null
                while(isActive) {
                    val tickStart = SystemClock.elapsedRealtimeNanos()
                    // There is no deadline until both ends are known. Example: GNSS observed at
                    // 10.0 s and a location at 10.2 s give ends of 11.1 s and 11.3 s, so the
                    // deadline is 11.3 s, expressed in elapsed-realtime nanoseconds.
                    var nextDeadline: Long? = if(gnssBufferEndNanoseconds != null && locationBufferEndNanoseconds != null) {
                        maxOf(gnssBufferEndNanoseconds, locationBufferEndNanoseconds)
                    } else {
                        null
                    }
                    // The tick's start time serves as "now" for the step. The result is null when
                    // processor has already been cleared.
                    val result = processor?.step(tickStart, nextEpochDeadline = nextDeadline)
                    val tickEnd = SystemClock.elapsedRealtimeNanos()
                    if(result != null && result.didAdvanceReceiverState) {
                        val observedGnssDataAtNanos = result.observedGnssDataAtNanos
                        val observedAndroidLocationAtNanos = result.observedAndroidLocationAtNanos
                        // The buffer ends move only when the step advanced the receiver state. A
                        // new GNSS observation resets the end to that time plus 1100 ms; otherwise
                        // the previous end is pushed forward by one second, e.g. 11.1 s becomes
                        // 12.1 s.
                        gnssBufferEndNanoseconds = if(observedGnssDataAtNanos != null) {
                            observedGnssDataAtNanos + solverBufferDuration.inWholeNanoseconds
                        } else {
                            gnssBufferEndNanoseconds!! + 1.seconds.inWholeNanoseconds
                        }
                        locationBufferEndNanoseconds = if(observedAndroidLocationAtNanos != null) {
                            observedAndroidLocationAtNanos + solverBufferDuration.inWholeNanoseconds
                        } else {
                            locationBufferEndNanoseconds!! + 1.seconds.inWholeNanoseconds
                        }
                    }
                    val timeElapsed = tickEnd - tickStart
                    val timeElapsedMilliseconds = timeElapsed.nanoseconds.toDouble(DurationUnit.MILLISECONDS)
                    ZLogger.d("STEP", "tick elapsedMilliseconds: $timeElapsedMilliseconds: stepDidObserveAndroidLocation: ${result?.observedAndroidLocationAtNanos != null} stepDidObserveGnssLocation: ${result?.observedGnssDataAtNanos != null} nextEpochDeadline: $nextDeadline")
                    // Sleeps for whatever is left of the 100 ms interval. Example: a 30.4 ms step
                    // gives 69.6, which truncates to a 69 ms delay. A 130 ms step gives -30, which
                    // is coerced to 0, so the next tick starts immediately.
                    val millisecondsRemainder = (solverInterval.inWholeMilliseconds - timeElapsedMilliseconds).toLong().coerceAtLeast(0L)
                    delay(millisecondsRemainder)
                }
            } finally {
                // Releasing here ties the native handle's lifetime to the solver job, so
                // cancelAndJoin in unregisterGnssSolverTicker returns only after the handle is
                // gone.
                releaseGnssEventProcessor()
                solverContext.close()
                solverExecutor.shutdown()
                ZLogger.d("GalvilorRealtimeSDK", "Galvilor-Solver-Thread shutdown")
            }
        }
    }

    /**
     * The field is cleared before the handle is released, so later callbacks see null instead of a
     * processor whose handle is being freed.
     */
    private fun releaseGnssEventProcessor() {
        processor?.let {
            this.processor = null
            it.releaseNativeHandle()
        }
    }

    /**
     * cancelAndJoin waits for each job's finally block. When this returns, the solver thread, its
     * native handle and the dispatcher thread are all shut down, in that order.
     */
    private suspend fun unregisterGnssSolverTicker() {
        solverJob?.cancelAndJoin()
        solverJob = null
        ZLogger.d("GalvilorRealtimeSDK", "Galvilor-Solver-Thread Job stopped")
        dispatcherJob?.cancelAndJoin()
        dispatcherJob = null
        ZLogger.d("GalvilorRealtimeSDK", "Galvilor-Dispatcher-Thread Job stopped")
    }

    // Called with stateMutex held.
    private fun doStart(
        sensorSamplePeriodOverride: Int?,
        suplServerName: String?,
        suplCorrectionMode: SuplCorrectionModes?,
        ensembleMode: Boolean,
        traceId: String?,
        enableSphMaps: Boolean,
        useFusedOrientation: Boolean,
    ) {
        // The companion flag makes the library load and file preparation happen once for all
        // instances. It is set only after both succeed, so a throw leaves it false and the next
        // start tries again.
        if(!hasInitialized) {
            ZLogger.d("GalvilorRealtimeSDK", "Load galvilorLib")
            System.loadLibrary("galvilorLib")

            ZLogger.d("GalvilorRealtimeSDK", "Preparing Solver Files")
            prepareSolverFiles(context, ZLogger.disableLogcat)

            hasInitialized = true
        }


        // Checked after the one-time setup, so even an ignored start can trigger the library load.
        if(runningState.value) {
            ZLogger.d("GalvilorRealtimeSDK", "Start called while SDK running")
            return
        }

        // A null server name or correction mode falls back to fixed defaults. A null traceId gets
        // a random 12-character id from randomHash.
        val gnssEventProcessor = GnssEventProcessor(
            gnssEventProcessorListener = this,
            suplServerName = suplServerName ?: "pr-0",
            suplCorrectionMode = suplCorrectionMode ?: SuplCorrectionModes.GALVILOR,
            ensembleMode = ensembleMode,
            appName = packageName,
            traceId = traceId ?: randomHash(),
            enableSphMaps = enableSphMaps,
            useFusedOrientation = useFusedOrientation,
        )
        // Published before any subscription, so the first location or GNSS callback already finds
        // a processor to buffer into.
        processor = gnssEventProcessor

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to GPS Receiver Location updates")
        // This object is both the LocationListener and the GNSS measurements callback that the
        // client registers.
        locationClient.getLocationUpdates(listener = this)
        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to GnssEvents")
        locationClient.getGnssMeasurements(callback = this)

        // Subscribe to sensors
        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to Acceleration")
        // Every sensor callback writes to the local gnssEventProcessor rather than the processor
        // field. Sensor events therefore keep reaching this processor until doStop unregisters
        // them, even if the field has been cleared.
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.Accel, sensorSamplePeriodOverride)

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to Acceleration Uncalibrated")
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.UncalAccel, sensorSamplePeriodOverride)

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to Mag")
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.Mag, sensorSamplePeriodOverride)

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to Mag Uncalibrated")
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.UncalMag, sensorSamplePeriodOverride)

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to Gyro")
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.Gyro, sensorSamplePeriodOverride)

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to Gyro Uncalibrated")
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.UncalGyro, sensorSamplePeriodOverride)

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to RotationVector")
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.RotationVector, sensorSamplePeriodOverride)

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to GameRotationVector")
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.GameRotationVector, sensorSamplePeriodOverride)

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to Gravity")
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.Gravity, sensorSamplePeriodOverride)

        ZLogger.d("GalvilorRealtimeSDK", "Subscribe to FusedOrientation")
        sensorClient.getSensorEvents(object : SensorCallbacks {
            override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                gnssEventProcessor.bufferSensorEvent(sensorEvent)
            }
        }, GalvilorSensorType.FusedOrientationDeg, sensorSamplePeriodOverride)

        // Started only after every source is subscribed, and runningState becomes true only after
        // that.
        registerGnssSolverTicker()

        runningState.value = true

        ZLogger.d("GalvilorRealtimeSDK", "SDK Started")
    }

    // Called with stateMutex held.
    private suspend fun doStop() {
        if(!runningState.value) {
            Log.d("GalvilorRealtimeSDK", "Stop called while SDK not running")
            return
        }

        // Listeners are removed before the client threads shut down. A new client is then built
        // because the old one cannot be reused once its threads have stopped.
        sensorClient.apply {
            unregisterListeners()
            shutDownThreads()
        }
        // Re-create sensorClient after shutDownThreads()
        sensorClient = GalvilorSensorClient(context)

        // Inside apply, this refers to the client, so the SDK instance has to be named explicitly
        // as the callback and listener to remove.
        locationClient.apply {
            removeGnssMeasurements(callback = this@GalvilorRealtimeSDK)
            removeLocationUpdates(listener = this@GalvilorRealtimeSDK)
            shutDownThreads()
        }
        // Re-create locationClient after shutDownThreads()
        locationClient = GalvilorLocationClient(context)

        // Runs after every data source has been removed. The solver's final release therefore
        // happens once no subscriptions are feeding the processor.
        unregisterGnssSolverTicker()

        runningState.value = false

        Log.d("GalvilorRealtimeSDK", "SDK Stopped")
    }

    /**
     *  Registers sensor and location listeners and starts the solver and dispatcher jobs.
     *  Loads the native library on first use.
     *
     * @param sensorSamplePeriodOverride Optional sensor delay passed to the sensor client.
     * @param suplServerName An optional SUPL server name; defaults to "pr-0".
     * @param suplCorrectionMode An optional Supl Correction Mode; defaults to GALVILOR.
     * @param ensembleMode Flag passed to the [GnssEventProcessor].
     * @param traceId An optional trace id; a random one is used if null.
     * @param enableSphMaps Flag passed to the [GnssEventProcessor].
     * @param useFusedOrientation Flag passed to the [GnssEventProcessor]; off unless asked for.
     */
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    public fun start(
        sensorSamplePeriodOverride: Int?,
        suplServerName: String?,
        suplCorrectionMode: SuplCorrectionModes?,
        ensembleMode: Boolean,
        traceId: String? = null,
        enableSphMaps: Boolean,
        useFusedOrientation: Boolean = false
    ) {
        // Serialize with stop() and other start() calls, doing the work on the IO dispatcher.
        controlScope.launch {
            // The caller returns at once while the work runs later on the IO dispatcher. Holding
            // stateMutex means a doStart never overlaps a doStop or another doStart.
            stateMutex.withLock {
                doStart(
                    sensorSamplePeriodOverride = sensorSamplePeriodOverride,
                    suplServerName = suplServerName,
                    suplCorrectionMode = suplCorrectionMode,
                    ensembleMode = ensembleMode,
                    traceId = traceId,
                    enableSphMaps = enableSphMaps,
                    useFusedOrientation = useFusedOrientation,
                )
            }
        }
    }

    /**
     * NORMAL listeners are called on the dispatcher thread with conflated events. REALTIME
     * listeners are called for every event on whichever thread the processor reports from.
     */
    public fun requestLocationUpdates(listener: GalvilorEventListener, galvilorCallbackDispatchMode: GalvilorCallbackDispatchMode = GalvilorCallbackDispatchMode.NORMAL) {
        when(galvilorCallbackDispatchMode) {
            // The lists allow duplicates, so a listener added twice is called twice per event.
            GalvilorCallbackDispatchMode.NORMAL -> normalListeners.add(listener)
            GalvilorCallbackDispatchMode.REALTIME -> realtimeListeners.add(listener)
        }
    }

    /**
     * Removes the first matching entry from each list, so a listener added twice in one mode stays
     * registered once.
     */
    public fun removeLocationUpdates(listener: GalvilorEventListener) {
        realtimeListeners.remove(listener)
        normalListeners.remove(listener)
    }

    /**
     * Takes effect on both lists immediately, whether or not the SDK is running.
     */
    public fun removeAllLocationUpdates() {
        realtimeListeners.clear()
        normalListeners.clear()
    }


    /**
     * Unregisters listeners, shuts down the client threads and stops the solver and dispatcher jobs.
     */
    public fun stop() {
        // Queued in the same way as start, under stateMutex, so the stop takes effect only after
        // any earlier queued start has finished.
        controlScope.launch {
            stateMutex.withLock {
                doStop()
            }
        }
    }

    /**
     * Listener function for location changes.
     *
     * Buffers the receiver position in the [GnssEventProcessor].
     */
    override fun onLocationChanged(location: Location) {
        // A fix is dropped when no processor is set, that is, before start or after the solver has
        // released it.
        processor?.bufferReceiverPosition(location)
    }

    override fun onGnssMeasurementsReceived(gnssMeasurementsEvent: GnssMeasurementsEvent) {
        // Measurements are buffered only while a processor is set; otherwise they are ignored.
        super.onGnssMeasurementsReceived(gnssMeasurementsEvent)
        processor?.bufferGnssMeasurements(gnssMeasurementsEvent)
    }

    /**
     * Forwards private GNSS events to the listeners that are [GalvilorPrivateEventListener]s.
     */
    internal fun processGalvilorGnssEvent(internalData: GalvilorPrivateGnssEvent, galvilorListeners: List<GalvilorEventListener>) {
        // The same routine serves the dispatcher thread with the normal list and the processor's
        // thread with the realtime list.
        for(listener in galvilorListeners) {
            // Listeners that are not GalvilorPrivateEventListener never receive GNSS events.
            if(listener is GalvilorPrivateEventListener) {
                listener.onGalvilorPrivateGnssReceived(internalData)
            }
        }
    }

    /**
     * Every listener in the given list is called in list order. An exception thrown by one
     * listener stops delivery to the rest and escapes to the calling loop or callback.
     */
    internal fun processGalvilorPoseEvent(poseEvent: GalvilorPoseEvent, galvilorListeners: List<GalvilorEventListener>) {
        for(listener in galvilorListeners) {
            listener.onPoseChanged(poseEvent)
        }
    }

    /**
     * Same delivery rules as processGalvilorPoseEvent, with location events instead of poses.
     */
    internal fun processGalvilorLocationEvent(locationEvent: GalvilorLocationEvent, galvilorListeners: List<GalvilorEventListener>) {
        for(listener in galvilorListeners) {
            listener.onGalvilorLocationChanged(locationEvent)
        }
    }

    /**
     * Sends the event to the dispatcher channel and notifies the realtime listeners.
     */
    override fun onInternalDataChanged(internalData: GalvilorPrivateGnssEvent) {
        // The trySend result is ignored. Realtime listeners then run synchronously, so a slow one
        // holds up the processor's caller.
        internalEventBus.trySend(internalData)
        processGalvilorGnssEvent(internalData, realtimeListeners)
    }

    /**
     * Queues the newest location for normal listeners, then calls the realtime listeners
     * synchronously on the reporting thread.
     */
    override fun onLocationDataChanged(locationEvent: GalvilorLocationEvent) {
        locationEventBus.trySend(locationEvent)
        processGalvilorLocationEvent(locationEvent, realtimeListeners)
    }

    /**
     * Follows the same two-step delivery as onLocationDataChanged for pose events.
     */
    override fun onPoseChanged(poseEvent: GalvilorPoseEvent) {
        poseEventBus.trySend(poseEvent)
        processGalvilorPoseEvent(poseEvent, realtimeListeners)
    }

    /**
     * Performs the same queued, mutex-guarded doStop as stop; it does not cancel controlScope.
     */
    public fun shutDown() {
        controlScope.launch {
            stateMutex.withLock {
                doStop()
            }
        }
    }

    public companion object {
        /**
         * Host packages for which the init block turns logcat output on.
         */
        public val DEBUG_LOG_WHITELIST: Set<String> = setOf("xyz.galvilor.galvilor", "xyz.galvilor.zephrplacesapp")

        /**
         * Shared across all instances and publicly writable, so setting it to false makes the next
         * start load the library and prepare the files again.
         */
        public var hasInitialized: Boolean = false
    }
}

internal const val TAG = "GalvilorRealtimeSDK"

/**
 * Builds 12 characters drawn from the 36 lowercase letters and digits using Kotlin's default
 * Random, so ids differ only with high probability.
 */
fun randomHash(): String {
    val charPool: List<Char> = ('a'..'z') + ('0'..'9')
    return (1..12)
        .map { charPool.random() }
        .joinToString("")
}
