/*
 * Carries one sensor or orientation reading as a type tag, a timestamp and a values array. The
 * companion extensions build it from a raw SensorEvent, or from a fused DeviceOrientation either
 * as heading, pitch and roll in degrees or as its raw attitude array. Fused events are stamped
 * with the orientation's elapsed realtime nanoseconds.
 */
package xyz.galvilor.sdk.internal.data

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
         * Copies the values array, so later writes to the source event's array do not change this
         * event.
         */
        fun SensorEvent.toGalvilorSensorEvent(
            type: GalvilorSensorType,
        ): GalvilorSensorEvent = GalvilorSensorEvent(
            type = type,
            timestamp = this.timestamp,
            values = this.values.copyOf()
        )
        fun DeviceOrientation.toGalvilorOrientationEvent() : GalvilorSensorEvent {
            val rotationMatrix = FloatArray(9)
            // Turns the attitude array into a 3x3 rotation matrix, stored row by row in the
            // nine-element array.
            SensorManager.getRotationMatrixFromVector(rotationMatrix, attitude)

            val orientation = FloatArray(3)
            // Fills the array with azimuth, pitch and roll in radians. Each is converted to
            // degrees below, so an azimuth of π/2 becomes a heading of 90.
            SensorManager.getOrientation(rotationMatrix, orientation)
            val headingDegrees = Math.toDegrees(orientation[0].toDouble()).toFloat()

            val pitchDegrees = Math.toDegrees(orientation[1].toDouble()).toFloat()
            val rollDegrees = Math.toDegrees(orientation[2].toDouble()).toFloat()

            return GalvilorSensorEvent(
                type = GalvilorSensorType.FusedOrientationDeg,
                timestamp = this.elapsedRealtimeNs,
                values = floatArrayOf(headingDegrees, pitchDegrees, rollDegrees),
            )
        }

        /**
         * Keeps the attitude array as given, copied, instead of converting it to angles.
         */
        fun DeviceOrientation.toGalvilorRotationVectorEvent(): GalvilorSensorEvent {
            return GalvilorSensorEvent(
                type = GalvilorSensorType.FusedRotationVector,
                timestamp = this.elapsedRealtimeNs,
                values = this.attitude.copyOf(),
            )
        }
    }
}
