/*
 * STAND-IN for the proprietary GNSS solver library galvilorLib, which no registry serves.
 * It does no GNSS positioning: it keeps what it is given and answers from that (see
 * galvilor_core.c). The JNI bindings of 001_sdk (jni_sdk.c) and 002_v2 (jni_v2.c) share this core.
 */
#ifndef GALVILOR_CORE_H
#define GALVILOR_CORE_H

#include <stddef.h>

#define GV_MAX_MEAS 128
#define GV_MAX_LOG 256
#define GV_LOG_LEN 160
#define GV_MAX_SENSORS 24
#define GV_BAND_L1 0
#define GV_BAND_L5 1
#define GV_PDF_STEP_DEG 5.0

typedef struct {
    char code[8];
    double cn0;
} gv_sat;

typedef struct {
    char name[32];
    double values[4];
    int count;
} gv_sensor;

typedef struct {
    char supl_server[64];
    char correction_mode[32];
    char app_name[128];
    char trace_id[64];
    int ensemble_mode, position_10hz, anti_spoof;

    int has_rx_pos;
    double rx_pos[3]; /* as given: longitude, latitude, altitude */
    double rx_accuracy, rx_speed, rx_speed_accuracy;

    int has_fix;
    double pos[3];
    double uncertainty;

    /* the epoch since the last step */
    gv_sat epoch[GV_MAX_MEAS];
    int epoch_accepted, epoch_total, epoch_low_cn0;
    int epoch_without_gnss, epoch_without_position;
    int epoch_with_token; /* a measurement came with an integrity token */

    /* the last stepped epoch that held measurements */
    gv_sat last[GV_MAX_MEAS];
    int last_count;

    double interference;
    unsigned char sighting[2][8][256]; /* band, constellation, svid */

    int has_shield;
    double shield_azimuth;

    gv_sensor sensors[GV_MAX_SENSORS];
    int sensor_count;
    long sensor_steps;
    long steps;

    char log[GV_MAX_LOG][GV_LOG_LEN];
    int log_count;
} gv_solver;

extern const char *gv_verbosity(void);
extern const char *gv_data_folder(void);
void gv_initialize(const char *verbosity, const char *data_folder);

gv_solver *gv_create(const char *supl_server, const char *correction_mode, int ensemble_mode,
                     int position_10hz, int anti_spoof, const char *app_name, const char *trace_id);
void gv_destroy(gv_solver *s);

void gv_observe_position(gv_solver *s, const double *lon_lat_alt, int n, double accuracy,
                         double speed, double speed_accuracy);
void gv_observe_without_position(gv_solver *s);
void gv_observe_without_gnss(gv_solver *s);
int gv_observe_gnss(gv_solver *s, int constellation, int svid, int state, double cn0,
                    double carrier_hz, int has_token);
int gv_step(gv_solver *s);
void gv_step_interference_without_observations(gv_solver *s);
void gv_observe_sensor(gv_solver *s, const char *name, const double *values, int n);
void gv_step_sensor(gv_solver *s);

void gv_status(const gv_solver *s, char *out, size_t len);
int gv_take_log(gv_solver *s, char out[][GV_LOG_LEN]);

int gv_supported_count(void);
void gv_supported_code(int i, char *out, size_t len);
double gv_elevation_of(const gv_solver *s, const char *code, double *cn0_out);

/* sky map: n cells of azimuth, elevation and value; returns n, fills arrays when not NULL */
int gv_sph_map(const gv_solver *s, double grid_deg, double *az, double *el, double *value);
/* direction pdf of a band: 0 while the band has no sighting, else the number of azimuths */
int gv_direction_pdf(const gv_solver *s, int band, double *az, double *p);
double gv_occupancy(const gv_solver *s, int band);
int gv_sighting_active(const gv_solver *s, int band);
void gv_reset_sighting(gv_solver *s);
void gv_set_shielding(gv_solver *s, int has, double azimuth);

#endif
