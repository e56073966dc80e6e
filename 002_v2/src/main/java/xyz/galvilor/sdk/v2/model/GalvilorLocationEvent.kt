/*
 * Carries a location, its uncertainty in meters and a status; all nullable.
 */
package xyz.galvilor.sdk.v2.model

class GalvilorLocationEvent(
    val status: String?,
    val location: GalvilorLocation?,
    val uncertaintyMeters: Double?
)
