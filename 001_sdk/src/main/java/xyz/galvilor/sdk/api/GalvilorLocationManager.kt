/*
 * Manages one shared foreground location service: it starts, binds to, stops and restarts the
 * service, and fans location listeners out to it. All start and stop work runs as coroutines on a
 * single lifecycle thread, guarded by a mutex, so a restart always runs doStop() before launching
 * again. doStop() waits up to 5 seconds for notifyServiceDestroyed() before the next start goes
 * on. Listeners registered before the binder arrives are queued and handed over in
 * onServiceConnected(). A separate heartbeat coroutine runs while the service is up and is joined
 * on stop.
 */
package xyz.galvilor.sdk.api

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.util.Log
import androidx.annotation.RequiresPermission
import androidx.core.app.ActivityCompat
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorEventListener
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocation
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocationEvent
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.SuplCorrectionModes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorCallbackDispatchMode
import xyz.galvilor.sdk.internal.ZLogger
import xyz.galvilor.sdk.internal.service.GalvilorForegroundService
import xyz.galvilor.sdk.internal.service.GalvilorHeartbeat

object GalvilorLocationManager {

	/**
	 * Set from the binder in onServiceConnected() and cleared on unbind or disconnect; null means
	 * no bound service, so calls made through it do nothing.
	 */
	private var service: GalvilorForegroundService? = null

	/**
	 * True from bindService() until unbindAndStopService(), whether or not the binder has arrived.
	 */
	private var serviceBound = false

	/**
	 * Updated by an internal listener that is registered first on every connection. It is null
	 * until the first event, and doStop() leaves the last value in place.
	 */
	@JvmStatic
	var mostRecentLocation: GalvilorLocation? = null
		private set

	/**
	 * Listeners requested and not removed, with their dispatch mode; each connection registers all
	 * of them, so they stay across a restart. Changed and read under its own lock.
	 */
	private val pendingListeners = CopyOnWriteArrayList<Pair<GalvilorEventListener, GalvilorCallbackDispatchMode>>()
	/**
	 * Reports the requested state, not the confirmed one: it becomes true before the service is
	 * launched and false as soon as a stop begins.
	 */
	private val serviceRunningState = MutableStateFlow(false)

	/**
	 * Owned by startHeartbeat() and cancelled and joined by doStop().
	 */
	private var heartbeatJob: Job? = null

	// Coroutine scope for launching async operations from the public API.
	// SupervisorJob ensures one failed coroutine doesn't cancel the scope.
	private val scope = CoroutineScope(
		Executors.newSingleThreadExecutor(::createLifecycleThread).asCoroutineDispatcher() + SupervisorJob()
	)

	// Mutex to prevent concurrent start/stop operations.
	private val lifecycleMutex = Mutex()

	// Used to wait for the service to signal it has fully shut down.
	@Volatile
	private var serviceDestroyed: CompletableDeferred<Unit>? = null

	init {
		ZLogger.d("Galvilor", "Singleton Initialized: " + hashCode())
	}
	@RequiresPermission(
		allOf = [
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.FOREGROUND_SERVICE,
			Manifest.permission.FOREGROUND_SERVICE_LOCATION,
			Manifest.permission.POST_NOTIFICATIONS
		]
	)

	@JvmStatic
	@JvmOverloads
	fun start(
		context: Context,
		position10HzEnabled: Boolean = true,
		networkLocationFallbackEnabled: Boolean = false,
		antiSpoofEnabled: Boolean = false
	) {
		GalvilorPrivateTypes.startPrivate(
			context = context,
			position10HzEnabled = position10HzEnabled,
			networkLocationFallbackEnabled = networkLocationFallbackEnabled,
			antiSpoofEnabled = antiSpoofEnabled
		)
	}

