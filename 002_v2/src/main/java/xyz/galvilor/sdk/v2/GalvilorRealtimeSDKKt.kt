package xyz.galvilor.sdk.v2

internal const val TAG = "GalvilorRealtimeSDK"

/**
 * 12 characters from a-z and 0-9, about 4.7e18 possible values, e.g. "k3f9a0zq2m7b".
 */
fun randomHash(): String {
    val charPool: List<Char> = ('a'..'z') + ('0'..'9')
    return (1..12)
        .map { charPool.random() }
        .joinToString("")
}
