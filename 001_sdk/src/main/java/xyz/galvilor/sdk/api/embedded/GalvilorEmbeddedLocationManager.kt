/*
 * Wraps a single GalvilorRealtimeSDK instance in a process-wide singleton so an app can start, stop
 * and query positioning without holding the SDK itself. start forwards to startPrivate, which
 * checks location permission, shuts down any earlier instance, optionally extracts plugin assets,
 * and then builds and starts a new SDK. An internal listener caches the latest fix for
 * getMostRecentLocation. Listeners stay in a queue until removed or stopped, and each startPrivate
 * attaches them to its new SDK once it finishes. Calls other than start and the listener calls are
 * quiet no-ops while no SDK exists.
 */
package xyz.galvilor.sdk.api.embedded

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.annotation.RequiresPermission
import androidx.core.app.ActivityCompat
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import xyz.galvilor.sdk.api.GalvilorTypes
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes
import xyz.galvilor.sdk.internal.GalvilorRealtimeSDK

/**
 * An embedded location manager
 * that provides positioning services within your own Android app.
 *
 * The application context must be the first of the arguments.
 * @property isRunning Does this provider have a running instance of the Galvilor DiscoSky SDK
 */
object GalvilorEmbeddedLocationManager {
    /**
     * Non-null only between a successful startPrivate and stop, and every delegating call checks
     * it for null first.
     */
    private var sdk: GalvilorRealtimeSDK? = null
    /**
     * Written only by internalLocationListener and cleared by stop, so it is null before the first
     * event of each run.
     */
    private var lastLocation: GalvilorTypes.GalvilorLocation? = null
    /**
     * Holds every listener requested since the last stop; startPrivate attaches them to each new
     * SDK, removeLocationUpdates takes one out, and stop discards them.
     */
    private val pendingListeners = ArrayList<GalvilorTypes.GalvilorEventListener>()

