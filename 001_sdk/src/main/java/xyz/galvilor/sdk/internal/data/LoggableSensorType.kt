/*
 * Supplies the name string that observeSensor forwards as the native sensor type.
 */
package xyz.galvilor.sdk.internal.data

interface LoggableSensorType {
    val name: String
}
