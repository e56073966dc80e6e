/*
 * The examples' listener for the SDK's own event types (001_sdk, and 003_v2 through its aliases):
 * prints every event it receives, one line each.
 */
package xyz.galvilor.sdk.host

import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorLocationEvent
import xyz.galvilor.sdk.api.GalvilorTypes.GalvilorPoseEvent
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorPrivateEventListener
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes.GalvilorPrivateGnssEvent

/**
 * Holds no state, so one shared instance serves the examples. Each callback flattens its event
 * into the arguments of an ExampleScript line printer and passes null where the event lacks a
 * field, which that printer writes as "-".
 */
object EventPrinter : GalvilorPrivateEventListener {
    override fun onGalvilorLocationChanged(galvilorLocationEvent: GalvilorLocationEvent) = with(galvilorLocationEvent) {
        ExampleScript.location(location?.latitude, location?.longitude, location?.altitude, uncertaintyMeters, status)
    }

    override fun onPoseChanged(event: GalvilorPoseEvent) = with(event) {
        val ypr = yprWithTimestamp?.first
        // The array is read as yaw, pitch and roll at indices 0, 1 and 2. A null yprWithTimestamp
        // sends all three as null, while the heading can still print.
        ExampleScript.pose(ypr?.get(0), ypr?.get(1), ypr?.get(2), headingDegWithTimestamp?.first, status)
    }

    override fun onGalvilorPrivateGnssReceived(galvilorPrivateGnssEvent: GalvilorPrivateGnssEvent) = with(galvilorPrivateGnssEvent) {
        // The 001 event carries L1 and L5 extras, so they go through gnss's vararg as slash-joined
        // pairs after the cell counts. An occupancy of 3/68 with none on L5 prints as 0.044/0.000,
        // and an absent sighting flag prints as "-".
        ExampleScript.gnss(
            status, gnssMeasurementsEvent?.measurements?.size, satelliteElevations,
            sphL1Map?.cells?.size, sphL5Map?.cells?.size,
            "${ExampleScript.f(svOccupancyL1, 3)}/${ExampleScript.f(svOccupancyL5, 3)}",
            "${isSightingActiveL1 ?: "-"}/${isSightingActiveL5 ?: "-"}",
            ExampleScript.f(interferenceScore, 3),
        )
    }
}
