/*
 * Tests PlayIntegrityTokenManager's cached-token handling and a few small helpers: SUPL mode
 * parsing, randomHash's format and the GPS time converters. The token test reaches the singleton
 * through reflection and writes cachedToken, backoffUntil and tokenJob directly. That way
 * getToken's answer depends only on the values the test sets, not on a Play Integrity reply.
 */
package xyz.galvilor.sdk.v2.apis

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.galvilor.sdk.v2.SuplCorrectionModes
import xyz.galvilor.sdk.v2.converters.utcTimeMillisToGpsTimeMillis
import xyz.galvilor.sdk.v2.converters.utcTimeMillisToTimeSinceGpsWeekMillis
import xyz.galvilor.sdk.v2.randomHash

@RunWith(RobolectricTestRunner::class)
class PlayIntegrityTokenManagerTest {
    @Test
    fun `an expired token is still handed out while a refresh is asked for, and consuming clears it`() {
        PlayIntegrityTokenManager.initialize(RuntimeEnvironment.getApplication())
        // "instance" is a static field, so get(null) returns the singleton that initialize set up.
        val manager = PlayIntegrityTokenManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)
        val field = { name: String -> PlayIntegrityTokenManager::class.java.getDeclaredField(name).apply { isAccessible = true } }
        // no Play services app here: the request that initialize started never answers
        field("backoffUntil").set(manager, null)
        field("tokenJob").set(manager, null)
        // The expiry is 3,540,000 ms (59 minutes) ahead, so the token is fresh: getToken returns
        // it and leaves backoffUntil null.
        field("cachedToken").set(manager, Pair("token-0", System.currentTimeMillis() + 3_540_000))
        assertEquals("token-0", PlayIntegrityTokenManager.getToken())
        assertNull(field("backoffUntil").get(manager))

        // The token is expired by 1 ms. getToken still returns it, and the test takes backoffUntil
        // turning non-null as the sign that a refresh was asked for.
        field("cachedToken").set(manager, Pair("token-1", System.currentTimeMillis() - 1))
        assertEquals("token-1", PlayIntegrityTokenManager.getToken())
        assertNotNull(field("backoffUntil").get(manager))
        // After consumeToken nothing is cached, and the request that never answers supplies
        // nothing, so the next getToken gives null.
        PlayIntegrityTokenManager.consumeToken()
        assertNull(PlayIntegrityTokenManager.getToken())
    }

    @Test
    fun `fromString, randomHash and the GPS time converters`() {
        // The match ignores case ("Nasa" gives NASA), and an unknown name gives null rather than
        // throwing.
        assertEquals(SuplCorrectionModes.NASA, SuplCorrectionModes.fromString("Nasa"))
        assertNull(SuplCorrectionModes.fromString("auto"))
        assertTrue(randomHash().matches(Regex("[a-z0-9]{12}")))

        // This is midnight UTC on 1980-01-06, the GPS epoch. clear() zeroes the hour, minute,
        // second and millisecond fields that getInstance would otherwise fill from the current
        // time.
        val gpsEpoch = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(1980, Calendar.JANUARY, 6) }.timeInMillis
        // GPS time runs 18 s ahead of UTC, so the epoch itself converts to 18,000 ms.
        assertEquals(18_000L, utcTimeMillisToGpsTimeMillis(gpsEpoch))
        // 604,800,000 ms is one week. Three whole weeks drop out of the time of week, leaving the
        // extra 1,000 ms plus the 18,000 ms offset.
        assertEquals(18_000L + 1_000L, utcTimeMillisToTimeSinceGpsWeekMillis(gpsEpoch + 604_800_000L * 3 + 1_000L))
    }
}
