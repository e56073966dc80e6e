/*
 * Keeps the old GalvilorPseudoSensorEvent name as an empty marker interface that compiles with a
 * warning.
 */
package xyz.galvilor.sdk.v2.model

import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * This is a separate empty interface, not an alias, so it adds no members of the replacement type.
 */
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorTypes.GalvilorPseudoSensorEvent"))
interface GalvilorPseudoSensorEvent
