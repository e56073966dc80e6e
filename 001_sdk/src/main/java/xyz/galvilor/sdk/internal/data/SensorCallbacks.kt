/*
 * A single-method listener that receives each GalvilorSensorEvent passed to onSensorEvent.
 */
package xyz.galvilor.sdk.internal.data

interface SensorCallbacks {
    fun onSensorEvent(sensorEvent: GalvilorSensorEvent)
}
