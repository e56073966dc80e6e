/*
 * Process-wide entry point that starts, stops and binds GalvilorForegroundService and keeps the
 * listeners callers register. start stops any earlier run, checks location permission, passes its
 * settings as intent extras, starts the service in the foreground and binds to it. On connection,
 * the manager's own listener that records mostRecentLocation is registered, followed by every
 * queued listener. requestLocationUpdates and removeLocationUpdates act on the bound service if
 * there is one and always on the queue, so listeners outlive restarts. serviceRunning mirrors
 * start and stop calls, not the service's real state.
 */
package xyz.galvilor.sdk.v2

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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import xyz.galvilor.sdk.internal.ZLogger
import xyz.galvilor.sdk.v2.model.GalvilorLocation
import xyz.galvilor.sdk.v2.model.GalvilorLocationEvent

object GalvilorLocationManager {
    /**
     * Set only from the binder on connection and cleared on disconnect or stop; while null, calls
     * cannot reach a service.
     */
    private var service: GalvilorForegroundService? = null
    // True from bindService until stop unbinds, whether or not the connection has arrived.
    private var serviceBound = false
    // Listeners requested and not removed; each connection registers all of them, so they stay
    // across a restart.
    private val pendingListeners = CopyOnWriteArrayList<Pair<GalvilorEventListener, GalvilorCallbackDispatchMode>>()
    /**
     * Becomes true once start passes its permission check and false at every stop, including the
     * stop that start runs first.
     */
    private val serviceRunning = MutableStateFlow(false)
    /**
     * Written by the NORMAL-mode listener registered on each connection; stop does not clear it.
     */
    var mostRecentLocation: GalvilorLocation? = null
        private set
    fun isServiceRunning(): StateFlow<Boolean> = serviceRunning
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type yields null, and then no listener is registered.
            service = (binder as? GalvilorForegroundService.LocalBinder)?.service
            service?.setListener(object : GalvilorEventListener {
                override fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorLocationEvent) {
                    mostRecentLocation = galvilorLocationEvent.location
                }
            }, GalvilorCallbackDispatchMode.NORMAL)

            // Queued listeners are registered in request order, and stay queued for the next
            // connection.
            pendingListeners.forEach { (listener, mode) ->
                service?.setListener(listener, mode)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    @RequiresPermission(allOf = [
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.FOREGROUND_SERVICE,
        Manifest.permission.FOREGROUND_SERVICE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS
    ])
    fun start(
        context: Context,
        sensorSamplePeriodOverride: Int? = null,
        suplServerName: String = "pr-0",
        suplCorrectionMode: SuplCorrectionModes = SuplCorrectionModes.GALVILOR,
        ensembleMode: Boolean = false,
        traceId: String? = null,
        enableSphMaps: Boolean = false
    ) {
        service?.let {
            ZLogger.d(TAG, "Service running, restarting...")
        }
        // Runs even when nothing is bound, so a second start tears down the first run and the flag
        // drops to false before it is raised again.
        stop(context)
        // Start is refused only when both fine and coarse location are denied; either grant is
        // enough.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(
                TAG,
                "Permissions ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION not granted, Veltrix Location Service cannot start!"
            )
            return
        }
        ZLogger.d(TAG, "Veltrix Location Service started.")
        serviceRunning.value = true
        Log.d("asdf", "start")
        // The keys and the -1 marker must match what the service's onStartCommand reads.
        val intent = Intent(context, GalvilorForegroundService::class.java).apply {
            putExtra("sensorSamplePeriodOverride", sensorSamplePeriodOverride ?: -1)
            putExtra("suplServerName", suplServerName)
            putExtra("suplCorrectionMode", suplCorrectionMode.ordinal)
            putExtra("traceId", traceId)
            putExtra("ensembleMode", ensembleMode)
            putExtra("enableSphMaps", enableSphMaps)
        }
        context.startForegroundService(intent)
        if (service != null) return
        // The bind intent carries no extras; settings reach the service only through the start
        // intent above.
        context.bindService(Intent(context, GalvilorForegroundService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        serviceBound = true

    }

    /**
     * Clears the running flag even when no service is bound. A service whose connection has not
     * arrived yet is stopped and unbound too.
     */
    fun stop(context: Context) {
        serviceRunning.value = false
        ZLogger.d(TAG, "Service stop")
        if (serviceBound) {
            Log.d(TAG, "Unbind Service")
            context.stopService(Intent(context, GalvilorForegroundService::class.java))
            // Unbinds the same connection object that was bound, which is why it is kept as a
            // field.
            context.unbindService(serviceConnection)
            serviceBound = false
            service = null
        }
    }

    /**
     * Before the service connects, the listener is registered on connection; it stays queued for
     * later connections until it is removed.
     */
    fun requestLocationUpdates(
        listener: GalvilorEventListener,
        galvilorCallbackDispatchMode: GalvilorCallbackDispatchMode = GalvilorCallbackDispatchMode.NORMAL
    ) {
        service?.setListener(listener, galvilorCallbackDispatchMode)
        // Queued even when registered at once, so the next connection registers it again; two
        // calls queue two entries.
        pendingListeners.add(listener to galvilorCallbackDispatchMode)
    }

    /**
     * Removes the listener from a bound service and from the queue.
     */
    fun removeLocationUpdates(listener: GalvilorEventListener) {
        service?.removeListener(listener)
        // Drops every queued entry for this listener, whatever its mode.
        pendingListeners.removeIf { it.first == listener }
    }
}
