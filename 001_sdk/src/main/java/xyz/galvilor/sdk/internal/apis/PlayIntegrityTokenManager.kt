/*
 * Keeps one Play Integrity token ready for callers and fetches it in the background through a
 * single instance. initialize creates the instance, and its constructor starts the first request.
 * getToken returns whatever token is held; when none is held, it starts another request without
 * waiting for the result. The background coroutine prepares a reusable token provider if needed,
 * then requests a token within a time limit. consumeToken clears the held token, so the next
 * getToken call fetches a new one.
 */
package xyz.galvilor.sdk.internal.apis

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import xyz.galvilor.sdk.internal.ZLogger

/**
 * Class to request and manage the Play Integrity Token. A single instance of this class is used,
 * and can be accessed using the companion object functions. The `initialize()` function must be
 * called to create the singular instance of this class. The `getToken()` function
 * can be used to obtain an unconsumed token. The `consumeToken()` function should be called after
 * the caller is finished using the provided token so that another can be created.
 */
@SuppressLint("VisibleForTests")
class PlayIntegrityTokenManager private constructor(context: Context) {
    /**
     * Null means no unconsumed token is held; only a successful request sets it, while
     * consumeToken, a timeout or an invalid provider clear it. This field and the three below are
     * written on the request's thread and read on the callers'.
     */
    @Volatile
    private var integrityToken: String? = null
    /**
     * Last launched request; while it is still active, further launches are skipped.
     */
    private var integrityJob: Job? = null
    private val integrityManager: StandardIntegrityManager =
        IntegrityManagerFactory.createStandard(context)
    /**
     * Prepared on the first request and reused afterwards; reset to null when invalid, so the next
     * request prepares it again.
     */
    @Volatile
    private var tokenProvider: StandardIntegrityTokenProvider? = null

    /**
     * Counts requests launched since the last success and sets the back-off exponent; a token
     * arriving resets it to 0.
     */
    @Volatile
    private var attemptCount = 0
    /**
     * Wall-clock millis before which no new request is launched; null when no back-off applies.
     */
    @Volatile
    private var backoffUntil: Long? = null

    /**
     * Starting a request at construction lets a token be ready before the first getToken call.
     */
    init {
        launchIntegrityTokenRequest()
    }

    companion object {
        private var instance: PlayIntegrityTokenManager? = null

        /**
         * Create an instance of `PlayIntegrityTokenManager`. Only a single instance is needed. If
         * one is already created, the instance will not be recreated.
         */
        fun initialize(context: Context) {
            if (instance == null) {
                // Holds the application context when one exists, falling back to the given
                // context.
                instance = PlayIntegrityTokenManager(context.applicationContext ?: context)
            }
        }

        /**
         * Public function to retrieve the unconsumed Play Integrity Token. If no such token exists,
         * a new one will be requested, but not immediately returned. After calling this function and
         * using the returned token, make sure to invoke `consumeToken()` so that that token is
         * discarded and another can be requested.
         */
        fun getToken(): String? {
            instance?.apply {
                if (integrityToken == null) {
                    launchIntegrityTokenRequest()
                }
                // Returns at once, so the result is null while a request is still running.
                return integrityToken
            }
            return null
        }

        /**
         * Public function to discard a token so that another can be requested. This call should be
         * made after the caller is finished using the token received by invoking `getToken()`.
         */
        fun consumeToken() {
            instance?.consumeToken()
        }
    }

    private fun consumeToken() {
        ZLogger.d("PlayIntegrity", "Token consumed")
        integrityToken = null
    }

    // Synchronized, so callers on two threads cannot both pass the active-job check.
    @Synchronized
    private fun launchIntegrityTokenRequest() {
        // Ensure we don't hit this multiple times.
        if (integrityJob?.isActive == true) {
            ZLogger.d("PlayIntegrity", "Token request skipped due to active Play Services job.")
            return
        }

        // Respect the back-off window left by earlier attempts.
        backoffUntil?.let {
            if (System.currentTimeMillis() < it) {
                val remaining = (it - System.currentTimeMillis()) / 1000f
                ZLogger.d("PlayIntegrity", "Back off triggered, ${remaining}s remaining.")
                return
            }
        }

        // Incremented before the delay is computed, so even the first attempt uses an exponent of
        // 1.
        attemptCount++

        val now = System.currentTimeMillis()
        val power = attemptCount.coerceIn(0, 10)
        val baseDelay = 1000L * 2.0.pow(power.toDouble()) // 1s * 2^n

        val maxBackoff = 20000L
        // Example: attempt 1 gives 2^1 s = 2000 ms, so the window is 0..2000 ms; attempt 5 gives
        // 2^5 s = 32000 ms, which is capped, so the window is 0..20000 ms.
        val cappedDelay = baseDelay.coerceAtMost(maxBackoff.toDouble()).toLong()

        // Random back-off between 0 and the capped delay.
        val jitter = Random.nextLong(0, cappedDelay + 1)

        // The window is set before the request starts, so launches within it are refused whatever
        // the outcome; only success clears it.
        backoffUntil = now + jitter

        // The job is kept so the active check above can see it.
        integrityJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Allow more time when the token provider still has to be prepared.
                val timeoutMs = if (tokenProvider == null) 70000L else 10000L
                withTimeout(timeoutMs) {
                    // Preparation happens only while no provider is held.
                    tokenProvider ?: run {
                        ZLogger.d("PlayIntegrity", "Initializing integrityTokenProvider attemptCount: $attemptCount")
                        tokenProvider = integrityManager.prepareIntegrityToken(
                            PrepareIntegrityTokenRequest.builder()
                                .setCloudProjectNumber(0L) // Google Cloud project number
                                .build(),
                        ).await()
                    }

                    ZLogger.d("PlayIntegrity", "Requesting token... attemptCount $attemptCount")
                    // Yields null if the provider is missing or any step returns null, which
                    // leaves the held token unchanged.
                    val newToken = tokenProvider
                        ?.request(
                            StandardIntegrityTokenRequest.builder()
                                .setRequestHash("foo")
                                .build(),
                        )
                        ?.await()
                        ?.token()

                    if (newToken != null) {
                        integrityToken = newToken
                        // Success lifts the back-off so the next request can start immediately.
                        attemptCount = 0
                        backoffUntil = null
                        ZLogger.d("PlayIntegrity", "UnconsumedToken received")
                    } else {
                        ZLogger.d("PlayIntegrity", "doGetToken() returned null")
                    }
                }
            } catch (e: TimeoutCancellationException) {
                ZLogger.e("PlayIntegrity", "Play services request timeout!", e)
                consumeToken()
            } catch (e: Exception) {
                // Other failures keep the attempt count, so the next launch draws from a larger
                // delay range.
                ZLogger.e("PlayIntegrity", "Error during request.", e)
                // The token provider is no longer valid and must be prepared again.
                if (e is StandardIntegrityException && e.errorCode == StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID) {
                    ZLogger.d("PlayIntegrity", "Token provider invalid")
                    // The next request then prepares a new provider under the longer timeout.
                    tokenProvider = null
                    consumeToken()
                }
            }
        }
    }
}
