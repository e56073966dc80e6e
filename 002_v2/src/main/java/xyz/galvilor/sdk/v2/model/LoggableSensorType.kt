/*
 * Gives a sensor type the name that observeSensor passes to native code.
 */
package xyz.galvilor.sdk.v2.model

interface LoggableSensorType {
    val name: String
}
