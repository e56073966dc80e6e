/*
 * Pseudo sensor kinds, each reporting its enum constant name as its loggable name.
 */
package xyz.galvilor.sdk.internal.data

enum class GalvilorPseudoSensorType : LoggableSensorType {
    OrientationDeg,
    GameOrientationDeg,
    GalvilorOrientationDeg,
    GalvilorHeading
    ;
}
