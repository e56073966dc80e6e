/*
 * Gathers one GNSS update: Android measurements and fix beside a GalvilorLocation, uncertainty,
 * status and state logs.
 */
package xyz.galvilor.sdk.v2.model

import android.location.GnssMeasurementsEvent
import android.location.Location

/**
 * All fields are nullable vars, and data-class equality compares array fields by reference.
 */
data class GalvilorPrivateGnssEvent(
    var status: String?,
    var gnssMeasurementsEvent: GnssMeasurementsEvent?,
    var satelliteElevations: HashMap<String, Double>?,
    var androidLocation: Location?,
    var location: GalvilorLocation?,
    var uncertaintyMeters: Double?,
    var stateLogs: Array<String>?,
    var sphL1Map: SphericalMapHexGrid?,
    var sphL5Map: SphericalMapHexGrid?
)
