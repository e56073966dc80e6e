/*
 * A GalvilorPrivateEventListener that keeps every event it receives, with the threads they came on.
 */
package xyz.galvilor.sdk.host

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocationEvent
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorPoseEvent
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorPrivateEventListener
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorPrivateGnssEvent

/**
 * The lists are copy-on-write because callbacks arrive on SDK threads while the test thread reads
 * them inside runUntil polls. Each read then sees a snapshot without locking.
 */
class EventRecorder : GalvilorPrivateEventListener {
    val locations = CopyOnWriteArrayList<GalvilorLocationEvent>()
    val poses = CopyOnWriteArrayList<GalvilorPoseEvent>()
    val gnss = CopyOnWriteArrayList<GalvilorPrivateGnssEvent>()
    /**
     * A set keeps each thread name once, so a test can compare it to a one-element set and show
     * that every callback of a dispatch mode came on that one thread.
     */
    val threads = CopyOnWriteArraySet<String>()

    override fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorLocationEvent) {
        // The thread is recorded before the event. By the time a poll sees the event, its thread
        // name is already in the set.
        threads += Thread.currentThread().name
        locations += galvilorLocationEvent
    }

    override fun onPoseChanged(event: GalvilorPoseEvent) {
        threads += Thread.currentThread().name
        poses += event
    }

    override fun onGalvilorPrivateGnssReceived(galvilorPrivateGnssEvent: GalvilorPrivateGnssEvent) {
        threads += Thread.currentThread().name
        gnss += galvilorPrivateGnssEvent
    }

    /** Whether a location event carried these coordinates. */
    fun hasLocation(latitude: Double, longitude: Double) =
        locations.any { it.location?.latitude == latitude && it.location?.longitude == longitude }
}