    /**
     * Registered on every new SDK ahead of user listeners, so the cached fix follows each location
     * event.
     */
    private val internalLocationListener = object : GalvilorTypes.GalvilorEventListener {
        override fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorTypes.GalvilorLocationEvent) {
            lastLocation = galvilorLocationEvent.location
        }
    }

    /**
     * Is this provider running an instance of the Discosky SDK?
     */
    @JvmStatic
    val isRunning: Boolean
        get() = sdk?.isRunning?.value ?: false

    /**
     * Start the Galvilor DiscoSky SDK.
     *
     * Note: `ACCESS_FINE_LOCATION` or `ACCESS_COARSE_LOCATION` must be granted before starting.
     *
     * @param context Android application context for Galvilor SDK
     * @param pluginContext Android application context where plugins can load additional assets (ex capacitor plugin context, if Galvilor SDK is running inside a Capacitor plugin)
     */
    @RequiresPermission(allOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    @JvmStatic
    @JvmOverloads
    fun start(
        context: Context,
        pluginContext: Context? = null,
        position10HzEnabled: Boolean = true,
        networkLocationFallbackEnabled: Boolean = false,
        antiSpoofEnabled: Boolean = false
    ) {
        // Leaves every private tuning option at its startPrivate default and passes through only
        // the three public flags.
        startPrivate(
            context,
            pluginContext,
            position10HzEnabled = position10HzEnabled,
            networkLocationFallbackEnabled = networkLocationFallbackEnabled,
            antiSpoofEnabled = antiSpoofEnabled
        )
    }

    /**
     * @param context Android application context for Galvilor SDK
     * @param pluginContext Android application context where plugins can load additional assets (ex capacitor plugin context, if Galvilor SDK is running inside a Capacitor plugin)
     */
    @RequiresPermission(allOf = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])
    @JvmStatic
    @JvmOverloads
    fun startPrivate(
        context: Context,
        pluginContext: Context? = null,
        sensorSamplePeriodOverride: Int? = null,
        suplServerName: String = "pr-prod",
        suplCorrectionMode: GalvilorPrivateTypes.SuplCorrectionModes = GalvilorPrivateTypes.SuplCorrectionModes.AUTO,
        ensembleMode: Boolean = false,
        traceId: String? = null,
        enableSphMaps: Boolean = false,
        useFusedOrientation: Boolean = false,
        position10HzEnabled: Boolean = true,
        networkLocationFallbackEnabled: Boolean = false,
        antiSpoofEnabled: Boolean = false
    ) {
        // Start is refused only when both permissions are denied, so a grant of coarse location
        // alone is enough to continue.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            Log.w("GalvilorRealtimeSDK", "Permissions ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION not granted, GalvilorEmbeddedLocationManager cannot start!")
            return
        }

        // Restarting is allowed: the old instance is shut down before it is replaced, so two SDKs
        // never run at once.
        sdk?.shutDown()
        if (pluginContext != null)
            // Assets are copied before the SDK is constructed, so they are already on disk when it
            // starts.
            copyAssetsToFiles(pluginContext, context)
        val newSdk = GalvilorRealtimeSDK(context)
        // The cache listener is attached before start is called, so it is in place for the first
        // event.
        newSdk.requestLocationUpdates(internalLocationListener, GalvilorPrivateTypes.GalvilorCallbackDispatchMode.NORMAL)
        newSdk.start(
            sensorSamplePeriodOverride,
            suplServerName,
            suplCorrectionMode,
            ensembleMode,
            traceId,
            enableSphMaps,
            useFusedOrientation,
            position10HzEnabled = position10HzEnabled,
            networkLocationFallbackEnabled = networkLocationFallbackEnabled,
            antiSpoofEnabled = antiSpoofEnabled
        )
        // The field is set only after start returns, so requestLocationUpdates made during start
        // still goes to the queue.
        sdk = newSdk

        // Register the listeners subscribed to before, on an earlier SDK or before sdk was set;
        // they stay queued, so a later restart attaches them again.
        pendingListeners.forEach { listener ->
            newSdk.requestLocationUpdates(listener, GalvilorPrivateTypes.GalvilorCallbackDispatchMode.NORMAL)
        }

        Log.d("GalvilorRealtimeSDK", "GalvilorEmbeddedLocationManager started")
    }

    @JvmStatic
    fun stop() {
        // Safe to call repeatedly: with no SDK it only resets the fields and logs.
        sdk?.shutDown()
        sdk = null
        lastLocation = null
        pendingListeners.clear()
        Log.d("GalvilorRealtimeSDK", "GalvilorEmbeddedLocationManager stopped")
    }

    /**
     * Subscribe a listener to location change events.
     *
     * Can be called before start() - listener will be registered once the SDK is running.
     * @param listener listener to notify upon receiving location events.
     */
    @JvmStatic
    fun requestLocationUpdates(listener: GalvilorTypes.GalvilorEventListener) {
        sdk?.requestLocationUpdates(listener, GalvilorPrivateTypes.GalvilorCallbackDispatchMode.NORMAL)
        // Queued for registration on each later start too
        pendingListeners.add(listener)
    }

    /**
     * Unsubscribe a listener to location change events
     * @param listener listener to unsubscribe
     */
    @JvmStatic
    fun removeLocationUpdates(listener: GalvilorTypes.GalvilorEventListener) {
        // The listener is also taken out of the queue, so no later start attaches it.
        sdk?.removeLocationUpdates(listener)
        pendingListeners.remove(listener)
    }

    /**
     * Gets the most recent location fix
     */
    @JvmStatic
    fun getMostRecentLocation(): GalvilorTypes.GalvilorLocation? {
        // Returns the cached fix and does not query the SDK, so the value is only as fresh as the
        // last event.
        return lastLocation
    }

    /**
     * Resets the buffer of sighted satellites used in computing a position.  Can be called once
     * when suddenly moving indoors or passing under a large bridge to quickly remove invalid
     * satellites that were observed recently but are no longer in view.
     */
    @JvmStatic
    fun resetSightingBuffer() {
        // Does nothing when the manager is not started.
        sdk?.resetSightingBuffer()
    }

    /**
     * Sets the azimuth in degrees of a direction from which skyplot projections should
     * be suppressed.  Pass null to remove any previously set directional shielding.
     */
    @JvmStatic
    fun setShieldingDirection(azimuth: Double?) {
        // Ignored when no SDK is running, so a direction set before start does not carry over into
        // the SDK.
        sdk?.setShieldingDirection(azimuth)
    }

    /**
     * Copies asset files from the plugin context's assets to the app's files directory,
     * skipping files that already exist.
     */
    private fun copyAssetsToFiles(assetsContext: Context, filesContext: Context) {
        // Only this single asset folder is copied, and its files land flat in filesDir without the
        // folder prefix.
        val assetDir = "data/000-proj"
        // A null listing from a missing AssetManager ends the copy silently. Any other listing is
        // walked one name at a time.
        val fileList = assetsContext.assets?.list(assetDir) ?: return
        for (filename in fileList) {
            val outFile = File(filesContext.filesDir, filename)
            // Existing files are never overwritten. For example, if filesDir already holds a file
            // named a.bin, a newer a.bin in the assets is skipped.
            if (!outFile.exists()) {
                assetsContext.assets.open("$assetDir/$filename").use { input ->
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output)
                    }
                }
                Log.d("GalvilorRealtimeSDK", "Extracted asset: $filename")
            }
        }
    }
}
