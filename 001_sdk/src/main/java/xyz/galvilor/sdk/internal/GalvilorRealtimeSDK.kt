/*
 * Runs a realtime positioning session. start subscribes to receiver locations, GNSS measurements,
 * network locations and ten sensor streams, buffers them all into one GnssEventProcessor, and
 * launches a solver coroutine that steps that processor on a fixed 100 ms grid. Results come back
 * through the processor-listener callbacks. They are handed straight to realtime listeners and
 * also pushed into three conflated channels, which a separate dispatcher coroutine drains for
 * normal listeners. start, stop and shutDown all run under one mutex, so subscriptions, the two
 * jobs and the running flag always change together.
 */
package xyz.galvilor.sdk.internal

import android.Manifest
import android.content.Context
import android.location.GnssMeasurementsEvent
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import androidx.annotation.RequiresPermission

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

import kotlin.time.Duration.Companion.nanoseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorEventListener
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocationEvent
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorPoseEvent
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.SuplCorrectionModes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorCallbackDispatchMode
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorPrivateEventListener
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorPrivateGnssEvent
import xyz.galvilor.sdk.internal.apis.PlayIntegrityTokenManager
import xyz.galvilor.sdk.internal.data.GnssEventProcessor
import xyz.galvilor.sdk.internal.data.GnssEventProcessor.GnssEventProcessorListener
import xyz.galvilor.sdk.internal.data.SensorCallbacks
import xyz.galvilor.sdk.internal.data.GalvilorLocationClient
import xyz.galvilor.sdk.internal.data.GalvilorSensorClient
import xyz.galvilor.sdk.internal.data.GalvilorSensorEvent
import xyz.galvilor.sdk.internal.data.GalvilorSensorType
import xyz.galvilor.sdk.internal.data.prepareSolverFiles

/**
 * One instance serves as the GNSS measurement callback and the receiver location listener given to
 * the location client, and as the processor's listener. It is the single hub between platform
 * callbacks, the processor and SDK listeners.
 */
