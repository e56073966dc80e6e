/*
 * Converts Unix UTC milliseconds into GPS-time milliseconds and into milliseconds elapsed within
 * the current GPS week. The conversion subtracts the GPS reference instant and adds a fixed
 * leap-second offset.
 */
package xyz.galvilor.sdk.v2.converters

import java.util.Calendar
import java.util.TimeZone

const val MILLIS_PER_WEEK: Int = 604_800_000

fun utcTimeMillisToGpsTimeMillis(utcTimeMillis: Long): Long {
  // Every calendar field down to the millisecond is set, so the current time held by getInstance
  // does not leak into the reference. The result is the epoch-millis of 1980-01-06 00:00:00 UTC.
  val referenceTimeGpsMillis =
    Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
      set(Calendar.YEAR, 1980)
      set(Calendar.MONTH, Calendar.JANUARY)
      set(Calendar.DAY_OF_MONTH, 6)
      set(Calendar.HOUR_OF_DAY, 0)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }.timeInMillis
  val leapSecondCorrection = 18 * 1000L // Leap-second offset between GPS time and UTC
  return utcTimeMillis - referenceTimeGpsMillis + leapSecondCorrection
}

/**
 * Kotlin's % takes the sign of the dividend, so a UTC time before the reference gives a negative
 * result. For example, the reference instant itself gives 18000 % 604800000 = 18000.
 */
fun utcTimeMillisToTimeSinceGpsWeekMillis(utcTimeMillis: Long): Long =
  utcTimeMillisToGpsTimeMillis(utcTimeMillis) % MILLIS_PER_WEEK
