/*
 * Foreground Android service that owns a GalvilorRealtimeSDK for its lifetime. onCreate creates a
 * notification channel and notification, enters the foreground and builds the SDK. Each start
 * command reads its settings from intent extras and starts the SDK, and onDestroy shuts it down.
 * Clients in the same process get the instance through LocalBinder and add or remove listeners,
 * which are forwarded to the SDK.
 */
package xyz.galvilor.sdk.v2

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat

internal class GalvilorForegroundService : Service() {
    companion object {
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "gnss_tracking_channel"
    }
    private lateinit var galvilorSDK: GalvilorRealtimeSDK
    private val binder: IBinder = LocalBinder()
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, "GNSS Service Channel", NotificationManager.IMPORTANCE_DEFAULT)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Veltrix SDK")
            .setContentText("Veltrix Location Service running.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs first and the SDK is created only afterwards.
        startForeground(NOTIFICATION_ID, notification)
        galvilorSDK = GalvilorRealtimeSDK(this)
    }
    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // -1 is the manager's marker for no override and becomes null when passed to start below.
        val sensorSamplePeriodOverride = intent?.getIntExtra("sensorSamplePeriodOverride", -1)
        val suplServer = intent?.getStringExtra("suplServerName")
        // The extra is an enum ordinal written by the manager and must index a valid entry; a null
        // intent falls back to GALVILOR.
        val suplCorrectionMode = intent?.getIntExtra("suplCorrectionMode", SuplCorrectionModes.GALVILOR.ordinal).let {SuplCorrectionModes.entries[it ?: SuplCorrectionModes.GALVILOR.ordinal]}
        val traceId = intent?.getStringExtra("traceId")
        val ensembleMode = intent?.getBooleanExtra("ensembleMode", false)
        val enableSphMaps = intent?.getBooleanExtra("enableSphMaps", false)
        galvilorSDK.start(
            sensorSamplePeriodOverride?.takeIf { it != -1 },
            suplServer,
            suplCorrectionMode,
            ensembleMode ?: false,
            traceId,
            enableSphMaps ?: false
        )
        // START_STICKY lets the system recreate the service after it is killed. The intent is then
        // null, so every setting falls back: no period override, no server, GALVILOR, and both
        // flags false.
        return START_STICKY
    }
    override fun onDestroy() {
        galvilorSDK.shutDown()
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
    /**
     * Returns the service object itself, so callers use it directly in the same process.
     */
    inner class LocalBinder : Binder() {
        val service: GalvilorForegroundService
            get() = this@GalvilorForegroundService
    }
    /**
     * Needs galvilorSDK, which is set in onCreate; a bound client can only reach this after
     * creation.
     */
    fun setListener(listener: GalvilorEventListener, galvilorCallbackDispatchMode: GalvilorCallbackDispatchMode) {
        galvilorSDK.requestLocationUpdates(listener, galvilorCallbackDispatchMode)
    }
    fun removeListener(listener: GalvilorEventListener) {
        galvilorSDK.removeLocationUpdates(listener)
    }
}
