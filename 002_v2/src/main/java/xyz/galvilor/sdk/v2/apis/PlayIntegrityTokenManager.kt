package xyz.galvilor.sdk.v2.apis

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
 * A singleton utility to manage the generation of Google Play Integrity tokens in the background.
 */
class PlayIntegrityTokenManager private constructor(context: Context) {
    companion object {
        private var instance: PlayIntegrityTokenManager? = null

        fun initialize(context: Context) {
            // Only the first call creates the instance, and the application context is kept rather
            // than the caller's.
            if (instance == null) {
                instance = PlayIntegrityTokenManager(context.applicationContext)
            }
        }

        // Returns the cached token if available, or null if not ready
        fun getToken(): String? {
            return instance?.let {
                if (it.cachedToken == null) {
                    it.launchIntegrityTokenRequest()
                }

                // Refresh the token once it is past its 59-minute expiry time. Read once, as the
                // request's thread or consumeToken may clear it meanwhile.
                val token = it.cachedToken
                if (token != null && System.currentTimeMillis() > token.second) {
                    it.launchIntegrityTokenRequest()
                }

                // This returns at once without waiting for a launched request, so an expired token
                // is still returned until the refresh replaces it.
                it.cachedToken?.first
            }
        }

        fun consumeToken() {
            // After this, the next getToken call returns null and starts a new request.
            instance?.cachedToken = null
        }
    }

    private val integrityManager: StandardIntegrityManager =
        IntegrityManagerFactory.createStandard(context)

    private var tokenProvider: StandardIntegrityTokenProvider? = null
    @Volatile
    private var cachedToken: Pair<String, Long>? = null
    private var tokenJob: Job? = null
    private var backoffUntil: Long? = null

    private var backoffExponent = 0

    init {
        launchIntegrityTokenRequest()
    }

    private suspend fun createTokenProvider(): StandardIntegrityTokenProvider {
        val cloudProjectNumber = 477801842506L

        val integrityTokenProvider =
            integrityManager.prepareIntegrityToken(
                PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(cloudProjectNumber).build()
            ).await()

        return integrityTokenProvider
    }

    private suspend fun getToken(): String? {
        val requestHash = "foo"

        val integrityToken =
            tokenProvider?.request(
                StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build()
            )?.await()

        return integrityToken?.token()
    }

    private fun launchIntegrityTokenRequest() {
        // Block any overlapping requests.
        var job = tokenJob

        // Returning here also skips the back off step, so overlapping calls do not grow the
        // exponent.
        if (job != null && job.isActive) {
            ZLogger.d("PlayIntegrity", "Token request skipped due to active Play Services job.")

            return
        }

        // INCREMENTAL BACK OFF: skip the request while the waiting period is still running.
        backoffUntil?.let {
            if (System.currentTimeMillis() < it) {
                val time: Float = (it - System.currentTimeMillis()) / 1000f

                ZLogger.d("PlayIntegrity", "Back off triggered, ${time}s remaining.")

                return
            }
        }

        // Compute exponential back off (up to a cap of 60s), and set the waiting period.
        backoffExponent++

        val now = System.currentTimeMillis()
        // The delay doubles per attempt and is capped at 60000 ms. Exponent 1 gives 2000 ms, 5
        // gives 32000 ms, and 6 or more gives 60000 ms. The exponent is clamped to 10 so the power
        // stays bounded.
        val waitFor = (1000L * 2.0.pow(backoffExponent.coerceIn(0, 10))).coerceAtMost(60000.0).toLong()
        // The real wait is a random value from 0 to waitFor inclusive, added to now, so
        // backoffUntil holds an absolute timestamp.
        backoffUntil = now + Random.nextLong(waitFor + 1)

        // Run the request on a bespoke coroutine scope.
        job = CoroutineScope(Dispatchers.IO).launch {
            var token: String? = null

            try {
                // The timeout value is longer when initializing the Play Services provider.
                val timeoutValue = if (tokenProvider == null) 70000L else 10000L

                // One timeout covers both provider creation and the token request.
                withTimeout(timeoutValue) {
                    if (tokenProvider == null) {
                        ZLogger.d("PlayIntegrity", "Initializing integrityTokenProvider...")
                        tokenProvider = createTokenProvider()
                    }

                    ZLogger.d("PlayIntegrity", "Requesting token...")

                    token = getToken()
                }
            } catch (e: TimeoutCancellationException) {
                ZLogger.e("PlayIntegrity", "Play services request timeout!")
                // With the token cleared, the next getToken call launches a new request, subject
                // to back off.
                cachedToken = null

                return@launch
            } catch (e: Exception) {
                ZLogger.e("PlayIntegrity", "Error during request.", e)

                // If the token provider has become invalid, recreate a new one next time around.
                if (
                    e is StandardIntegrityException &&
                    e.errorCode == StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID
                ) {
                    ZLogger.d("PlayIntegrity", "Token provider invalid")
                    // The next run will call createTokenProvider and use the 70 s timeout.
                    tokenProvider = null
                    cachedToken = null
                }

                return@launch
            }

            if (token != null) {
                // The expiry is stored as an absolute time 3540000 ms (59 minutes) after receipt.
                cachedToken = Pair(token!!, (System.currentTimeMillis() + 3540000))

                // Token request succeeded, revert back off.
                backoffExponent = 0
                backoffUntil = null

                ZLogger.d("PlayIntegrity", "Token received.")
            } else {
                // The back off set before launch stays in effect, so the next attempt still waits.
                ZLogger.d("PlayIntegrity", "getToken() returned null")
            }
        }

        // This is kept so later calls can see whether the job is still active.
        tokenJob = job
    }
}
