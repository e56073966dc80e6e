/*
 * Lists the sensor streams a GalvilorSensorEvent can be tagged with, each a LoggableSensorType.
 */
package xyz.galvilor.sdk.v2.model

enum class GalvilorSensorType : LoggableSensorType {
    Accel,
    UncalAccel,
    Gyro,
    UncalGyro,
    Mag,
    UncalMag,
    RotationVector,
    GameRotationVector,
    FusedOrientationDeg,
    FusedRotationVector,
    Gravity;
}
