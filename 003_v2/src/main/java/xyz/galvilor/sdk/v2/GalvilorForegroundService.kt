/*
 * Hosts one GalvilorRealtimeSDK for the life of a foreground service. onCreate posts the required
 * notification and then builds the SDK. Each start Intent is unpacked into arguments for the SDK's
 * start call. Clients that bind get the service through LocalBinder and add or remove listeners
 * directly on the SDK. onDestroy shuts the SDK down.
 */
package xyz.galvilor.sdk.v2

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import xyz.galvilor.sdk.internal.GalvilorRealtimeSDK

/**
 * Started and bound service that owns one GalvilorRealtimeSDK. Run options arrive as Intent extras in
 * onStartCommand, and listeners are passed in through LocalBinder.
 */
class GalvilorForegroundService : Service() {

    private val binder = LocalBinder()
    /**
     * Assigned in onCreate; onStartCommand, onDestroy, setListener and removeListener all read it,
     * and would throw UninitializedPropertyAccessException if run before onCreate.
     */
    private lateinit var galvilorSDK: GalvilorRealtimeSDK;

    inner class LocalBinder : Binder() {
        val service: GalvilorForegroundService
            get() = this@GalvilorForegroundService
    }

    companion object {
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "gnss_tracking_channel"
    }

    override fun onCreate() {
        super.onCreate()
        // On Android 8 and later the channel must exist before a notification naming CHANNEL_ID is
        // posted.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "GNSS Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Galvilor SDK")
            .setContentText("Galvilor Location Service running.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()
        // A service launched with startForegroundService must call startForeground promptly, so
        // this comes before the SDK is built.
        startForeground(NOTIFICATION_ID, notification)
        galvilorSDK = GalvilorRealtimeSDK (this)
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // -1 marks a missing extra: with no extra or a null intent this is null, while an extra of
        // 20 stays 20.
        val sensorSamplePeriodOverride: Int? = intent?.getIntExtra("sensorSamplePeriodOverride", -1)?.let { if(it == -1) null else it };
        val suplServerName: String? = intent?.getStringExtra("suplServerName");
        val suplCorrectionModeKey: Int = intent?.getIntExtra("suplCorrectionMode", SuplCorrectionModes.GALVILOR.ordinal) ?: SuplCorrectionModes.GALVILOR.ordinal;
        // The ordinal indexes entries directly, so a value outside 0 until entries.size throws
        // instead of falling back to GALVILOR.
        val suplCorrectionMode: SuplCorrectionModes = SuplCorrectionModes.entries[suplCorrectionModeKey];
        val traceId: String? = intent?.getStringExtra("traceId");
        val ensembleMode: Boolean = intent?.getBooleanExtra("ensembleMode", false) ?: false;
        val enableSphMaps: Boolean = intent?.getBooleanExtra("enableSphMaps", false) ?: false;
        val position10HzEnabled: Boolean = intent?.getBooleanExtra("position10HzEnabled", false) ?: false;
        // Runs on every start Intent, so a repeated start passes the latest options; fused
        // orientation, network fallback and anti-spoofing are fixed off here.
        galvilorSDK.start(
            sensorSamplePeriodOverride = sensorSamplePeriodOverride,
            galvilorSupl = suplServerName,
            suplCorrectionMode = suplCorrectionMode,
            ensembleMode = ensembleMode,
            traceId = traceId,
            enableSphMaps = enableSphMaps,
            useFusedOrientation = false,
            position10HzEnabled = position10HzEnabled,
            networkLocationFallbackEnabled = false,
            antiSpoofEnabled = false,
        );
        // After the process is killed, START_STICKY lets the system recreate the service with a
        // null intent, which yields the defaults above.
        return START_STICKY;
    }

    override fun onDestroy() {
        galvilorSDK.shutDown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    fun setListener(
        listener: GalvilorEventListener,
        galvilorCallbackDispatchMode: GalvilorCallbackDispatchMode
    ) {
        galvilorSDK.requestLocationUpdates(listener, galvilorCallbackDispatchMode)
    }

    fun removeListener(listener: GalvilorEventListener) {
        galvilorSDK.removeLocationUpdates(listener)
    }

}
