/*
 * STAND-IN for the proprietary GNSS solver library galvilorLib: the JNI functions that 002_v2
 * declares (xyz.galvilor.sdk.v2.model RtReceiverJniWrapperKt and xyz.galvilor.sdk.v2.data
 * GnssEventProcessorKt), on the shared core of galvilor_core.c.
 */
#include "jni_common.h"

#define FN(name) Java_xyz_galvilor_sdk_v2_model_RtReceiverJniWrapperKt_##name

JNIEXPORT void JNICALL Java_xyz_galvilor_sdk_v2_data_GnssEventProcessorKt_initializeNativeModule(
    JNIEnv *env, jclass cls, jstring verbosity, jstring folder, jboolean logcat_disabled) {
    gvj_initialize(env, verbosity, folder);
}

JNIEXPORT jlong JNICALL FN(createSolver)(JNIEnv *env, jclass cls, jstring supl, jstring mode,
                                         jboolean ensemble, jstring app_name, jstring trace_id) {
    return gvj_create(env, supl, mode, ensemble, 0, 0, app_name, trace_id);
}

JNIEXPORT void JNICALL FN(destroySolver)(JNIEnv *env, jclass cls, jlong h) { gv_destroy(SOLVER(h)); }

JNIEXPORT void JNICALL FN(observeReceiverPosition)(JNIEnv *env, jclass cls, jlong h,
                                                   jdoubleArray lla, jlong elapsed_nanos,
                                                   jdouble acc, jdouble speed, jdouble speed_acc) {
    gvj_observe_position(env, h, lla, acc, speed, speed_acc);
}

JNIEXPORT void JNICALL FN(observeEpochWithoutReceiverPosition)(JNIEnv *env, jclass cls, jlong h) {
    gv_observe_without_position(SOLVER(h));
}

JNIEXPORT void JNICALL FN(observeSensor)(JNIEnv *env, jclass cls, jlong h, jlong sensor_time,
                                         jlong tick, jstring type, jdoubleArray values) {
    gvj_observe_sensor(env, h, type, values);
}

JNIEXPORT void JNICALL FN(stepSensor)(JNIEnv *env, jclass cls, jlong h) { gv_step_sensor(SOLVER(h)); }

JNIEXPORT jboolean JNICALL FN(observeAndroidGnss)(
    JNIEnv *env, jclass cls, jlong h, jstring device_model, jstring integrity_token, jint epoch,
    jboolean clock_has_elapsed, jlong clock_elapsed, jlong clock_time, jboolean clock_has_leap,
    jint clock_leap, jdouble clock_time_unc, jboolean clock_has_full_bias, jlong clock_full_bias,
    jdouble clock_bias, jdouble clock_bias_unc, jdouble clock_drift, jdouble clock_drift_unc,
    jint clock_discontinuity, jint svid, jdouble time_offset, jint state, jlong received_sv_time,
    jlong received_sv_time_unc, jdouble cn0, jdouble prr, jdouble prr_unc, jint adr_state,
    jdouble adr, jdouble adr_unc, jdouble carrier_hz, jlong carrier_cycles, jdouble carrier_phase,
    jdouble carrier_phase_unc, jint multipath, jdouble snr, jint constellation, jdouble agc,
    jdouble full_isb, jdouble full_isb_unc, jdouble sat_isb, jdouble sat_isb_unc,
    jstring ref_code_type, jdouble ref_carrier_hz, jboolean has_ref_constellation,
    jint ref_constellation, jstring code_type) {
    return gv_observe_gnss(SOLVER(h), constellation, svid, state, cn0, carrier_hz,
                           integrity_token != NULL);
}

JNIEXPORT void JNICALL FN(observeEpochWithoutGnss)(JNIEnv *env, jclass cls, jlong h) {
    gv_observe_without_gnss(SOLVER(h));
}

JNIEXPORT jboolean JNICALL FN(stepGnss)(JNIEnv *env, jclass cls, jlong h) { return gv_step(SOLVER(h)); }

JNIEXPORT jdoubleArray JNICALL FN(getPosition)(JNIEnv *env, jclass cls, jlong h) {
    return gvj_position(env, h);
}

JNIEXPORT jdouble JNICALL FN(getPositionUncertainty)(JNIEnv *env, jclass cls, jlong h) {
    return SOLVER(h)->uncertainty;
}

/* no orbits: the time of interest does not change the estimate */
JNIEXPORT jdoubleArray JNICALL FN(computeSatelliteElevations)(JNIEnv *env, jclass cls, jlong h,
                                                              jdouble time_of_interest_s) {
    return gvj_elevations(env, h, 0);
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

/* rows: value, azimuth, elevation */
JNIEXPORT jobjectArray JNICALL FN(getSphMap)(JNIEnv *env, jclass cls, jlong h, jdouble grid,
                                             jstring level) {
    return gvj_sph_map(env, h, grid, "vae");
}