	@RequiresPermission(
		allOf = [
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.FOREGROUND_SERVICE,
			Manifest.permission.FOREGROUND_SERVICE_LOCATION,
			Manifest.permission.POST_NOTIFICATIONS
		]
	)
	/**
	 * Packs every option into intent extras for the service. suplCorrectionMode travels as its
	 * ordinal, so the reader must decode it against the same enum order. Calling this while a
	 * service runs acts as a restart.
	 */
	internal fun startPrivate(
		context: Context,
		sensorSamplePeriodOverride: Int?,
		suplServerName: String,
		suplCorrectionMode: SuplCorrectionModes,
		ensembleMode: Boolean,
		traceId: String?,
		enableSphMaps: Boolean,
		useFusedOrientation: Boolean,
		position10HzEnabled: Boolean,
		networkLocationFallbackEnabled: Boolean,
		antiSpoofEnabled: Boolean,
	) {
		// Returns at once; the real work waits its turn behind any start or stop already queued on
		// the lifecycle thread.
		scope.launch {
			lifecycleMutex.withLock {
				if (service != null) {
					ZLogger.d(TAG, "GalvilorForegroundService running, restarting...")
				}
				Log.d(TAG, "Starting ${this.hashCode()} in ${context.packageName}")
				// Stop any running SDK instance and wait for it to fully shut down
				doStop(context)

				// Startup
				if (ActivityCompat.checkSelfPermission(
						context,
						Manifest.permission.ACCESS_FINE_LOCATION
					) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(
						context,
						Manifest.permission.ACCESS_COARSE_LOCATION
					) != PackageManager.PERMISSION_GRANTED
				) {
					// Leaves the manager stopped, with serviceRunningState false from doStop() and
					// nothing bound.
					Log.w(
						TAG,
						"Permissions ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION not granted, Galvilor Location Service cannot start!"
					)
					return@withLock
				}

				ZLogger.d(TAG, "Launching GalvilorForegroundService")
				// The service is started before binding because bindService() is called with flags
				// 0, which only connects to a service that is already running.
				serviceRunningState.value = true
				val serviceIntent = Intent(context, GalvilorForegroundService::class.java)
				serviceIntent.putExtra("sensorSamplePeriodOverride", sensorSamplePeriodOverride)
				serviceIntent.putExtra("suplServerName", suplServerName)
				serviceIntent.putExtra("suplCorrectionMode", suplCorrectionMode.ordinal)
				serviceIntent.putExtra("traceId", traceId)
				serviceIntent.putExtra("ensembleMode", ensembleMode)
				serviceIntent.putExtra("enableSphMaps", enableSphMaps)
				serviceIntent.putExtra("useFusedOrientation", useFusedOrientation)
				serviceIntent.putExtra("position10HzEnabled", position10HzEnabled)
				serviceIntent.putExtra("networkLocationFallbackEnabled", networkLocationFallbackEnabled)
				serviceIntent.putExtra("antiSpoofEnabled", antiSpoofEnabled)
				context.startForegroundService(serviceIntent)
				bindService(context)
				// Starts after binding is requested, so one heartbeat loop belongs to each started
				// service.
				startHeartbeat()
			}
		}
	}

	/**
	 * Stops the running SDK instance and waits for it to fully shut down.
	 * This method is asynchronous via scope.launch, so this returns immediately
	 * after scheduling the stop. doStop() will wait for the service to destroy
	 * before returning, so any subsequent launch(this.scope) in start() will be
	 * queued AFTER the stop completes.
	 */
	@JvmStatic
	fun stop(context: Context) {
		scope.launch {
			lifecycleMutex.withLock {
				doStop(context)
			}
		}
	}

	@JvmStatic
	fun requestLocationUpdates(listener: GalvilorEventListener) {
		// Default to NORMAL dispatch mode for public API
		requestLocationUpdates(listener, GalvilorCallbackDispatchMode.NORMAL)
	}

	internal fun requestLocationUpdates(
		listener: GalvilorEventListener,
		mode: GalvilorCallbackDispatchMode = GalvilorCallbackDispatchMode.NORMAL
	) {
		// Runs on the lifecycle thread without the mutex, so it can run while a stop waits on its
		// destroy signal; in that case service is already null and the listener is registered on the
		// next connection. It runs under the queue's lock, as the connect callback does on the main
		// thread, so the listener is registered exactly once.
		scope.launch {
			synchronized(pendingListeners) {
				service?.setListener(listener, mode)
				// Queued for every later connection too, so a restart keeps it until it is removed
				pendingListeners.add(listener to mode)
			}
		}
	}

	@JvmStatic
	fun removeLocationUpdates(listener: GalvilorEventListener) {
		// Removal reaches a bound service, and takes the listener out of the queue for the next
		// connection.
		scope.launch {
			synchronized(pendingListeners) {
				service?.removeListener(listener)
				pendingListeners.removeIf { it.first == listener }
			}
		}
	}

	@JvmStatic
	fun resetSightingBuffer() {
		// Runs directly on the caller's thread and does nothing when no service is bound.
		service?.resetSightingBuffer()
	}

	@JvmStatic
	fun setShieldingDirection(azimuth: Double?) {
		service?.setShieldingDirection(azimuth)
	}

	fun isServiceRunning(): StateFlow<Boolean> {
		return serviceRunningState
	}

	/**
	 * Notifies GalvilorLocationManager that the service has finished shutting down.
	 * Used to coordinate service restarts.
	 */
	internal fun notifyServiceDestroyed() {
		// Does nothing when no stop is waiting. A second complete() on the same deferred has no
		// effect.
		serviceDestroyed?.complete(Unit)
	}

	/**
	 * Android delivers these callbacks on the main thread, not on the lifecycle thread.
	 */
	private val serviceConnection = object : ServiceConnection {
		// Called when the connection with the service is established
		override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
			// Because we have bound to an explicit service that is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			val binder = iBinder as? GalvilorForegroundService.LocalBinder
			synchronized(pendingListeners) {
				service = binder?.getService()

				ZLogger.d(TAG, "GalvilorLocationManager: register onGalvilorLocationChange for latestLocation")

				service?.setListener(
					//move this to listener?
					object : GalvilorEventListener {
						override fun onGalvilorLocationChanged(
							galvilorLocationEvent: GalvilorLocationEvent
						) {
							mostRecentLocation = galvilorLocationEvent.location
						}
					},
					GalvilorCallbackDispatchMode.NORMAL
				)

				ZLogger.d(TAG, "GalvilorLocationManager: registering pendingListeners " + pendingListeners.size)
				// Pending listeners are registered after the internal one, each with the mode it was
				// queued with, and stay queued for the next connection.
				for (pair in pendingListeners) {
					service?.setListener(pair.first, pair.second)
				}
			}
		}

