/*
 * Memberless stub; ERROR level turns any use into a compile failure.
 */
package xyz.galvilor.sdk.v2.model

import kotlin.DeprecationLevel

@Deprecated("As of v0.3.0, this data class has been removed", level = DeprecationLevel.ERROR)
interface GalvilorSensorEvent
