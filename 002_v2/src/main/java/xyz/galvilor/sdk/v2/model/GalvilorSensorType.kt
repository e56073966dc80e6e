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

    /**
     * The logged name is the constant's identifier, so renaming a constant changes logs.
     */
    override fun getName(): String = name
}