		// Called when the connection with the service disconnects unexpectedly.
		override fun onServiceDisconnected(className: ComponentName) {
			service = null
		}
	}

	/**
	 * Gives the single lifecycle executor a recognisable thread name.
	 */
	private fun createLifecycleThread(runnable: Runnable): Thread {
		return Thread(runnable, "GalvilorLocationManager_Lifecycle_Thread")
	}

	/**
	 * Internal suspend function that performs the actual stop logic and waits until
	 * the service has signalled that it is destroyed, so that when start() is called
	 * after doStop() completes, the old SDK instance is fully gone.
	 */
	private suspend fun doStop(context: Context) {
		// Cleared first so observers see the stop even if waiting later times out.
		serviceRunningState.value = false
		ZLogger.d(TAG, "GalvilorForegroundService stop begin")

		// Set up CompletableDeferred to wait for service destruction
		val destroyedSignal = if (service != null) {
			// The signal is created only when a binder is held; otherwise stop goes on without
			// waiting.
			CompletableDeferred<Unit>().also { serviceDestroyed = it }
		} else {
			null
		}

		// Unbind and stop the service
		unbindAndStopService(context)
		// Joining makes sure no heartbeat is sent after doStop() returns.
		heartbeatJob?.cancelAndJoin()

		// Wait for the service to signal it's fully destroyed, with a timeout
		if (destroyedSignal != null) {
			ZLogger.d(TAG, "Waiting for GalvilorForegroundService to destroy...")
			// For example, if notifyServiceDestroyed() arrives after 1200 ms, completed is true;
			// if nothing arrives within 5000 ms, completed is null and the error branch runs.
			val completed = withTimeoutOrNull(5000) {
				destroyedSignal.await()
				true
			}
			serviceDestroyed = null

			if (completed == true) {
				ZLogger.d(TAG, "GalvilorForegroundService destroyed")
			} else {
				ZLogger.e(TAG, "GalvilorForegroundService did not destroy within timeout - crashing app")
				// Throws IllegalStateException out of the launched coroutine. withLock releases
				// the mutex as the exception leaves it, and SupervisorJob keeps the scope usable
				// for later calls.
				error("GalvilorForegroundService failed to destroy within 5 seconds. This indicates the service is hung or the shutdown sequence is blocked.")
			}
		}

		ZLogger.d(TAG, "GalvilorForegroundService stop complete")
	}

	private fun bindService(context: Context) {
		// Checked only when JVM assertions are enabled; doStop() has already cleared service at
		// this point.
		assert(service == null)

		val serviceIntent = Intent(context, GalvilorForegroundService::class.java)
		context.bindService(serviceIntent, serviceConnection, 0)
		serviceBound = true
	}

	private fun startHeartbeat() {
		// Each call creates its own single-thread executor and dispatcher, separate from the
		// lifecycle thread; the job shuts its executor down as it exits.
		heartbeatJob?.cancel()

		val executor = Executors.newSingleThreadExecutor()
		val dispatcher = executor.asCoroutineDispatcher()

		heartbeatJob = CoroutineScope(dispatcher).launch {
			ZLogger.d(TAG, "Heartbeat coroutine actually running on thread: ${Thread.currentThread().name}")
			try {
				// Beats about every 5 seconds: beat, then a 5000 ms delay, which is where
				// cancellation takes effect.
				while (isActive) {
					GalvilorHeartbeat.beat()
					ZLogger.d("Heartbeat", "Heartbeat sent.")
					delay(5000)
				}
			} catch (e: Exception) {
				// Cancellation reaches this catch as CancellationException, so a normal stop also
				// logs here before the finally block.
				ZLogger.e(TAG, "Heartbeat crashed: ${e.message}")
			} finally {
				ZLogger.d(TAG, "HeartbeatJob exited (isActive: $isActive)")
				executor.shutdown()
			}
		}
	}

	private fun unbindAndStopService(context: Context) {
		// Unbinding is tried whenever a bind was requested, also before the binder has arrived, and
		// an IllegalArgumentException from an already-unbound connection is swallowed.
		if (serviceBound) {
			Log.d(TAG, "Unbind Service")
			try {
				context.unbindService(serviceConnection)
			} catch (e: IllegalArgumentException) {
				// Service already unbound, ignore
				ZLogger.w(TAG, "Service already unbound: ${e.message}")
			}
			serviceBound = false
			service = null
		}

		val serviceIntent = Intent(context, GalvilorForegroundService::class.java)
		// stopService() is always sent, so a service that was started but never connected is also
		// stopped.
		context.stopService(serviceIntent)
	}

	private const val TAG = "GalvilorRealtimeSDK"
}
