package xyz.galvilor.sdk.v2.model

enum class GalvilorPseudoSensorType : LoggableSensorType {
    OrientationDeg,
    GameOrientationDeg,
    GalvilorOrientationDeg,
    GalvilorHeading;

    /**
     * Returns the constant's declared name, so renaming a constant changes the logged name.
     */
    override fun getName(): String {
        return name
    }
}
