/*
 * Wraps a sensor reading as a type tag, a timestamp and a float array, and builds it from either a
 * platform SensorEvent or a Play Services DeviceOrientation. The SensorEvent and rotation-vector
 * converters copy the source array, so later writes to the source do not reach the event. The
 * orientation converter turns the fused attitude quaternion into a rotation matrix, then into
 * azimuth, pitch and roll in degrees.
 */
package xyz.galvilor.sdk.v2.model

import android.hardware.SensorEvent
import android.hardware.SensorManager
import com.google.android.gms.location.DeviceOrientation

data class GalvilorSensorEvent(
    val type: GalvilorSensorType,
    val timestamp: Long,
    val values: FloatArray
) {

    companion object {

        /**
         * Convert a [SensorEvent] to a [GalvilorSensorEvent] with the provided [GalvilorSensorType] type.
         */
        fun SensorEvent.toGalvilorSensorEvent(type: GalvilorSensorType): GalvilorSensorEvent =
            GalvilorSensorEvent(
                type = type,
                timestamp = this.timestamp,
                values = this.values.copyOf()
            )

        /**
         * Convert a Google Play Services [DeviceOrientation] event to
         * a [GalvilorSensorEvent] of [GalvilorSensorType.FusedOrientationDeg] type.
         */
        fun DeviceOrientation.toGalvilorOrientationEvent(): GalvilorSensorEvent {
            // A nine-element array receives the matrix as a row-major 3x3, which is the form
            // getOrientation reads below.
            val rotationMatrix = FloatArray(9).also {
                SensorManager.getRotationMatrixFromVector(it, this.attitude)
            }
            val orientation = FloatArray(3).also {
                SensorManager.getOrientation(rotationMatrix, it)
            }
            // getOrientation fills radians in the order azimuth, pitch, roll; each is converted,
            // so 1.5708 rad becomes about 90 degrees.
            val azimuth = Math.toDegrees(orientation[0].toDouble()).toFloat()
            val pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
            val roll = Math.toDegrees(orientation[2].toDouble()).toFloat()

            // The timestamp is elapsedRealtimeNs, nanoseconds since boot.
            return GalvilorSensorEvent(
                type = GalvilorSensorType.FusedOrientationDeg,
                timestamp = this.elapsedRealtimeNs,
                values = floatArrayOf(azimuth, pitch, roll)
            )
        }

        /**
         * Convert a Google Play Services [DeviceOrientation] event to
         * a [GalvilorSensorEvent] of [GalvilorSensorType.FusedRotationVector] type.
         */
        fun DeviceOrientation.toGalvilorRotationVectorEvent(): GalvilorSensorEvent =
            GalvilorSensorEvent(
                type = GalvilorSensorType.FusedRotationVector,
                timestamp = this.elapsedRealtimeNs,
                values = this.attitude.copyOf()
            )
    }
}
