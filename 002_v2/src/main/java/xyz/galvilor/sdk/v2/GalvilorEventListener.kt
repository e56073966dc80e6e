/*
 * Callbacks for location and pose events; implementing pose is optional, since its default body
 * does nothing.
 */
package xyz.galvilor.sdk.v2

import xyz.galvilor.sdk.v2.model.GalvilorLocationEvent
import xyz.galvilor.sdk.v2.model.GalvilorPoseEvent

interface GalvilorEventListener {
    fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorLocationEvent)
    fun onPoseChanged(galvilorPoseEvent: GalvilorPoseEvent) {}
}
