/*
 * Names the pseudo-sensor kinds that tag each GalvilorPseudoSensorEvent.
 */
package xyz.galvilor.sdk.v2.model

enum class GalvilorPseudoSensorType : LoggableSensorType {
    OrientationDeg,
    GameOrientationDeg,
    GalvilorOrientationDeg,
    GalvilorHeading;
}
