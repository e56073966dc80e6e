/*
 * Keeps the old LoggableSensorType name as an empty, memberless interface that still compiles but
 * raises a warning.
 */
package xyz.galvilor.sdk.v2.model

import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * Unlike the typealiases, this declares its own type, so it is not merely another name for the
 * replacement.
 */
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorTypes.LoggableSensorType"))
interface LoggableSensorType
