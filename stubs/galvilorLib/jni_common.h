/*
 * STAND-IN for the proprietary GNSS solver library galvilorLib: helpers shared by its two JNI
 * bindings (jni_sdk.c for 001_sdk, jni_v2.c for 002_v2).
 */
#ifndef GALVILOR_JNI_COMMON_H
#define GALVILOR_JNI_COMMON_H

#include <jni.h>
#include <stdint.h>
#include "galvilor_core.h"

#define SOLVER(handle) ((gv_solver *)(intptr_t)(handle))

/* copies a Java string into buf ("" for null) */
void gvj_string(JNIEnv *env, jstring s, char *buf, size_t len);
jobjectArray gvj_string_array(JNIEnv *env, char (*lines)[GV_LOG_LEN], int n);
jobjectArray gvj_rows(JNIEnv *env, int rows, int n, double **data);
void gvj_initialize(JNIEnv *env, jstring verbosity, jstring folder);
jlong gvj_create(JNIEnv *env, jstring supl, jstring mode, jboolean ensemble, jboolean hz10,
                 jboolean anti_spoof, jstring app_name, jstring trace_id);
void gvj_observe_position(JNIEnv *env, jlong h, jdoubleArray lla, jdouble acc, jdouble speed,
                          jdouble speed_acc);
void gvj_observe_sensor(JNIEnv *env, jlong h, jstring type, jdoubleArray values);
jdoubleArray gvj_position(JNIEnv *env, jlong h);
jstring gvj_status(JNIEnv *env, jlong h);
jobjectArray gvj_take_log(JNIEnv *env, jlong h);
jobjectArray gvj_supported_codes(JNIEnv *env);
/* elevations of the supported codes, followed by their C/N0 when with_cn0 */
jdoubleArray gvj_elevations(JNIEnv *env, jlong h, int with_cn0);
/* rows of the sky map, in the order given: 'a' azimuth, 'e' elevation, 'v' value */
jobjectArray gvj_sph_map(JNIEnv *env, jlong h, jdouble grid, const char *order);

#endif
