/*
 * Lists the sensor and fused-orientation streams an event can carry, each logging itself by its
 * constant name.
 */
package xyz.galvilor.sdk.internal.data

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
