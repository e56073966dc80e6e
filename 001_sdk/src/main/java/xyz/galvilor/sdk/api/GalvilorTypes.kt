/*
 * Holds the data carried by location and pose updates, plus the listener that receives both kinds
 * of update.
 */
package xyz.galvilor.sdk.api

object GalvilorTypes {
    data class GalvilorLocationEvent(
        var status: String?,
        var location: GalvilorLocation?,
        var uncertaintyMeters: Double?
    )

    /**
     * Each reading is paired with its own Long timestamp, and any field may be null.
     */
    data class GalvilorPoseEvent(
        var yprWithTimestamp: Pair<DoubleArray, Long>?,
        var headingDegWithTimestamp: Pair<Float, Long>?,
        var status: String?
    )

    data class GalvilorLocation(
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val altitude: Double = 0.0
    ) {
        // Ordered as longitude, latitude, altitude.
        fun toDoubleArray(): DoubleArray {
            return doubleArrayOf(longitude, latitude, altitude)
        }
    }

    interface GalvilorEventListener {
        fun onGalvilorLocationChanged(
            galvilorLocationEvent: GalvilorLocationEvent)
        /**
         * The empty default body means implementers must only handle location changes.
         */
        fun onPoseChanged(
            galvilorPoseEvent: GalvilorPoseEvent
        ) {
        }
    }
}
