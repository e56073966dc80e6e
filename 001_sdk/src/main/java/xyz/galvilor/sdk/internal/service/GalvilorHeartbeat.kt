/*
 * Holds the wall-clock time of the latest beat() in a StateFlow, which the foreground service's
 * watchdog polls.
 */
package xyz.galvilor.sdk.internal.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GalvilorHeartbeat {
    private val mutableAliveFlow = MutableStateFlow(System.currentTimeMillis())
    val aliveFlow: StateFlow<Long> = mutableAliveFlow.asStateFlow()
    fun beat() {
        mutableAliveFlow.value = System.currentTimeMillis()
    }
}
