/*
 * Adds a private GNSS event callback to the base listener's location and pose callbacks.
 */
package xyz.galvilor.sdk.v2

import xyz.galvilor.sdk.v2.model.GalvilorPrivateGnssEvent

interface GalvilorPrivateEventListener : GalvilorEventListener {
    fun onGalvilorPrivateGnssReceived(galvilorPrivateGnssEvent: GalvilorPrivateGnssEvent)
}
