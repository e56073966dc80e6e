/*
 * Pairs the grid spacing in degrees with the cells built for it.
 */
package xyz.galvilor.sdk.v2.model

data class SphericalMapHexGrid(
    val gridSizeDeg: Double,
    val cells: List<MapCell>
)