@Suppress("DeprecatedCallableAddReplaceWith")
class GalvilorRealtimeSDK(private val context: Context) : GnssMeasurementsEvent.Callback(),
    GnssEventProcessorListener, LocationListener {

    /**
     * Runs once per instance at construction, before any start. It turns on logcat output only for
     * package names in DEBUG_LOG_WHITELIST.
     */
    init {
        if (DEBUG_LOG_WHITELIST.contains(context.packageName)) {
            ZLogger.disableLogcat = false
        }

        // Initialize App Attestation API
        PlayIntegrityTokenManager.initialize(context)
    }

    /**
     * Assigned in start and cleared in the solver job's finally block. Every callback reads it
     * with ?., so input that arrives before start or after teardown is silently dropped.
     */
    private var gnssEventProcessor: GnssEventProcessor? = null

    /**
     * Each job owns its own single-thread executor, which its finally block shuts down; both are
     * replaced on every start.
     */
    private var solverJob: Job? = null
    private var dispatcherJob: Job? = null

    /**
     * Written only inside mutex-guarded blocks. It becomes true after every subscription and the
     * ticker are in place, and false only after both jobs have been joined.
     */
    private val _running = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean>
        get() = _running
    /**
     * Normal listeners are called from the dispatcher thread. Realtime listeners are called on the
     * thread that invokes the processor-listener callbacks. Listeners stay registered across stop
     * and start. The lists are copy-on-write, so a caller may add or remove a listener, even from
     * inside a callback, while another thread hands out events.
     */
    private val galvilorNormalListeners = CopyOnWriteArrayList<GalvilorEventListener>()
    private val realtimeListeners = CopyOnWriteArrayList<GalvilorEventListener>()

    /**
     * CONFLATED keeps only the newest unread item, and trySend overwrites it without suspending.
     * If three pose events arrive before the dispatcher wakes, normal listeners get only the
     * third.
     */
    internal val internalEventBus = Channel<GalvilorPrivateGnssEvent>(Channel.CONFLATED)
    internal val locationEventBus = Channel<GalvilorLocationEvent>(Channel.CONFLATED)
    internal val poseEventBus = Channel<GalvilorPoseEvent>(Channel.CONFLATED)


    /**
     * A single thread runs start and stop coroutines one at a time in submission order; shutDown
     * queues its teardown there too, and the mutex covers all three.
     */
    private val executor = Executors.newSingleThreadExecutor(::createStartStopThread)
    private val scope = CoroutineScope(executor.asCoroutineDispatcher())

    // Lock keeps dual object threads from calling start / stop at the same time
    private val mutex = Mutex()

    private val locationClient = GalvilorLocationClient(context)
    private val sensorClient = GalvilorSensorClient(context)

    /**
     * Read once and passed to each new processor together with sdkVersion and buildHash.
     */
    private val packageName = context.packageName
    /**
     * Falls back to "unknown" both when versionName is null and when the package lookup throws.
     */
    private val appVersion = try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        packageInfo.versionName ?: "unknown"
    } catch (e: Exception) {
        "unknown"
    }

    private val sdkVersion = "0.4.10"
    private val buildHash = "8540b38"


    /**
     * The mode picks which list receives the listener. Adding the same listener twice means it
     * gets every event twice.
     */
    fun requestLocationUpdates(
        listener: GalvilorEventListener,
        callbackDispatchMode: GalvilorCallbackDispatchMode = GalvilorCallbackDispatchMode.NORMAL
    ) {
        when (callbackDispatchMode) {
            GalvilorCallbackDispatchMode.NORMAL -> galvilorNormalListeners.add(listener)
            GalvilorCallbackDispatchMode.REALTIME -> realtimeListeners.add(listener)
        }
    }

    /**
     * remove drops only the first occurrence from each list, so a listener added twice
     * needs two calls.
     */
    fun removeLocationUpdates(listener: GalvilorEventListener) {
        realtimeListeners.remove(listener)
        galvilorNormalListeners.remove(listener)
    }

    /**
     * Does not stop the session; the solver keeps running with no one to notify.
     */
    fun removeAllLocationUpdates() {
        realtimeListeners.clear()
        galvilorNormalListeners.clear()
    }

    /**
     * Returns at once; the work runs later on the start/stop thread. A call while already running
     * only logs, and its arguments are ignored. Null galvilorSupl becomes "pr-0", null
     * suplCorrectionMode becomes AUTO, and a null traceId is replaced by randomHash().
     * sensorSamplePeriodOverride is passed unchanged to every sensor subscription.
     */
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    fun start(
        sensorSamplePeriodOverride: Int?,
        galvilorSupl: String?,
        suplCorrectionMode: SuplCorrectionModes?,
        ensembleMode: Boolean,
        traceId: String? = null,
        enableSphMaps: Boolean,
        useFusedOrientation: Boolean,
        position10HzEnabled: Boolean,
        networkLocationFallbackEnabled: Boolean,
        antiSpoofEnabled: Boolean
    ) {
        scope.launch {
            mutex.withLock {
                // hasInitialized lives in the companion, so the native library load and solver
                // file preparation happen only in the first start of any instance in the process,
                // before any processor exists.
                if (!hasInitialized) {
                    ZLogger.d(TAG, "Load galvilorLib")
                    System.loadLibrary("galvilorLib")
                    ZLogger.d(TAG, "Preparing Solver Files")
                    prepareSolverFiles(context, ZLogger.disableLogcat)
                    hasInitialized = true
                }
                if (!_running.value) {
                    ZLogger.d(TAG, "GalvilorRealtimeSDK Starting")

                    val suplServerName = galvilorSupl ?: "pr-0"
                    val solverCorrectionMode = suplCorrectionMode ?: SuplCorrectionModes.AUTO
                    val sessionId = traceId ?: randomHash()
                    // The processor is built and stored in the field before any subscription, so
                    // callbacks that fire as soon as they are registered already find it.
                    val processor = GnssEventProcessor(
                        this@GalvilorRealtimeSDK,
                        suplServerName,
                        solverCorrectionMode,
                        ensembleMode,
                        packageName,
                        sessionId,
                        appVersion,
                        sdkVersion,
                        buildHash,
                        enableSphMaps,
                        useFusedOrientation,
                        position10HzEnabled,
                        networkLocationFallbackEnabled,
                        antiSpoofEnabled,
                    )
                    gnssEventProcessor = processor

                    ZLogger.d(TAG, "Subscribe to GPS Receiver Location updates")
                    // This instance is registered as the receiver location listener;
                    // networkLocationListener is registered separately so network fixes take their
                    // own path into the processor.
                    locationClient.getLocationUpdates(this@GalvilorRealtimeSDK)

                    ZLogger.d(TAG, "Subscribe to GnssEvents")
                    locationClient.getGnssMeasurements(this@GalvilorRealtimeSDK)
                    locationClient.getNetworkLocationUpdates(networkLocationListener)

                    ZLogger.d(TAG, "Subscribe to Acceleration")
                    // Each sensor callback captures the local processor rather than reading the
                    // field. Sensor events therefore keep reaching this processor until
                    // unregisterListeners in stop, even after the field is cleared.
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.Accel, sensorSamplePeriodOverride)

                    ZLogger.d(TAG, "Subscribe to Acceleration Uncalibrated")
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.UncalAccel, sensorSamplePeriodOverride)

                    ZLogger.d(TAG, "Subscribe to Mag")
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.Mag, sensorSamplePeriodOverride)

                    ZLogger.d(TAG, "Subscribe to Mag Uncalibrated")
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.UncalMag, sensorSamplePeriodOverride)

                    ZLogger.d(TAG, "Subscribe to Gyro")
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.Gyro, sensorSamplePeriodOverride)

                    ZLogger.d(TAG, "Subscribe to Gyro Uncalibrated")
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.UncalGyro, sensorSamplePeriodOverride)

                    ZLogger.d(TAG, "Subscribe to RotationVector")
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.RotationVector, sensorSamplePeriodOverride)

                    ZLogger.d(TAG, "Subscribe to GameRotationVector")
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.GameRotationVector, sensorSamplePeriodOverride)

                    ZLogger.d(TAG, "Subscribe to Gravity")
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.Gravity, sensorSamplePeriodOverride)

                    ZLogger.d(TAG, "Subscribe to FusedOrientation")
                    sensorClient.getSensorEvents(object : SensorCallbacks {
                        override fun onSensorEvent(sensorEvent: GalvilorSensorEvent) {
                            processor.bufferSensorEvent(sensorEvent)
                        }
                    }, GalvilorSensorType.FusedOrientationDeg, sensorSamplePeriodOverride)

                    // Starts the ticker only after all inputs are subscribed, and sets the flag
                    // after it, so isRunning true means data is flowing and the solver is
                    // scheduled.
                    registerGnssSolverTicker()
                    _running.value = true
                    ZLogger.d(TAG, "GalvilorRealtimeSDK Started")

                    // Only a warning; both flags still reach the processor unchanged, and whatever
                    // gives way is decided there.
                    if (networkLocationFallbackEnabled && antiSpoofEnabled) {
                        Log.w(
                            TAG,
                            "Warning: Network location fallback will be disabled while anti-spoof mode is on!",
                        )
                    }
                } else {
                    ZLogger.d(TAG, "Start called while SDK running")
                }
            }
        }
    }

    /**
     * Asynchronous like start. It tears down sensors, then location subscriptions, then joins both
     * jobs. Because the join suspends, the running flag turns false only after the solver's
     * finally block has released the native handle.
     */
    fun stop() {
        scope.launch {
            mutex.withLock {
                if (!_running.value) {
                    Log.d(TAG, "GalvilorRealtimeSDK stop called while SDK not running")
                } else {
                    sensorClient.unregisterListeners()
                    sensorClient.shutDownThreads()

                    locationClient.removeGnssMeasurements(this@GalvilorRealtimeSDK)
                    locationClient.removeLocationUpdates(this@GalvilorRealtimeSDK)
                    locationClient.removeLocationUpdates(networkLocationListener)
                    locationClient.shutDownThreads()

                    unregisterGnssSolverTicker()

                    _running.value = false
                    Log.d(TAG, "GalvilorRealtimeSDK Stopped")
                }
            }
        }
    }

    /**
     * Does the same teardown as stop, queued on the start/stop thread behind any start or stop
     * already submitted, and waits for it with runBlocking on the calling thread. The caller waits
     * for that teardown and for both jobs to finish before this returns.
     */
    fun shutDown() {
        runBlocking {
            scope.launch {
                mutex.withLock {
                    if (!_running.value) {
                        Log.d(TAG, "GalvilorRealtimeSDK stop called while SDK not running")
                    } else {
                        sensorClient.unregisterListeners()
                        sensorClient.shutDownThreads()

                        locationClient.removeGnssMeasurements(this@GalvilorRealtimeSDK)
                        locationClient.removeLocationUpdates(this@GalvilorRealtimeSDK)
                        locationClient.removeLocationUpdates(networkLocationListener)
                        locationClient.shutDownThreads()

                        unregisterGnssSolverTicker()

                        _running.value = false
                        Log.d(TAG, "GalvilorRealtimeSDK Stopped")
                    }
                }
            }.join()
        }
        // Standard ExecutorService.shutdown: the executor accepts no new tasks.
        executor.shutdown()
    }


    /**
     * Cancels any earlier jobs without waiting, then builds fresh executors. Each start gets new
     * dispatcher and solver threads, and each is released in its own job's finally block.
     */
    private fun registerGnssSolverTicker() {
        solverJob?.cancel()
        dispatcherJob?.cancel()

        val dispatcherExecutor = Executors.newSingleThreadExecutor(::createDispatcherThread)
        val dispatcher = dispatcherExecutor.asCoroutineDispatcher()
        // select takes whichever channel has an item first. Cancellation throws out of the
        // suspended select, so the finally block closes the dispatcher and stops its thread.
        dispatcherJob = CoroutineScope(dispatcher).launch {
            try {
                while (isActive) {
                    select<Unit> {
                        internalEventBus.onReceive { processGalvilorGnssEvent(it, galvilorNormalListeners) }
                        locationEventBus.onReceive { processGalvilorLocationEvent(it, galvilorNormalListeners) }
                        poseEventBus.onReceive { processGalvilorPoseEvent(it, galvilorNormalListeners) }
                    }
                }
            } finally {
                dispatcher.close()
                dispatcherExecutor.shutdown()
                ZLogger.d(TAG, "Galvilor_Dispatcher_Thread shutdown")
            }
        }


        val solverExecutor = Executors.newSingleThreadExecutor(::createSolverThread)
        val solverDispatcher = solverExecutor.asCoroutineDispatcher()
        // Alternates between two states. While pendingTick is false it waits until nextTickNanos
        // and then sets it. While true it runs one stepTick and picks the next slot. isActive is
        // checked only before waiting, so a tick in progress always completes, and cancellation
        // during delay goes straight to the finally block.
        solverJob = CoroutineScope(solverDispatcher).launch {
            try {
                // create the native handle before ticking starts
                gnssEventProcessor?.createNativeHandle()

                // fixed solver tick for running the step() function reproducively at a fixed interval (100 ms)
                val tickPeriodNanos = 100_000_000L
                // The first slot is "now". The wait branch finds it already due and snaps it one
                // period ahead, so the first tick comes about 100 ms after the loop starts.
                var nextTickNanos = SystemClock.elapsedRealtimeNanos()
                var pendingTick = false

                while (true) {
                    if (pendingTick) {
                        val tickStartNanos = SystemClock.elapsedRealtimeNanos()
                        val tickResult = gnssEventProcessor?.stepTick(tickStartNanos)
                        val tickEndNanos = SystemClock.elapsedRealtimeNanos()
                        val observedGnssDataAtNanos = tickResult?.observedGnssDataAtNanos
                        // Anchored to the previous scheduled slot, not to when the tick ended, so
                        // time spent inside stepTick does not make the grid drift.
                        var scheduledNextTickNanos = nextTickNanos + tickPeriodNanos

                        // Realigns the grid to half a period before the observed GNSS data time.
                        // For data at T, the slot becomes T-50 ms; if that is already past, the
                        // check below moves it forward in whole periods, for example to T+50 ms.
                        if (tickResult?.shouldResyncTickLoop == true && observedGnssDataAtNanos != null) {
                            scheduledNextTickNanos = observedGnssDataAtNanos - (tickPeriodNanos / 2)
                        }

                        // if a tick was late, schedule the next good one
                        val nowNanos = SystemClock.elapsedRealtimeNanos()
                        // Uses floor plus one, so the result is always strictly after now. Behind
                        // by 0 gives one period; behind by 230 ms gives 3, which is scheduled+300
                        // ms, or now+70 ms.
                        if (scheduledNextTickNanos <= nowNanos) {
                            val skippedTicks = ((nowNanos - scheduledNextTickNanos) / tickPeriodNanos) + 1
                            scheduledNextTickNanos += skippedTicks * tickPeriodNanos
                        }

                        // decide whether to log a warning if log dispatch takes too long
                        val nativeLogDispatchWarningLimitMs = 1.5
                        // Builds one debug line per tick. Step calculation time is measured from
                        // tick start, and logging time from the end of calculation; each part is
                        // added only when the processor reports it.
                        val timeNotation = mutableListOf(
                            "tick_ns=${tickStartNanos}",
                            "elapsed_ms=${(tickEndNanos - tickStartNanos) / 1_000_000.0}",
                        )

                        tickResult?.observedStepCalculationFinishedAtNanos?.let { stepCalculationFinishedAtNanos ->
                            val stepCalculationElapsedMs = (stepCalculationFinishedAtNanos - tickStartNanos) / 1_000_000.0
                            timeNotation += "elapsed_step_calc_ms=${stepCalculationElapsedMs}"

                            tickResult?.observedStepLogFinishedAtNanos?.let { stepLoggingFinishedAtNanos ->
                                val stepLoggingElapsedMs = (stepLoggingFinishedAtNanos - stepCalculationFinishedAtNanos) / 1_000_000.0
                                timeNotation += "elapsed_step_logging_ms=${stepLoggingElapsedMs}"
                                if (stepLoggingElapsedMs > nativeLogDispatchWarningLimitMs) {
                                    ZLogger.d(
                                        "STEP",
                                        "WARNING: logging falling behind: log dispatch took ${stepLoggingElapsedMs} ms",
                                    )
                                }
                            }
                        }

                        // Records whether this tick saw GNSS data and a platform location at all,
                        // not their values.
                        timeNotation += "observedGnss=${observedGnssDataAtNanos != null}"
                        timeNotation += "observedAndroidLocation=${tickResult?.observedAndroidLocationAtNanos != null}"

                        ZLogger.d("STEP", timeNotation.joinToString(" "))
                        nextTickNanos = scheduledNextTickNanos
                        pendingTick = false
                    } else if (isActive) {
                        val delayUntilNextTickNanos = nextTickNanos - SystemClock.elapsedRealtimeNanos()
                        if (delayUntilNextTickNanos > 0) {
                            delay(delayUntilNextTickNanos.nanoseconds)
                            pendingTick = true
                        } else {
                            // already too late — snap to the next due slot
                            val overdueByNanos = -delayUntilNextTickNanos
                            val skippedTicks = (overdueByNanos + tickPeriodNanos - 1) / tickPeriodNanos
                            nextTickNanos += skippedTicks * tickPeriodNanos
                        }
                    } else {
                        // Reached only when the job is cancelled while no tick is pending.
                        break
                    }
                }
            } finally {
                // Clears the field before releasing, so callbacks that read the field stop using
                // the processor before its native handle is gone.
                gnssEventProcessor?.let {
                    gnssEventProcessor = null
                    it.releaseNativeHandle()
                }
                // Closing the dispatcher and shutting down the executor from inside the job lets
                // the thread exit once this block completes.
                solverDispatcher.close()
                solverExecutor.shutdown()
                ZLogger.d(TAG, "Galvilor_Solver_Thread shutdown")
            }
        }
    }

    /**
     * Joins the solver first, so the dispatcher keeps draining channels until the solver has fully
     * stopped and released the processor. An event still unread after that is dropped, so a later
     * start does not hand it out.
     */
    private suspend fun unregisterGnssSolverTicker() {
        solverJob?.cancelAndJoin()
        solverJob = null
        ZLogger.d(TAG, "Galvilor_Solver_Thread Job stopped")

        dispatcherJob?.cancelAndJoin()
        dispatcherJob = null
        ZLogger.d(TAG, "Galvilor_Dispatcher_Thread Job stopped")
        internalEventBus.tryReceive()
        locationEventBus.tryReceive()
        poseEventBus.tryReceive()
    }


    /**
     * Like the method below, this is a no-op when no processor exists, that is before start or
     * after teardown.
     */
    fun resetSightingBuffer() {
        gnssEventProcessor?.resetSightingBuffer()
    }

    fun setShieldingDirection(azimuth: Double?) {
        gnssEventProcessor?.setShieldingDirection(azimuth)
    }

    /**
     * Receiver fixes from the platform location subscription go into the processor's
     * receiver-position buffer.
     */
    override fun onLocationChanged(location: Location) {
        gnssEventProcessor?.bufferReceiverPosition(location)
    }

    /**
     * The super call comes first; measurements are then buffered for the next solver tick, not
     * solved here.
     */
    override fun onGnssMeasurementsReceived(gnssMeasurementsEvent: GnssMeasurementsEvent) {
        super.onGnssMeasurementsReceived(gnssMeasurementsEvent)
        gnssEventProcessor?.bufferGnssMeasurements(gnssMeasurementsEvent)
    }

    /**
     * Network fixes go only to the processor's network-fallback path; the status and provider
     * callbacks deliberately do nothing.
     */
    private val networkLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            gnssEventProcessor?.updateNetworkFallbackLocation(location)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Private GNSS events reach only listeners that also implement the private listener interface;
     * plain listeners in the same list are skipped.
     */
    internal fun processGalvilorGnssEvent(
        internalData: GalvilorPrivateGnssEvent,
        listeners: List<GalvilorEventListener>
    ) {
        for (l in listeners) {
            if (l is GalvilorPrivateEventListener) {
                l.onGalvilorPrivateGnssReceived(internalData)
            }
        }
    }


    /**
     * Every listener in the list gets the pose, in registration order, on the calling thread.
     */
    internal fun processGalvilorPoseEvent(
        poseEvent: GalvilorPoseEvent,
        listeners: List<GalvilorEventListener>
    ) {
        for (l in listeners) {
            l.onPoseChanged(poseEvent)

        }
    }


    internal fun processGalvilorLocationEvent(
        locationEvent: GalvilorLocationEvent,
        listeners: List<GalvilorEventListener>
    ) {
        for (l in listeners) {
            l.onGalvilorLocationChanged(locationEvent)
        }
    }

    /**
     * Each processor callback does two things. It offers the event to the conflated channel,
     * overwriting any unread one, for normal listeners. It then calls realtime listeners
     * synchronously, so they see every event, and the processor's callback does not return until
     * they finish.
     */
    override fun onInternalDataChanged(internalData: GalvilorPrivateGnssEvent) {
        internalEventBus.trySend(internalData)
        processGalvilorGnssEvent(internalData, realtimeListeners)
    }

    override fun onLocationDataChanged(locationEvent: GalvilorLocationEvent) {
        locationEventBus.trySend(locationEvent)
        processGalvilorLocationEvent(locationEvent, realtimeListeners)
    }

    override fun onPoseChanged(poseEvent: GalvilorPoseEvent) {
        poseEventBus.trySend(poseEvent)
        processGalvilorPoseEvent(poseEvent, realtimeListeners)
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
        // Intentionally Empty
    }

    override fun onProviderDisabled(provider: String) {
        // Intentionally Empty
    }


    companion object {
        /**
         * Shared by every instance in the process and never reset, so stop and shutDown do not
         * cause the library to be loaded again.
         */
        var hasInitialized = false
        private const val TAG = "GalvilorRealtimeSDK"

        // During SDK Development it's a fairly common workflow to use adb logcat on the command line. If you want to allow
        // your app to have separate logcat logs of the SDKs internal, add your apps package name here
        val DEBUG_LOG_WHITELIST: Set<String> = setOf(
            "xyz.galvilor.galvilor",
            "xyz.galvilor.zephrplacesapp",
            "com.atakmap.android.zephrtak.plugin",
            "com.atakmap.app.civ",
        )

        /**
         * The thread names make the start/stop, dispatcher and solver threads easy to tell apart
         * in thread dumps and logs. The dispatcher and solver factories are used again for the
         * fresh executors on each start.
         */
        private fun createStartStopThread(r: Runnable): Thread {
            return Thread(r, "GalvilorRealtimeSdk_StartStop_Thread")
        }

        private fun createDispatcherThread(r: Runnable): Thread {
            return Thread(r, "Galvilor_Dispatcher_Thread")
        }

        private fun createSolverThread(r: Runnable): Thread {
            return Thread(r, "Galvilor_Solver_Thread")
        }
    }
}

/*
 * Shared log tag plus a generator of random 12-character lowercase-alphanumeric strings.
 */
internal const val TAG = "GalvilorRealtimeSDK"

internal fun randomHash(): String {
    val chars = ('a'..'z') + ('0'..'9')
    return (1..12)
        .map { chars.random() }
        .joinToString("")
}
