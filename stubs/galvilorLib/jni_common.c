/*
 * STAND-IN for the proprietary GNSS solver library galvilorLib: helpers shared by its two JNI
 * bindings.
 */
#include "jni_common.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>

void gvj_string(JNIEnv *env, jstring s, char *buf, size_t len) {
    buf[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, len, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

jobjectArray gvj_string_array(JNIEnv *env, char (*lines)[GV_LOG_LEN], int n) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, lines[i]);
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return arr;
}

jobjectArray gvj_rows(JNIEnv *env, int rows, int n, double **data) {
    jclass cls = (*env)->FindClass(env, "[D");
    jobjectArray arr = (*env)->NewObjectArray(env, rows, cls, NULL);
    for (int r = 0; r < rows; r++) {
        jdoubleArray row = (*env)->NewDoubleArray(env, n);
        (*env)->SetDoubleArrayRegion(env, row, 0, n, data[r]);
        (*env)->SetObjectArrayElement(env, arr, r, row);
        (*env)->DeleteLocalRef(env, row);
    }
    return arr;
}

void gvj_initialize(JNIEnv *env, jstring verbosity, jstring folder) {
    char v[32], f[1024];
    gvj_string(env, verbosity, v, sizeof v);
    gvj_string(env, folder, f, sizeof f);
    gv_initialize(v, f);
}

jlong gvj_create(JNIEnv *env, jstring supl, jstring mode, jboolean ensemble, jboolean hz10,
                 jboolean anti_spoof, jstring app_name, jstring trace_id) {
    char s[64], m[32], a[128], t[64];
    gvj_string(env, supl, s, sizeof s);
    gvj_string(env, mode, m, sizeof m);
    gvj_string(env, app_name, a, sizeof a);
    gvj_string(env, trace_id, t, sizeof t);
    return (jlong)(intptr_t)gv_create(s, m, ensemble, hz10, anti_spoof, a, t);
}

void gvj_observe_position(JNIEnv *env, jlong h, jdoubleArray lla, jdouble acc, jdouble speed,
                          jdouble speed_acc) {
    double v[3] = {NAN, NAN, NAN};
    int n = lla ? (*env)->GetArrayLength(env, lla) : 0;
    if (n > 3) n = 3;
    if (n > 0) (*env)->GetDoubleArrayRegion(env, lla, 0, n, v);
    gv_observe_position(SOLVER(h), v, n, acc, speed, speed_acc);
}

void gvj_observe_sensor(JNIEnv *env, jlong h, jstring type, jdoubleArray values) {
    char name[32];
    double v[4];
    gvj_string(env, type, name, sizeof name);
    int n = values ? (*env)->GetArrayLength(env, values) : 0;
    if (n > 4) n = 4;
    if (n > 0) (*env)->GetDoubleArrayRegion(env, values, 0, n, v);
    gv_observe_sensor(SOLVER(h), name, v, n);
}

jdoubleArray gvj_position(JNIEnv *env, jlong h) {
    jdoubleArray arr = (*env)->NewDoubleArray(env, 3);
    (*env)->SetDoubleArrayRegion(env, arr, 0, 3, SOLVER(h)->pos);
    return arr;
}

jstring gvj_status(JNIEnv *env, jlong h) {
    char status[32];
    gv_status(SOLVER(h), status, sizeof status);
    return (*env)->NewStringUTF(env, status);
}

jobjectArray gvj_take_log(JNIEnv *env, jlong h) {
    char (*lines)[GV_LOG_LEN] = malloc(GV_MAX_LOG * GV_LOG_LEN);
    int n = gv_take_log(SOLVER(h), lines);
    jobjectArray arr = gvj_string_array(env, lines, n);
    free(lines);
    return arr;
}

jobjectArray gvj_supported_codes(JNIEnv *env) {
    int n = gv_supported_count();
    char (*codes)[GV_LOG_LEN] = calloc(n, GV_LOG_LEN);
    for (int i = 0; i < n; i++) gv_supported_code(i, codes[i], GV_LOG_LEN);
    jobjectArray arr = gvj_string_array(env, codes, n);
    free(codes);
    return arr;
}

jdoubleArray gvj_elevations(JNIEnv *env, jlong h, int with_cn0) {
    int n = gv_supported_count(), total = with_cn0 ? 2 * n : n;
    double *v = malloc(sizeof(double) * total);
    char code[8];
    for (int i = 0; i < n; i++) {
        double cn0;
        gv_supported_code(i, code, sizeof code);
        v[i] = gv_elevation_of(SOLVER(h), code, &cn0);
        if (with_cn0) v[n + i] = cn0;
    }
    jdoubleArray arr = (*env)->NewDoubleArray(env, total);
    (*env)->SetDoubleArrayRegion(env, arr, 0, total, v);
    free(v);
    return arr;
}

jobjectArray gvj_sph_map(JNIEnv *env, jlong h, jdouble grid, const char *order) {
    int n = gv_sph_map(SOLVER(h), grid, NULL, NULL, NULL);
    double *az = malloc(sizeof(double) * (n + 1)), *el = malloc(sizeof(double) * (n + 1)),
           *value = malloc(sizeof(double) * (n + 1));
    gv_sph_map(SOLVER(h), grid, az, el, value);
    double *rows[3];
    for (int r = 0; r < 3; r++) rows[r] = order[r] == 'a' ? az : order[r] == 'e' ? el : value;
    jobjectArray arr = gvj_rows(env, 3, n, rows);
    free(az);
    free(el);
    free(value);
    return arr;
}
