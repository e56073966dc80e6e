/*
 * Empty interface; ERROR-level deprecation stops any code that references it from compiling.
 */
package xyz.galvilor.sdk.v2.model

import kotlin.DeprecationLevel

@Deprecated("As of v0.3.0, this data class has been removed", level = DeprecationLevel.ERROR)
interface GalvilorSensorType
