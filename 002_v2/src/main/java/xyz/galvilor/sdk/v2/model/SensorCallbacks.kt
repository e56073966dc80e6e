/*
 * Declares one callback that implementers use to receive sensor events.
 */
package xyz.galvilor.sdk.v2.model

interface SensorCallbacks {
    fun onSensorEvent(sensorEvent: GalvilorSensorEvent)
}
