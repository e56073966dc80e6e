/*
 * A v2 GalvilorPrivateEventListener that keeps every event it receives, with the threads they came on.
 */
package xyz.galvilor.sdk.v2

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import xyz.galvilor.sdk.v2.model.GalvilorLocationEvent
import xyz.galvilor.sdk.v2.model.GalvilorPoseEvent
import xyz.galvilor.sdk.v2.model.GalvilorPrivateGnssEvent

/**
 * Listener callbacks can come on threads other than the test's, so every store is a copy-on-write
 * collection that a test may read or iterate while events are still being added.
 */
class V2Recorder : GalvilorPrivateEventListener {
    val locations = CopyOnWriteArrayList<GalvilorLocationEvent>()
    val poses = CopyOnWriteArrayList<GalvilorPoseEvent>()
    val gnss = CopyOnWriteArrayList<GalvilorPrivateGnssEvent>()
    /**
     * This holds distinct names only, so many callbacks on one thread leave a single entry.
     */
    val threads = CopyOnWriteArraySet<String>()

    override fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorLocationEvent) {
        // The thread is recorded before the event is stored, so once a test sees an event, the
        // thread it came on is already in the set.
        threads += Thread.currentThread().name
        locations += galvilorLocationEvent
    }

    override fun onPoseChanged(galvilorPoseEvent: GalvilorPoseEvent) {
        threads += Thread.currentThread().name
        poses += galvilorPoseEvent
    }

    override fun onGalvilorPrivateGnssReceived(galvilorPrivateGnssEvent: GalvilorPrivateGnssEvent) {
        threads += Thread.currentThread().name
        gnss += galvilorPrivateGnssEvent
    }

    /** Whether a private GNSS event carried these coordinates. */
    fun gnssAt(latitude: Double, longitude: Double) =
        gnss.any { it.location?.latitude == latitude && it.location?.longitude == longitude }
}
