/*
 * Empty placeholder; its ERROR-level deprecation makes every reference fail compilation.
 */
package xyz.galvilor.sdk.v2.model

import kotlin.DeprecationLevel

@Deprecated("As of v0.3.0, this data class has been removed", level = DeprecationLevel.ERROR)
interface GalvilorPseudoSensorType
