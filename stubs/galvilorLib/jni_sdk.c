/*
 * STAND-IN for the proprietary GNSS solver library galvilorLib: the JNI functions that 001_sdk
 * declares (xyz.galvilor.sdk.internal.data RtReceiverJniWrapperKt and GnssEventProcessorKt), on
 * the shared core of galvilor_core.c.
 */
#include "jni_common.h"

#include <stdlib.h>
#include <string.h>

#define FN(name) Java_xyz_galvilor_sdk_internal_data_RtReceiverJniWrapperKt_##name

JNIEXPORT void JNICALL Java_xyz_galvilor_sdk_internal_data_GnssEventProcessorKt_initializeNativeModule(
    JNIEnv *env, jclass cls, jstring verbosity, jstring folder, jboolean logcat_disabled) {
    gvj_initialize(env, verbosity, folder);
}

JNIEXPORT jlong JNICALL FN(createSolver)(JNIEnv *env, jclass cls, jstring supl, jstring mode,
                                         jboolean ensemble, jboolean hz10, jboolean anti_spoof,
                                         jstring app_name, jstring trace_id, jstring app_version,
                                         jstring sdk_version, jstring sdk_sha) {
    return gvj_create(env, supl, mode, ensemble, hz10, anti_spoof, app_name, trace_id);
}

JNIEXPORT void JNICALL FN(destroySolver)(JNIEnv *env, jclass cls, jlong h) { gv_destroy(SOLVER(h)); }

JNIEXPORT void JNICALL FN(observeAndroidLocation)(JNIEnv *env, jclass cls, jlong h, jlong tick,
                                                  jdoubleArray lla, jlong time_nanos, jdouble acc,
                                                  jdouble speed, jdouble speed_acc) {
    gvj_observe_position(env, h, lla, acc, speed, speed_acc);
}

JNIEXPORT void JNICALL FN(observeSensor)(JNIEnv *env, jclass cls, jlong h, jlong sensor_time,
                                         jlong tick, jstring type, jdoubleArray values) {
    gvj_observe_sensor(env, h, type, values);
}

JNIEXPORT jboolean JNICALL FN(observeAndroidGnss)(
    JNIEnv *env, jclass cls, jlong h, jlong tick, jstring device_model, jstring integrity_token,
    jint epoch, jboolean clock_has_elapsed, jlong clock_elapsed, jlong clock_time,
    jboolean clock_has_leap, jint clock_leap, jdouble clock_time_unc, jboolean clock_has_full_bias,
    jlong clock_full_bias, jdouble clock_bias, jdouble clock_bias_unc, jdouble clock_drift,
    jdouble clock_drift_unc, jint clock_discontinuity, jint svid, jdouble time_offset, jint state,
    jlong received_sv_time, jlong received_sv_time_unc, jdouble cn0, jdouble prr, jdouble prr_unc,
    jint adr_state, jdouble adr, jdouble adr_unc, jdouble carrier_hz, jlong carrier_cycles,
    jdouble carrier_phase, jdouble carrier_phase_unc, jint multipath, jdouble snr,
    jint constellation, jdouble agc, jdouble full_isb, jdouble full_isb_unc, jdouble sat_isb,
    jdouble sat_isb_unc, jstring ref_code_type, jdouble ref_carrier_hz, jboolean has_ref_constellation,
    jint ref_constellation, jstring code_type) {
    return gv_observe_gnss(SOLVER(h), constellation, svid, state, cn0, carrier_hz,
                           integrity_token != NULL);
}

JNIEXPORT jboolean JNICALL FN(step)(JNIEnv *env, jclass cls, jlong h) { return gv_step(SOLVER(h)); }

JNIEXPORT jdoubleArray JNICALL FN(getPosition)(JNIEnv *env, jclass cls, jlong h) {
    return gvj_position(env, h);
}

JNIEXPORT jdouble JNICALL FN(getPositionUncertainty)(JNIEnv *env, jclass cls, jlong h) {
    return SOLVER(h)->uncertainty;
}

