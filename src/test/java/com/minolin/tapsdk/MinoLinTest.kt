package com.minolin.tapsdk

import android.os.Looper
import android.webkit.ValueCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.callback.WebViewJsInterface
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * MinoLin as a host app calls it. The tests play the orchestrator page: they call the `Android` interface the SDK
 * registered on its hidden web view with the page's JSON, answer its health probe, and read the scripts it evaluates.
 */
@RunWith(RobolectricTestRunner::class)
class MinoLinTest {
    /** Scripts the SDK evaluated on the page, in order (health probes left out). */
    private val scripts = mutableListOf<String>()
    private var seen: ValueCallback<String>? = null
    private val errors = mutableListOf<TRError>()
    private val onError = TRErrorCallback { errors += it }
    private var ready = false

    private val webView get() = SdkController.webViewManager?.orcaWebView
    private val page get() = shadowOf(webView).getJavascriptInterface("Android") as WebViewJsInterface

    @After
    fun cleanUp() = MinoLin.quitAndCleanup()

    /** Runs the main looper task by task (IO work runs on its own threads) until [done]; the page answers each probe. */
    private fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        val looper = shadowOf(Looper.getMainLooper())
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; evaluated: $scripts" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val view = shadowOf(webView ?: continue)
            while (view.lastEvaluatedJavascriptCallback.let { it != null && it !== seen }) {
                seen = view.lastEvaluatedJavascriptCallback
                val js = view.lastEvaluatedJavascript
                if (js == "typeof window.appDidBecomeActive") seen!!.onReceiveValue("\"function\"") else scripts += js
            }
        }
    }

    private fun initialize(token: String = "tok-1", initOptions: TapInitOptions? = null,
                           rewards: MutableList<TRReward>? = null, qq: MutableList<String>? = null) {
        MinoLin.initialize(token, "user-1", RuntimeEnvironment.getApplication(),
            rewardCallback = rewards?.let { list -> TRRewardCallback { list.addAll(it) } },
            errorCallback = onError, sdkReadyCallback = { ready = true },
            qqDataCallback = qq?.let { list -> TRQQDataCallback { list += it.toString() } }, initOptions = initOptions)
        pump { webView?.let { shadowOf(it).lastLoadedUrl } != null }
    }

    private fun initializeReady(rewards: MutableList<TRReward>? = null, qq: MutableList<String>? = null) {
        initialize(rewards = rewards, qq = qq)
        page.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        pump { ready }
    }

    @Test
    fun initializeLoadsThePageWithTokenAndUserAndBecomesReadyWhenThePageAnswers() {
        initialize()
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith("https://sdk-orchestrator.minolin.com/"))
        assertTrue(url, url.contains("api_token=tok-1") && url.contains("user_identifier=user-1"))
        assertFalse(MinoLin.isReady())

        page.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        pump { ready }
        assertTrue(MinoLin.isReady())
        assertTrue(scripts.toString(), scripts.contains("setCallbackAvailable('reward', false)"))
        assertEquals(emptyList<TRError>(), errors)
    }

    @Test
    fun anErrorFromThePageFailsInitializationAndReachesTheHost() {
        initialize(token = "")
        page.onMinoLinDidError("""{"code":401,"message":"invalid api token"}""")
        pump { errors.isNotEmpty() }
        assertEquals(TRError(401, "invalid api token"), errors.single())
        assertFalse(MinoLin.isReady())
        assertFalse(ready)

        // a placement asked for now is refused as not ready
        assertFalse(MinoLin.canShowContentForPlacement("home", onError))
        assertEquals(1000, errors.last().code)
    }

    @Test
    fun aPlacementMadeReadyIsReadBackWithItsDetailsAndSurveys() {
        initializeReady()
        page.onPlacementReady("""{"tag":"home","placement_details":{"name":"Home","currency_name":"Coins"},
            "offer":{"surveys":[{"survey_identifier":"s1","reward_amount":10.0},{"survey_identifier":"s2","length_in_minutes":5}]}}""")

        assertEquals("Coins", MinoLin.getPlacementDetails("home", onError)?.currencyName)
        assertTrue(MinoLin.canShowContentForPlacement("home", onError))
        assertEquals(listOf("s1", "s2"), MinoLin.getSurveysForPlacement("home", onError).map { it.surveyId })
        assertTrue(MinoLin.hasSurveysForPlacement("home", onError))
        pump { scripts.contains("onGetSurveysImpression('home')") }
        assertEquals(emptyList<TRError>(), errors)

        // an unknown tag: no details, no surveys, the registry's error
        assertNull(MinoLin.getPlacementDetails("nope", onError))
        assertFalse(MinoLin.canShowContentForPlacement("nope", onError))
        assertEquals(emptyList<String>(), MinoLin.getSurveysForPlacement("nope", onError))
        assertEquals(listOf(2000, 2000, 2000), errors.map { it.code })
    }

    @Test
    fun rewardsAndQuickQuestionDataReachTheHost() {
        val rewards = mutableListOf<TRReward>()
        val qq = mutableListOf<String>()
        initializeReady(rewards, qq)
        assertTrue(scripts.toString(), scripts.containsAll(listOf("setCallbackAvailable('reward', true)", "setCallbackAvailable('qq_data', true)")))

        page.onMinoLinDidReceiveRewards("""{"rewards":[{"transaction_identifier":"t1","placement_tag":"home","currency_name":"Coins","reward_amount":25}]}""")
        page.onMinoLinDataReceived("""{"type":"quick_questions","payload":{"survey_identifier":"q1"}}""")
        pump { rewards.isNotEmpty() && qq.isNotEmpty() }
        assertEquals(TRReward("t1", "home", "Coins", 25), rewards.single())
        assertEquals("""{"survey_identifier":"q1"}""", qq.single())
    }

    @Test
    fun listenersSetAfterInitializationAreUsedAndAUserChangeIsSent() {
        initializeReady()
        val rewards = mutableListOf<TRReward>()
        val refreshed = mutableListOf<String>()
        MinoLin.setRewardCallback { rewards.addAll(it) }
        MinoLin.setSurveysRefreshedListener { refreshed += it }
        MinoLin.setUserIdentifier("user-2")
        pump { scripts.contains("setCallbackAvailable('reward', true)") && scripts.contains("updateCurrentUser(\"user-2\")") }
        pump { page.surveysRefreshedListener != null }

        page.onMinoLinDidReceiveRewards("""{"rewards":[{"transaction_identifier":"t2","reward_amount":5}]}""")
        page.onSurveysRefreshedForPlacement("""{"placement_tag":"home"}""")
        pump { rewards.isNotEmpty() && refreshed.isNotEmpty() }
        assertEquals("t2", rewards.single().transactionIdentifier)
        assertEquals(listOf("home"), refreshed)
    }

    @Test
    fun userAttributesSentBeforeThePageAnswersReachItAsValidJson() {
        initialize()
        MinoLin.sendUserAttributes(hashMapOf("plan" to "it's \"gold\"", "level" to 3), errorCallback = onError)
        // the attributes wait until the page has started
        page.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        pump { scripts.any { it.startsWith("sendUserAttributes(") } }

        val script = scripts.first { it.startsWith("sendUserAttributes(") }
        assertTrue(script, script.endsWith(", false)"))
        // the argument is a JS string literal holding the JSON text, as the page reads it
        val text = Json.parseToJsonElement(script.removePrefix("sendUserAttributes(").removeSuffix(", false)")).jsonPrimitive.content
        val attributes = Json.parseToJsonElement(text).jsonObject
        assertEquals("it's \"gold\"", attributes["plan"]!!.jsonPrimitive.content)
        assertEquals(3, attributes["level"]!!.jsonPrimitive.int)
        assertEquals(emptyList<TRError>(), errors)
    }

    @Test
    fun grantBoostIsAnsweredByThePage() {
        initializeReady()
        val responses = mutableListOf<TRGrantBoostResponse?>()
        MinoLin.grantBoost("boost-1") { responses += it }
        pump { scripts.contains("grantBoost('boost-1')") }

        page.onGrantBoostResponse("""{"boost_tag":"boost-1","success":true}""")
        pump { responses.isNotEmpty() }
        assertEquals(TRGrantBoostResponse("boost-1", true, null), responses.single())
    }

    @Test
    fun quitAndCleanupLeavesTheSdkNotReady() {
        initializeReady()
        assertTrue(MinoLin.isReady())

        MinoLin.quitAndCleanup()
        assertFalse(MinoLin.isReady())
        assertNull(SdkController.webViewManager)
    }
}
