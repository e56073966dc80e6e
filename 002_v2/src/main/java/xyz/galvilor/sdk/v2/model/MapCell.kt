/*
 * Holds one spherical map sample: its value with azimuth and elevation.
 */
package xyz.galvilor.sdk.v2.model

data class MapCell(
    val value: Double,
    val azimuth: Double,
    val elevation: Double
)
