/*
 * Selects how callbacks reach a listener; the value is passed unchanged to the SDK's update
 * requests.
 */
package xyz.galvilor.sdk.v2

enum class GalvilorCallbackDispatchMode {
    NORMAL,
    REALTIME
}
