/*
 * STAND-IN for the proprietary GNSS solver library galvilorLib. It lets the SDKs' code run on a
 * host without the real engine, and computes every answer from what it was given:
 * - a measurement is accepted when its C/N0 is above 0 and its state has code lock; it is kept as
 *   its code (constellation letter and two-digit svid, e.g. G07) in the epoch and in the sighting
 *   buffer of its band (L1 near 1575.42 MHz, L5 near 1176.45 MHz);
 * - a step whose epoch held an accepted measurement makes the last receiver position the solver's
 *   position and its accuracy the uncertainty: there is no GNSS positioning here;
 * - there are no orbits either, so a satellite's elevation is estimated from its C/N0 alone:
 *   (C/N0 - 20 dB-Hz) * 3 degrees, kept within 0 to 90;
 * - sky maps and direction PDFs are uniform over the sky, 0 within 45 degrees of a shielding
 *   azimuth.
 */
#include "galvilor_core.h"

#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STATE_CODE_LOCK 1
#define L1_HZ 1575.42e6
#define L5_HZ 1176.45e6
#define BAND_TOLERANCE_HZ 10e6
#define LOW_CN0_DBHZ 25.0
#define SHIELD_HALF_WIDTH_DEG 45.0

static char verbosity[32];
static char data_folder[1024];

const char *gv_verbosity(void) { return verbosity; }
const char *gv_data_folder(void) { return data_folder; }

static void copy(char *dst, size_t len, const char *src) {
    snprintf(dst, len, "%s", src ? src : "");
}

void gv_initialize(const char *v, const char *folder) {
    copy(verbosity, sizeof verbosity, v);
    copy(data_folder, sizeof data_folder, folder);
}

static void log_line(gv_solver *s, const char *fmt, ...) {
    if (s->log_count == GV_MAX_LOG) {
        memmove(s->log[0], s->log[1], (GV_MAX_LOG - 1) * GV_LOG_LEN);
        s->log_count--;
    }
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(s->log[s->log_count++], GV_LOG_LEN, fmt, ap);
    va_end(ap);
}

gv_solver *gv_create(const char *supl_server, const char *correction_mode, int ensemble_mode,
                     int position_10hz, int anti_spoof, const char *app_name, const char *trace_id) {
    gv_solver *s = calloc(1, sizeof *s);
    if (!s) return NULL;
    copy(s->supl_server, sizeof s->supl_server, supl_server);
    copy(s->correction_mode, sizeof s->correction_mode, correction_mode);
    copy(s->app_name, sizeof s->app_name, app_name);
    copy(s->trace_id, sizeof s->trace_id, trace_id);
    s->ensemble_mode = ensemble_mode;
    s->position_10hz = position_10hz;
    s->anti_spoof = anti_spoof;
    s->uncertainty = NAN;
    for (int i = 0; i < 3; i++) s->pos[i] = NAN;
    log_line(s, "solver created: supl=%s mode=%s ensemble=%d 10hz=%d antispoof=%d trace=%s",
             s->supl_server, s->correction_mode, ensemble_mode, position_10hz, anti_spoof,
             s->trace_id);
    return s;
}

void gv_destroy(gv_solver *s) { free(s); }

void gv_observe_position(gv_solver *s, const double *lla, int n, double accuracy, double speed,
                         double speed_accuracy) {
    for (int i = 0; i < 3; i++) s->rx_pos[i] = i < n ? lla[i] : NAN;
    s->rx_accuracy = accuracy;
    s->rx_speed = speed;
    s->rx_speed_accuracy = speed_accuracy;
    s->has_rx_pos = 1;
    log_line(s, "receiver position %.7f %.7f %.1f accuracy %.1f", s->rx_pos[1], s->rx_pos[0],
             s->rx_pos[2], accuracy);
}

void gv_observe_without_position(gv_solver *s) { s->epoch_without_position = 1; }

void gv_observe_without_gnss(gv_solver *s) { s->epoch_without_gnss = 1; }

static char constellation_letter(int constellation) {
    /* android.location.GnssStatus constellation numbers */
    static const char letters[] = "?GSRJCEI";
    return constellation >= 1 && constellation <= 7 ? letters[constellation] : '?';
}

static int band_of(double carrier_hz) {
    if (fabs(carrier_hz - L1_HZ) <= BAND_TOLERANCE_HZ) return GV_BAND_L1;
    if (fabs(carrier_hz - L5_HZ) <= BAND_TOLERANCE_HZ) return GV_BAND_L5;
    return -1;
}

int gv_observe_gnss(gv_solver *s, int constellation, int svid, int state, double cn0,
                    double carrier_hz, int has_token) {
    s->epoch_total++;
    s->epoch_with_token |= has_token;
    if (cn0 < LOW_CN0_DBHZ) s->epoch_low_cn0++;
    if (!(cn0 > 0) || !(state & STATE_CODE_LOCK)) return 0;
    if (s->epoch_accepted < GV_MAX_MEAS) {
        gv_sat *sat = &s->epoch[s->epoch_accepted++];
        snprintf(sat->code, sizeof sat->code, "%c%02d", constellation_letter(constellation), svid);
        sat->cn0 = cn0;
    }
    int band = band_of(carrier_hz);
    if (band >= 0 && constellation >= 0 && constellation < 8 && svid >= 0 && svid < 256)
        s->sighting[band][constellation][svid] = 1;
    return 1;
}

