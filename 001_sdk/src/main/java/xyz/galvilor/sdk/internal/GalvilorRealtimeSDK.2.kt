/*
 * Shared log tag plus a generator of random 12-character lowercase-alphanumeric strings.
 */
package xyz.galvilor.sdk.internal

internal const val TAG = "GalvilorRealtimeSDK"

internal fun randomHash(): String {
    val chars = ('a'..'z') + ('0'..'9')
    return (1..12)
        .map { chars.random() }
        .joinToString("")
}
