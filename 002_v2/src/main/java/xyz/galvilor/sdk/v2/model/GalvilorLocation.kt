package xyz.galvilor.sdk.v2.model

/**
 * Every field defaults to 0.0, so a no-argument instance is latitude 0, longitude 0.
 */
data class GalvilorLocation(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitude: Double = 0.0
) {
    /** get as an array of doubles as [x,y,z] */
    fun toDoubleArray() = doubleArrayOf(longitude, latitude, altitude)
}
