/*
 * Immutable record of one derived sensor reading: its type, timestamp and values.
 */
package xyz.galvilor.sdk.internal.data

data class GalvilorPseudoSensorEvent(
    val type: GalvilorPseudoSensorType,
    val timestamp: Long,
    val values: DoubleArray
)
