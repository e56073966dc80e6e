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

/**
 * Process-wide entry point. It starts the foreground service, binds to it, and keeps listeners
 * queued until they are removed, registering them on each connection.
 */
object GalvilorLocationManager {
    private var service: GalvilorForegroundService? = null
    // True from bindService until stop unbinds, whether or not the binding has connected.
    private var serviceBound = false
    var mostRecentLocation: GalvilorLocation? = null
        private set
    private val pendingListeners: MutableList<Pair<GalvilorEventListener, GalvilorCallbackDispatchMode>> = CopyOnWriteArrayList()
    private val serviceRunning = MutableStateFlow(false);

    val isServiceRunning : StateFlow<Boolean>
        get() = this.serviceRunning;

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast gives null for any other binder, which leaves service null.
            val localBinder = binder as? GalvilorForegroundService.LocalBinder
            service = localBinder?.service
            // Internal listener that keeps track of the latest location
            service?.setListener(object : GalvilorEventListener {
                override fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorLocationEvent) {
                    mostRecentLocation = galvilorLocationEvent.location
                }
            }, GalvilorCallbackDispatchMode.NORMAL)
            // Queued listeners are replayed with the dispatch mode they were queued with, and stay
            // queued for the next connection, so a restart keeps them.
            pendingListeners.forEach {
                service?.setListener(it.first, it.second)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // While service is null, requestLocationUpdates queues listeners instead of
            // registering them.
            service = null
        }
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
    fun start(
        context: Context,
        sensorSamplePeriodOverride: Int? = null,
        suplServerName: String = "pr-prod",
        suplCorrectionMode: SuplCorrectionModes = SuplCorrectionModes.GALVILOR,
        ensembleMode: Boolean = false,
        traceId: String? = null,
        enableSphMaps: Boolean = false,
        position10HzEnabled: Boolean = false,
    ) {
        if(service != null){
            ZLogger.d("GalvilorRealtimeSDK", "Service running, restarting...")
        }
        // The old run is always torn down first, so repeated calls restart the service rather than
        // stacking runs.
        stop(context);
        // Either fine or coarse location is enough to continue.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w("GalvilorRealtimeSDK", "Permissions ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION not granted, Galvilor Location Service cannot start!")
            return
        }
        ZLogger.d("GalvilorRealtimeSDK", "Galvilor Location Service started.")
        this.serviceRunning.value = true;
        Log.d("asdf", "start")
        val intent = Intent(context, GalvilorForegroundService::class.java)
        intent.putExtra("sensorSamplePeriodOverride", sensorSamplePeriodOverride);
        intent.putExtra("suplServerName", suplServerName);
        intent.putExtra("suplCorrectionMode", suplCorrectionMode.ordinal);
        intent.putExtra("traceId", traceId);
        intent.putExtra("ensembleMode", ensembleMode);
        intent.putExtra("enableSphMaps", enableSphMaps);
        intent.putExtra("position10HzEnabled", position10HzEnabled);
        context.startForegroundService(intent);
        if(service != null) return;
        val bindIntent = Intent(context, GalvilorForegroundService::class.java)
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        serviceBound = true

    }

    /**
     * The running flag is cleared even when no service is bound. A service whose binding has not
     * connected yet is stopped and unbound too.
     */
    fun stop(context: Context) {
        this.serviceRunning.value = false;
        ZLogger.d("GalvilorRealtimeSDK", "Service stop")
        if (serviceBound) {
            Log.d("GalvilorRealtimeSDK", "Unbind Service")
            context.stopService(Intent(context, GalvilorForegroundService::class.java))

            // A service that is both started and bound is destroyed only after it is stopped and
            // every client has unbound, so it needs both stopService and unbind.
            context.unbindService(serviceConnection)
            serviceBound = false
            service = null
        }
    }

    fun requestLocationUpdates(listener: GalvilorEventListener, galvilorCallbackDispatchMode: GalvilorCallbackDispatchMode = GalvilorCallbackDispatchMode.NORMAL) {
        // When not connected, the listener is registered in onServiceConnected; it stays queued for
        // later connections until it is removed.
        service?.setListener(listener, galvilorCallbackDispatchMode)
        pendingListeners.add(Pair(listener, galvilorCallbackDispatchMode))
    }

    /**
     * Removes the listener from a connected service and from pendingListeners.
     */
    fun removeLocationUpdates(listener: GalvilorEventListener) {
        service?.removeListener(listener)
        pendingListeners.removeIf { it.first == listener }
    }
}
