/*
 * Walks one host session through MinoLin in order: initialize, the page's answer, a placement,
 * showing content, rewards and dismissal, then cleanup. Each page message is made by calling
 * page.android directly. Each pump is given the condition that the next step needs, which keeps
 * the steps in this order.
 */
package com.minolin.tapsdk

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.internal.OrcaPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A host app using MinoLin, run under Robolectric: initialize, the ready callback, a placement, show its content.
 * The orchestrator page (served by the SDK's maker) is played through the `Android` JS interface the SDK registered.
 * Run: `mvn -B test -Dtest=MinoLinExample`.
 */
@RunWith(RobolectricTestRunner::class)
class MinoLinExample {
    @Test
    fun hostApp() {
        val page = OrcaPage()
        val app = RuntimeEnvironment.getApplication()
        // One error callback is shared by every call that takes one.
        val onError = TRErrorCallback { println("host: error ${it.code} ${it.message}") }

        println("host: MinoLin.initialize(\"pub-example\", \"user-123\", ...)")
        // The ready callback sets page.ready, which the pump after onAppInitialized waits for.
        MinoLin.initialize("pub-example", "user-123", app, errorCallback = onError,
            sdkReadyCallback = { println("host: ready callback; isReady() = ${MinoLin.isReady()}"); page.ready = true },
            rewardCallback = { rewards -> rewards.forEach { println("host: reward ${it.rewardAmount} ${it.currencyName}") } })
        // Waits until the SDK has created its hidden WebView and loaded a URL into it.
        page.pump { page.webView?.let { shadowOf(it).lastLoadedUrl } != null }
        val url = shadowOf(page.webView).lastLoadedUrl
        // Prints the first two parameters after #?. Without #?, substringAfter returns the whole
        // URL.
        println("page: loaded with ${url.substringAfter("#?").split("&").take(2)}")

        println("page: onAppInitialized")
        page.android.onAppInitialized("""{"status":1,"user_identifier":"user-123","log_level":1}""")
        page.pump { page.ready }

        println("page: onPlacementReady(home, two surveys)")
        page.android.onPlacementReady("""{"tag":"home","placement_details":{"name":"Home","currency_name":"Coins"},""" +
            """"offer":{"surveys":[{"survey_identifier":"s1","reward_amount":10.0},{"survey_identifier":"s2","reward_amount":25.0}]}}""")
        // Reads back the placement the page has just sent.
        println("host: canShowContentForPlacement(home) = ${MinoLin.canShowContentForPlacement("home", onError)}; " +
            "currency ${MinoLin.getPlacementDetails("home", onError)?.currencyName}; " +
            "surveys ${MinoLin.getSurveysForPlacement("home", onError).map { it.surveyId }}")

        println("host: showContentForPlacement(home)")
        MinoLin.showContentForPlacement("home", object : TRContentCallback {
            override fun onMinoLinContentShown(placementTag: String) = println("host: content shown for $placementTag")
            override fun onMinoLinContentDismissed(placementTag: String) = println("host: content dismissed for $placementTag")
        }, null, onError)
        // The SDK's request reaches the page as this script, with an empty second argument.
        page.pump { page.scripts.contains("showContentForPlacement(\"home\", \"\")") }
        println("page: asked ${page.scripts.last()}; opens a window and presents the survey wall")
        // Plays the page opening a window. The message targets the main looper and carries a
        // WebViewTransport for the content WebView to be set on.
        shadowOf(page.webView).webChromeClient.onCreateWindow(page.webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 1, page.webView!!.WebViewTransport()))
        // The layout asks for a 360 by 600 frame at the origin and a navigation bar titled
        // Surveys.
        page.android.presentContentWithConfiguration("""{"web_view":{"frame":{"x":0,"y":0,"width":360,"height":600}},""" +
            """"navigation_bar":{"code":0,"title":"Surveys"}}""")
        page.pump { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent that peek only looked at.
        println("sdk: started ${shadowOf(app).nextStartedActivity.component!!.shortClassName}")
        page.android.onMinoLinContentShownForPlacement("""{"tag":"home"}""")
        // The reward callback prints 25 Coins for this single reward.
        page.android.onMinoLinDidReceiveRewards("""{"rewards":[{"placement_tag":"home","currency_name":"Coins","reward_amount":25}]}""")
        page.android.onMinoLinContentDismissedForPlacement("""{"tag":"home"}""")
        // Lets queued main-looper work finish before cleanup.
        page.pump { shadowOf(Looper.getMainLooper()).isIdle }

        MinoLin.quitAndCleanup()
        println("host: quitAndCleanup(); isReady() = ${MinoLin.isReady()}")
    }
}