JNIEXPORT jdoubleArray JNICALL FN(computeSatelliteElevationsForJamming)(JNIEnv *env, jclass cls,
                                                                        jlong h) {
    return gvj_elevations(env, h, 1);
}

JNIEXPORT jobjectArray JNICALL FN(getSupportedSvcodes)(JNIEnv *env, jclass cls) {
    return gvj_supported_codes(env);
}

JNIEXPORT jstring JNICALL FN(getReceiverStatus)(JNIEnv *env, jclass cls, jlong h) {
    return gvj_status(env, h);
}

JNIEXPORT jobjectArray JNICALL FN(receiveStateLog)(JNIEnv *env, jclass cls, jlong h) {
    return gvj_take_log(env, h);
}

/* rows: azimuth, elevation, value */
JNIEXPORT jobjectArray JNICALL FN(getSphMap)(JNIEnv *env, jclass cls, jlong h, jdouble grid,
                                             jstring level) {
    return gvj_sph_map(env, h, grid, "aev");
}

JNIEXPORT void JNICALL FN(stepInterferenceWithoutObservations)(JNIEnv *env, jclass cls, jlong h) {
    gv_step_interference_without_observations(SOLVER(h));
}

static jobjectArray direction_pdf(JNIEnv *env, jlong h, int band) {
    int n = gv_direction_pdf(SOLVER(h), band, NULL, NULL);
    if (n == 0) return NULL;
    double *az = malloc(sizeof(double) * n), *p = malloc(sizeof(double) * n);
    gv_direction_pdf(SOLVER(h), band, az, p);
    double *rows[2] = {az, p};
    jobjectArray arr = gvj_rows(env, 2, n, rows);
    free(az);
    free(p);
    return arr;
}

JNIEXPORT jobjectArray JNICALL FN(getDirectionPdfL1)(JNIEnv *env, jclass cls, jlong h) {
    return direction_pdf(env, h, GV_BAND_L1);
}

JNIEXPORT jobjectArray JNICALL FN(getDirectionPdfL5)(JNIEnv *env, jclass cls, jlong h) {
    return direction_pdf(env, h, GV_BAND_L5);
}

JNIEXPORT jdouble JNICALL FN(getSvOccupancyL1)(JNIEnv *env, jclass cls, jlong h) {
    return gv_occupancy(SOLVER(h), GV_BAND_L1);
}

JNIEXPORT jdouble JNICALL FN(getSvOccupancyL5)(JNIEnv *env, jclass cls, jlong h) {
    return gv_occupancy(SOLVER(h), GV_BAND_L5);
}

JNIEXPORT jboolean JNICALL FN(isSightingActiveL1)(JNIEnv *env, jclass cls, jlong h) {
    return gv_sighting_active(SOLVER(h), GV_BAND_L1);
}

JNIEXPORT jboolean JNICALL FN(isSightingActiveL5)(JNIEnv *env, jclass cls, jlong h) {
    return gv_sighting_active(SOLVER(h), GV_BAND_L5);
}

JNIEXPORT void JNICALL FN(resetSightingBuffer)(JNIEnv *env, jclass cls, jlong h) {
    gv_reset_sighting(SOLVER(h));
}

/* the azimuth arrives as a java.lang.Double or null */
JNIEXPORT void JNICALL FN(setShieldingDirection)(JNIEnv *env, jclass cls, jlong h, jobject azimuth) {
    if (!azimuth) {
        gv_set_shielding(SOLVER(h), 0, 0);
        return;
    }
    jclass dcls = (*env)->GetObjectClass(env, azimuth);
    jmethodID value = (*env)->GetMethodID(env, dcls, "doubleValue", "()D");
    gv_set_shielding(SOLVER(h), 1, (*env)->CallDoubleMethod(env, azimuth, value));
}

JNIEXPORT jdouble JNICALL FN(getInterferenceScore)(JNIEnv *env, jclass cls, jlong h) {
    return SOLVER(h)->interference;
}
