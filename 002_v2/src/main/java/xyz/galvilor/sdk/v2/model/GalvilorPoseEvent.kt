/*
 * Pairs the ypr array and the heading degrees with Long timestamps, beside the sensor and
 * pseudo-sensor event lists.
 */
package xyz.galvilor.sdk.v2.model

data class GalvilorPoseEvent(
    var yprWithTimestamp: Pair<DoubleArray, Long>?,
    val sensorEvents: List<GalvilorSensorEvent>,
    val pseudoSensorEvents: List<GalvilorPseudoSensorEvent>,
    var headingDegWithTimestamp: Pair<Float, Long>?,
    var status: String?
)
