/*
 * Keeps the old v2 package names for the location manager, listener, correction-mode and
 * dispatch-mode types compiling by aliasing each to its counterpart in the api package. Each name
 * is a typealias, so it adds no type of its own: values, overloads and type checks treat the old
 * and new names as one type. Callers can therefore migrate file by file, and WARNING level lets
 * existing code still build while flagging every use.
 */
package xyz.galvilor.sdk.v2

import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes
import xyz.galvilor.sdk.api.GalvilorTypes

/**
 * No ReplaceWith here, because the alias has the same simple name as its target, so changing the
 * import is the whole migration.
 */
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorLocationManager", level = DeprecationLevel.WARNING)
typealias GalvilorLocationManager = xyz.galvilor.sdk.api.GalvilorLocationManager
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorTypes.GalvilorEventListener"))
typealias GalvilorEventListener = GalvilorTypes.GalvilorEventListener
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorPrivateTypes.GalvilorPrivateEventListener"))
typealias GalvilorPrivateEventListener = GalvilorPrivateTypes.GalvilorPrivateEventListener
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorPrivateTypes.SuplCorrectionModes"))
typealias SuplCorrectionModes = GalvilorPrivateTypes.SuplCorrectionModes
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorPrivateTypes.GalvilorCallbackDispatchMode"))
typealias GalvilorCallbackDispatchMode = GalvilorPrivateTypes.GalvilorCallbackDispatchMode
