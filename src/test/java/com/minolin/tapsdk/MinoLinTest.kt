/*
 * Tests MinoLin's public calls against a played orchestrator page. OrcaPage initializes the SDK,
 * exposes the bridge as page.android, and records the scripts and errors. page.pump is given a
 * condition to wait for, because the SDK answers asynchronously. Each test sets up through
 * initialize or initializeReady, talks over the bridge, then asserts on scripts, callbacks or
 * MinoLin's reads.
 */
package com.minolin.tapsdk

import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.OrcaPage
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.models.TRReward
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * MinoLin as a host app calls it. The tests play the orchestrator page: they call the `Android` interface the SDK
 * registered on its hidden web view with the page's JSON, answer its health probe, and read the scripts it evaluates.
 */
@RunWith(RobolectricTestRunner::class)
class MinoLinTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own page and recordings.
     */
    private val page = OrcaPage()

    @After
    fun cleanUp() = MinoLin.quitAndCleanup()

    @Test
    fun initializeLoadsThePageWithTokenAndUserAndBecomesReadyWhenThePageAnswers() {
        page.initialize()
        val url = shadowOf(page.webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://sdk-orchestrator.minolin.com/"))
        // The assertion message is the URL, so a failure shows what was loaded.
        assertTrue(url, url.contains("api_token=tok-1") && url.contains("user_identifier=user-1"))
        assertFalse(MinoLin.isReady())

        page.android.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        page.pump { page.ready }
        assertTrue(MinoLin.isReady())
        // No reward callback was given, so the page is told that reward is unavailable.
        assertTrue(page.scripts.toString(), page.scripts.contains("setCallbackAvailable('reward', false)"))
        assertEquals(emptyList<TRError>(), page.errors)
    }

    @Test
    fun anErrorFromThePageFailsInitializationAndReachesTheHost() {
        page.initialize(token = "")
        page.android.onMinoLinDidError("""{"code":401,"message":"invalid api token"}""")
        page.pump { page.errors.isNotEmpty() }
        assertEquals(TRError(401, "invalid api token"), page.errors.single())
        assertFalse(MinoLin.isReady())
        assertFalse(page.ready)

        // a placement asked for now is refused as not ready
        assertFalse(MinoLin.canShowContentForPlacement("home", page.onError))
        // Code 1000 is SDK_NOT_READY in TapErrorCodes.
        assertEquals(1000, page.errors.last().code)

        // initializing again loads the page again, and its answer makes the SDK ready
        val failedLoad = shadowOf(page.webView).lastLoadedUrl
        page.initialize()
        page.pump { shadowOf(page.webView).lastLoadedUrl != failedLoad }
        page.android.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        page.pump { page.ready }
        assertTrue(MinoLin.isReady())

        // an error the page reports once ready still reaches the host and leaves the SDK ready
        page.android.onMinoLinDidError("""{"code":500,"message":"placement failed"}""")
        // Three errors by now: 401, 1000 and 500.
        page.pump { page.errors.size == 3 }
        assertEquals(TRError(500, "placement failed"), page.errors.last())
        assertTrue(MinoLin.isReady())
    }

    @Test
    fun aPlacementMadeReadyIsReadBackWithItsDetailsAndSurveys() {
        page.initializeReady()
        page.android.onPlacementReady("""{"tag":"home","placement_details":{"name":"Home","currency_name":"Coins"},
            "offer":{"surveys":[{"survey_identifier":"s1","reward_amount":10.0},{"survey_identifier":"s2","length_in_minutes":5}]}}""")

        assertEquals("Coins", MinoLin.getPlacementDetails("home", page.onError)?.currencyName)
        assertTrue(MinoLin.canShowContentForPlacement("home", page.onError))
        assertEquals(listOf("s1", "s2"), MinoLin.getSurveysForPlacement("home", page.onError).map { it.surveyId })
        assertTrue(MinoLin.hasSurveysForPlacement("home", page.onError))
        // The survey reads are reported to the page as an impression for home.
        page.pump { page.scripts.contains("onGetSurveysImpression('home')") }
        assertEquals(emptyList<TRError>(), page.errors)

        // an unknown tag: no details, no surveys, the registry's error
        assertNull(MinoLin.getPlacementDetails("nope", page.onError))
        assertFalse(MinoLin.canShowContentForPlacement("nope", page.onError))
        assertEquals(emptyList<String>(), MinoLin.getSurveysForPlacement("nope", page.onError))
        // One 2000 for each call with the unknown tag: details, can-show and surveys.
        assertEquals(listOf(2000, 2000, 2000), page.errors.map { it.code })
    }

    @Test
    fun rewardsAndQuickQuestionDataReachTheHost() {
        val rewards = mutableListOf<TRReward>()
        val qq = mutableListOf<String>()
        page.initializeReady(TRRewardCallback { rewards.addAll(it) }, TRQQDataCallback { qq += it.toString() })
        // Both callbacks were given, so both are marked available.
        assertTrue(page.scripts.toString(), page.scripts.containsAll(listOf("setCallbackAvailable('reward', true)", "setCallbackAvailable('qq_data', true)")))

        page.android.onMinoLinDidReceiveRewards("""{"rewards":[{"transaction_identifier":"t1","placement_tag":"home","currency_name":"Coins","reward_amount":25}]}""")
        page.android.onMinoLinDataReceived("""{"type":"quick_questions","payload":{"survey_identifier":"q1"}}""")
        page.pump { rewards.isNotEmpty() && qq.isNotEmpty() }
        // payoutEvent is absent from the JSON and defaults to null, so the reward equals the one
        // built from four arguments.
        assertEquals(TRReward("t1", "home", "Coins", 25), rewards.single())
        // Only the payload reaches the callback, without its type field.
        assertEquals("""{"survey_identifier":"q1"}""", qq.single())
    }

    @Test
    fun listenersSetAfterInitializationAreUsedAndAUserChangeIsSent() {
        page.initializeReady()
        val rewards = mutableListOf<TRReward>()
        val refreshed = mutableListOf<String>()
        MinoLin.setRewardCallback { rewards.addAll(it) }
        MinoLin.setSurveysRefreshedListener { refreshed += it }
        MinoLin.setUserIdentifier("user-2")
        // Setting a reward callback after initialization flips availability to true. The user
        // change goes out as a double-quoted string argument.
        page.pump { page.scripts.contains("setCallbackAvailable('reward', true)") && page.scripts.contains("updateCurrentUser(\"user-2\")") }
        // The refresh listener reaches the bridge asynchronously, so the test waits for it before
        // sending.
        page.pump { page.android.surveysRefreshedListener != null }

        page.android.onMinoLinDidReceiveRewards("""{"rewards":[{"transaction_identifier":"t2","reward_amount":5}]}""")
        // The payload's placement_tag is what the listener receives.
        page.android.onSurveysRefreshedForPlacement("""{"placement_tag":"home"}""")
        page.pump { rewards.isNotEmpty() && refreshed.isNotEmpty() }
        assertEquals("t2", rewards.single().transactionIdentifier)
        assertEquals(listOf("home"), refreshed)
    }

    @Test
    fun userAttributesSentBeforeThePageAnswersReachItAsValidJson() {
        page.initialize()
        // The value holds both kinds of quote, so it must survive both JSON quoting and JS string
        // quoting.
        MinoLin.sendUserAttributes(hashMapOf("plan" to "it's \"gold\"", "level" to 3), errorCallback = page.onError)
        // the attributes wait until the page has started
        page.android.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        page.pump { page.scripts.any { it.startsWith("sendUserAttributes(") } }

        val script = page.scripts.first { it.startsWith("sendUserAttributes(") }
        assertTrue(script, script.endsWith(", false)"))
        // the argument is a JS string literal holding the JSON text, as the page reads it
        val text = Json.parseToJsonElement(script.removePrefix("sendUserAttributes(").removeSuffix(", false)")).jsonPrimitive.content
        val attributes = Json.parseToJsonElement(text).jsonObject
        assertEquals("it's \"gold\"", attributes["plan"]!!.jsonPrimitive.content)
        // 3 stays a JSON number, not a string.
        assertEquals(3, attributes["level"]!!.jsonPrimitive.int)
        assertEquals(emptyList<TRError>(), page.errors)
    }

    @Test
    fun grantBoostIsAnsweredByThePage() {
        page.initializeReady()
        val responses = mutableListOf<TRGrantBoostResponse?>()
        MinoLin.grantBoost("boost-1") { responses += it }
        page.pump { page.scripts.contains("grantBoost('boost-1')") }

        page.android.onGrantBoostResponse("""{"boost_tag":"boost-1","success":true}""")
        page.pump { responses.isNotEmpty() }
        // The page's answer has no third field, so it is null.
        assertEquals(TRGrantBoostResponse("boost-1", true, null), responses.single())
    }

    @Test
    fun grantBoostAskedForAgainBeforeThePageAnswersIsSentOnceWithItsTagQuoted() {
        page.initialize()
        // Three requests are made before the page is up. The first two are replaced, and only the
        // last is sent, once.
        MinoLin.grantBoost("first")
        MinoLin.grantBoost("second")
        Thread.sleep(300) // the replaced request ends on its own thread
        MinoLin.grantBoost("it's")
        page.android.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        val end = System.currentTimeMillis() + 1_000
        // Pumps for a full second, so any duplicate or late script would have time to appear.
        page.pump { System.currentTimeMillis() > end }
        // The apostrophe is escaped as \' inside the single-quoted JS argument.
        assertEquals(listOf("grantBoost('it\\'s')"), page.scripts.filter { it.startsWith("grantBoost(") })
    }

    @Test
    fun aScriptSentWhileThePageIsDownIsSentOnceThePageHasRestarted() {
        page.initializeReady()
        // The page stops answering the health probe.
        page.healthy = false
        MinoLin.grantBoost("boost-1")
        // A call made while the page is down reloads it with is_revive=1.
        page.pump { shadowOf(page.webView).lastLoadedUrl.contains("is_revive=1") }

        page.healthy = true
        page.android.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        // The held grantBoost is sent only after the revived page initializes again.
        page.pump { page.scripts.contains("grantBoost('boost-1')") }
    }

    @Test
    fun quitAndCleanupLeavesTheSdkNotReady() {
        page.initializeReady()
        assertTrue(MinoLin.isReady())

        MinoLin.quitAndCleanup()
        assertFalse(MinoLin.isReady())
        // Cleanup also drops the SDK's WebView manager.
        assertNull(SdkController.webViewManager)
    }
}
