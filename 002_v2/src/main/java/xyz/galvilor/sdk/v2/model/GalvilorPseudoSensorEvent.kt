package xyz.galvilor.sdk.v2.model

/**
 * Generated equals and hashCode compare values by array reference, not by content.
 */
data class GalvilorPseudoSensorEvent(
    /**
     * sensor type
     */
    val type: GalvilorPseudoSensorType,

    /**
     * sensor event timestamp
     */
    val timestamp: Long,

    /**
     * event values. interpretation may vary based on sensor type.
     */
    val values: DoubleArray
)