int gv_step(gv_solver *s) {
    int accepted = s->epoch_accepted > 0;
    s->steps++;
    if (s->epoch_total > 0) {
        s->interference = (double)s->epoch_low_cn0 / s->epoch_total;
        memcpy(s->last, s->epoch, sizeof s->epoch);
        s->last_count = s->epoch_accepted;
    }
    if (accepted && s->has_rx_pos) {
        memcpy(s->pos, s->rx_pos, sizeof s->pos);
        s->uncertainty = s->rx_accuracy;
        s->has_fix = 1;
    }
    if (s->epoch_total > 0 || s->epoch_without_gnss || s->epoch_without_position) {
        char status[32];
        gv_status(s, status, sizeof status);
        log_line(s, "step %ld: %d of %d measurements accepted%s%s%s, %s", s->steps,
                 s->epoch_accepted, s->epoch_total,
                 s->epoch_with_token ? " with integrity token" : "",
                 s->epoch_without_gnss ? ", epoch without gnss" : "",
                 s->epoch_without_position ? ", epoch without receiver position" : "", status);
    }
    s->epoch_accepted = s->epoch_total = s->epoch_low_cn0 = 0;
    s->epoch_without_gnss = s->epoch_without_position = s->epoch_with_token = 0;
    return accepted;
}

void gv_step_interference_without_observations(gv_solver *s) { s->interference /= 2; }

void gv_observe_sensor(gv_solver *s, const char *name, const double *values, int n) {
    gv_sensor *found = NULL;
    for (int i = 0; i < s->sensor_count && !found; i++)
        if (strcmp(s->sensors[i].name, name) == 0) found = &s->sensors[i];
    if (!found) {
        if (s->sensor_count == GV_MAX_SENSORS) return;
        found = &s->sensors[s->sensor_count++];
        copy(found->name, sizeof found->name, name);
    }
    found->count = n < 4 ? n : 4;
    for (int i = 0; i < found->count; i++) found->values[i] = values[i];
}

void gv_step_sensor(gv_solver *s) { s->sensor_steps++; }

void gv_status(const gv_solver *s, char *out, size_t len) {
    if (!s->has_fix) snprintf(out, len, "NO_FIX");
    else snprintf(out, len, "FIX %d", s->last_count);
}

int gv_take_log(gv_solver *s, char out[][GV_LOG_LEN]) {
    int n = s->log_count;
    memcpy(out, s->log, (size_t)n * GV_LOG_LEN);
    s->log_count = 0;
    return n;
}

/* the codes the stand-in knows: GPS G01-G32, then Galileo E01-E36 */
#define GPS_COUNT 32
#define GALILEO_COUNT 36

int gv_supported_count(void) { return GPS_COUNT + GALILEO_COUNT; }

void gv_supported_code(int i, char *out, size_t len) {
    if (i < GPS_COUNT) snprintf(out, len, "G%02d", i + 1);
    else snprintf(out, len, "E%02d", i - GPS_COUNT + 1);
}

double gv_elevation_of(const gv_solver *s, const char *code, double *cn0_out) {
    for (int i = 0; i < s->last_count; i++) {
        if (strcmp(s->last[i].code, code) == 0) {
            double el = (s->last[i].cn0 - 20.0) * 3.0;
            if (cn0_out) *cn0_out = s->last[i].cn0;
            return el < 0 ? 0 : el > 90 ? 90 : el;
        }
    }
    if (cn0_out) *cn0_out = NAN;
    return NAN;
}

static int shielded(const gv_solver *s, double azimuth) {
    if (!s->has_shield) return 0;
    double d = fmod(fabs(azimuth - s->shield_azimuth), 360.0);
    if (d > 180.0) d = 360.0 - d;
    return d <= SHIELD_HALF_WIDTH_DEG;
}

int gv_sph_map(const gv_solver *s, double grid_deg, double *az, double *el, double *value) {
    if (!(grid_deg > 0)) return 0;
    int n_az = (int)ceil(360.0 / grid_deg), n_el = (int)floor(90.0 / grid_deg) + 1;
    int open = 0;
    for (int a = 0; a < n_az; a++) open += shielded(s, a * grid_deg) ? 0 : n_el;
    int n = 0;
    for (int a = 0; a < n_az; a++) {
        for (int e = 0; e < n_el; e++, n++) {
            if (!az) continue;
            az[n] = a * grid_deg;
            el[n] = e * grid_deg;
            value[n] = shielded(s, az[n]) || open == 0 ? 0.0 : 1.0 / open;
        }
    }
    return n;
}

int gv_sighting_active(const gv_solver *s, int band) {
    for (int c = 0; c < 8; c++)
        for (int v = 0; v < 256; v++)
            if (s->sighting[band][c][v]) return 1;
    return 0;
}

int gv_direction_pdf(const gv_solver *s, int band, double *az, double *p) {
    if (!gv_sighting_active(s, band)) return 0;
    int n = (int)(360.0 / GV_PDF_STEP_DEG);
    if (!az) return n;
    int open = 0;
    for (int i = 0; i < n; i++) open += !shielded(s, i * GV_PDF_STEP_DEG);
    for (int i = 0; i < n; i++) {
        az[i] = i * GV_PDF_STEP_DEG;
        p[i] = shielded(s, az[i]) || open == 0 ? 0.0 : 1.0 / open;
    }
    return n;
}

double gv_occupancy(const gv_solver *s, int band) {
    int seen = 0;
    for (int v = 1; v <= GPS_COUNT; v++) seen += s->sighting[band][1][v];
    for (int v = 1; v <= GALILEO_COUNT; v++) seen += s->sighting[band][6][v];
    return (double)seen / gv_supported_count();
}

void gv_reset_sighting(gv_solver *s) { memset(s->sighting, 0, sizeof s->sighting); }

void gv_set_shielding(gv_solver *s, int has, double azimuth) {
    s->has_shield = has;
    s->shield_azimuth = azimuth;
}
