/*
 * Runs the realtime SDK inside a location foreground service and stops the service when heartbeats
 * stop. onCreate posts the notification, creates the SDK and starts a watchdog coroutine.
 * onStartCommand reads its settings from intent extras and starts the SDK. Bound clients reach the
 * service through LocalBinder and the delegating listener methods. Those methods use the SDK that
 * onCreate creates and that the watchdog or onDestroy clears, and do nothing while it is cleared.
 */
package xyz.galvilor.sdk.internal.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import xyz.galvilor.sdk.api.GalvilorLocationManager
import xyz.galvilor.sdk.api.GalvilorTypes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes
import xyz.galvilor.sdk.internal.ZLogger
import xyz.galvilor.sdk.internal.GalvilorRealtimeSDK

class GalvilorForegroundService : Service(), CoroutineScope {
    companion object {
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "gnss_tracking_channel"
    }

    private val job = SupervisorJob()
    /**
     * Runs on the main thread under a SupervisorJob, so a failing child does not cancel its
     * siblings. onDestroy cancels the job, which ends the watchdog.
     */
    private val scopeContext = Dispatchers.Main + job
    override val coroutineContext: CoroutineContext
        get() = scopeContext

    private val binder = LocalBinder(this)
    private var realtimeSdk: GalvilorRealtimeSDK? = null

    override fun onCreate() {
        super.onCreate()

        val channel = NotificationChannel(
            CHANNEL_ID,
            "GNSS Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)

        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Galvilor SDK")
            .setContentText("Galvilor Location Service running.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()

        // On API 34 and later a location foreground service must declare its type when it starts
        // in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The SDK exists from here until the watchdog or onDestroy clears it. The methods below
        // skip it while it is cleared, and a new start command creates it again.
        realtimeSdk = GalvilorRealtimeSDK(this)

        // Stop the service if no heartbeat was seen for 15 seconds
        launch {
            while (isActive) {
                // Checks every 15 seconds. If the last beat was at t=0 and a check runs at t=15001
                // ms, the gap is over 15000 and the service shuts down. A beat at t=5000 would
                // pass that check.
                delay(15_000)
                val lastAlive = GalvilorHeartbeat.aliveFlow.value
                val now = System.currentTimeMillis()
                if (now - lastAlive > 15_000) {
                    ZLogger.w("GalvilorRealtimeSDK", "No heartbeat detected — stopping service")
                    realtimeSdk?.shutDown()
                    realtimeSdk = null
                    stopSelf()
                    break
                } else {
                    ZLogger.d("Heartbeat", "Heartbeat ok.")
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An extra of -1, or a missing one, means no override and becomes null.
        val samplePeriodOverride = intent?.getIntExtra("sensorSamplePeriodOverride", -1)?.takeIf { it != -1 }
        val suplServerName = intent?.getStringExtra("suplServerName")
        // The extra is an ordinal that indexes the enum values. A null intent or a missing extra
        // falls back to AUTO.
        val suplCorrectionMode = GalvilorPrivateTypes.SuplCorrectionModes.values()[intent?.getIntExtra(
            "suplCorrectionMode",
            GalvilorPrivateTypes.SuplCorrectionModes.AUTO.ordinal
        ) ?: GalvilorPrivateTypes.SuplCorrectionModes.AUTO.ordinal]
        val traceId = intent?.getStringExtra("traceId")
        val ensembleMode = intent?.getBooleanExtra("ensembleMode", false) ?: false
        val enableSphMaps = intent?.getBooleanExtra("enableSphMaps", false) ?: false
        val useFusedOrientation = intent?.getBooleanExtra("useFusedOrientation", false) ?: false
        val position10HzEnabled = intent?.getBooleanExtra("position10HzEnabled", false) ?: false
        val networkLocationFallbackEnabled = intent?.getBooleanExtra("networkLocationFallbackEnabled", false) ?: false
        val antiSpoofEnabled = intent?.getBooleanExtra("antiSpoofEnabled", false) ?: false

        // Pass values into the already-initialized SDK, or into a new one if the watchdog cleared it
        // while a client kept the service bound
        if (realtimeSdk == null) realtimeSdk = GalvilorRealtimeSDK(this)
        realtimeSdk!!.start(
            sensorSamplePeriodOverride = samplePeriodOverride,
            galvilorSupl = suplServerName,
            suplCorrectionMode = suplCorrectionMode,
            ensembleMode = ensembleMode,
            traceId = traceId,
            enableSphMaps = enableSphMaps,
            useFusedOrientation = useFusedOrientation,
            position10HzEnabled = position10HzEnabled,
            networkLocationFallbackEnabled = networkLocationFallbackEnabled,
            antiSpoofEnabled = antiSpoofEnabled,
        )

        // The system will not recreate the service after killing it. It restarts only through a
        // new start call.
        return START_NOT_STICKY
    }

    /**
     * Shuts the SDK down and cancels the watchdog before notifying the manager, so no work is
     * still running when the manager is told.
     */
    override fun onDestroy() {
        realtimeSdk?.shutDown()
        realtimeSdk = null
        job.cancel()
        super.onDestroy()
        GalvilorLocationManager.notifyServiceDestroyed()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Holds the service weakly, so a client that keeps the binder does not keep a destroyed
     * service in memory. getService then returns null.
     */
    class LocalBinder(service: GalvilorForegroundService) : Binder() {
        private val serviceRef = WeakReference(service)
        fun getService(): GalvilorForegroundService? = serviceRef.get()
    }

    /**
     * Registers the listener with the SDK in the given dispatch mode. With no SDK, after the
     * watchdog cleared it, this and the methods below do nothing.
     */
    fun setListener(
        listener: GalvilorTypes.GalvilorEventListener,
        galvilorCallbackDispatchMode: GalvilorPrivateTypes.GalvilorCallbackDispatchMode
    ) {
        realtimeSdk?.requestLocationUpdates(listener, galvilorCallbackDispatchMode)
    }

    fun removeListener(listener: GalvilorTypes.GalvilorEventListener) {
        realtimeSdk?.removeLocationUpdates(listener)
    }

    fun resetSightingBuffer() {
        realtimeSdk?.resetSightingBuffer()
    }

    fun setShieldingDirection(azimuth: Double?) {
        realtimeSdk?.setShieldingDirection(azimuth)
    }
}
