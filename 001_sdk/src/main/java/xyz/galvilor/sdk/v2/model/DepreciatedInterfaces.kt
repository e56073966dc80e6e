/*
 * Aliases the former v2 model names for the hex grid, map cell, location, pose and GNSS types to
 * the classes nested in GalvilorTypes and GalvilorPrivateTypes. Because these are typealiases rather
 * than new classes, an object received under the new name can be passed wherever the old name is
 * expected, with no conversion or wrapping.
 */
package xyz.galvilor.sdk.v2.model

import kotlin.DeprecationLevel
import kotlin.ReplaceWith
import xyz.galvilor.sdk.api._private.GalvilorPrivateTypes
import xyz.galvilor.sdk.api.GalvilorTypes

/**
 * Each ReplaceWith expression lets an IDE rewrite a use to the qualified nested name. The
 * rewritten code resolves once the file imports the matching GalvilorTypes or GalvilorPrivateTypes
 * holder.
 */
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorPrivateTypes.SphericalMapHexGrid"))
typealias SphericalMapHexGrid = GalvilorPrivateTypes.SphericalMapHexGrid
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorPrivateTypes.MapCell"))
typealias MapCell = GalvilorPrivateTypes.MapCell
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorTypes.GalvilorLocation"))
typealias GalvilorLocation = GalvilorTypes.GalvilorLocation
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorTypes.GalvilorLocationEvent"))
typealias GalvilorLocationEvent = GalvilorTypes.GalvilorLocationEvent
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorTypes.GalvilorPoseEvent"))
typealias GalvilorPoseEvent = GalvilorTypes.GalvilorPoseEvent
@Deprecated("As of v0.3.0, please import xyz.galvilor.sdk.api.GalvilorTypes, then access data classes and interfaces via GalvilorTypes namespace", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("GalvilorPrivateTypes.GalvilorPrivateGnssEvent"))
typealias GalvilorPrivateGnssEvent = GalvilorPrivateTypes.GalvilorPrivateGnssEvent
