/*
 * Drives the SDK's hidden orchestrator web view from Robolectric tests. A test builds an OrcaPage,
 * calls initialize or initializeReady, and then plays the page by calling methods on the
 * registered `Android` bridge while pump advances the main looper. pump is the only place where
 * the scripts the SDK evaluated are read from the web view shadow, so scripts grows only while
 * something pumps. errors and ready are filled by the callbacks handed to the SDK in initialize,
 * so they reflect only what happened after that call.
 */
package com.minolin.tapsdk.internal

import android.os.Looper
import android.webkit.ValueCallback
import java.time.Duration
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.internal.callback.WebViewJsInterface
import com.minolin.tapsdk.models.TRError
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the orchestrator page for the SDK's tests: it calls the `Android` interface the SDK registered on its hidden
 * web view, answers the SDK's health probe and records the scripts the SDK evaluates on the page.
 */
internal class OrcaPage {
    /**
     * Holds every script the SDK evaluated, in order, except the health probe. Tests clear it to
     * compare only what follows.
     */
    val scripts = mutableListOf<String>()
    val errors = mutableListOf<TRError>()
    val onError = TRErrorCallback { errors += it }
    var ready = false
    /** Whether the page answers the SDK's health probe as a live page does. */
    var healthy = true
    /**
     * Holds the last evaluate callback already handled. The shadow keeps only the latest
     * evaluation, so an identity comparison tells a new one from one already read.
     */
    private var seen: ValueCallback<String>? = null

    /**
     * Read anew on each access, so it follows the web view of whichever SDK instance is current,
     * and it is null until that instance has a web view manager.
     */
    val webView get() = SdkController.webViewManager?.orcaWebView
    val android get() = shadowOf(webView).getJavascriptInterface("Android") as WebViewJsInterface

    /**
     * Runs the main looper task by task (IO work runs on its own threads; when the looper is idle its clock moves on
     * a little) until [done]; each probe is answered.
     */
    fun pump(done: () -> Boolean) {
        // Sets a ten-second wall-clock bound; reaching it fails the test and lists the scripts
        // seen so far.
        val end = System.currentTimeMillis() + 10_000
        val looper = shadowOf(Looper.getMainLooper())
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; evaluated: $scripts" }
            // When nothing is queued, the sleep gives IO threads time to post their results, and
            // idleFor moves the looper clock 5 ms so that delayed tasks come due.
            if (looper.isIdle) { Thread.sleep(5); looper.idleFor(Duration.ofMillis(5)) } else looper.runOneTask()
            val view = shadowOf(webView ?: continue)
            // After one pass, seen equals the latest callback, so the loop repeats only if
            // answering the probe made the SDK evaluate another script at once.
            while (view.lastEvaluatedJavascriptCallback.let { it != null && it !== seen }) {
                seen = view.lastEvaluatedJavascriptCallback
                val js = view.lastEvaluatedJavascript
                // The answer is a JSON string literal, the form evaluateJavascript results take.
                // With healthy set to false, the probed function appears undefined.
                if (js == "typeof window.appDidBecomeActive") seen!!.onReceiveValue(if (healthy) "\"function\"" else "\"undefined\"")
                else scripts += js
            }
        }
    }

    /** Initializes the SDK as a host app does, until it has loaded the page. */
    fun initialize(token: String = "tok-1", rewardCallback: TRRewardCallback? = null,
                   qqDataCallback: TRQQDataCallback? = null, user: String = "user-1"): OrcaPage {
        MinoLin.initialize(token, user, RuntimeEnvironment.getApplication(), rewardCallback = rewardCallback,
            errorCallback = onError, sdkReadyCallback = { ready = true }, qqDataCallback = qqDataCallback)
        // Returns once the SDK has loaded a URL into its web view, before the page has reported
        // that it started.
        pump { webView?.let { shadowOf(it).lastLoadedUrl } != null }
        return this
    }

    /** Initializes the SDK as a host app does and answers as the page does when it has started. */
    fun initializeReady(rewardCallback: TRRewardCallback? = null, qqDataCallback: TRQQDataCallback? = null): OrcaPage {
        initialize(rewardCallback = rewardCallback, qqDataCallback = qqDataCallback)
        // Pumping until ready afterwards means the SDK has handled this start report and called
        // sdkReadyCallback.
        android.onAppInitialized("""{"status":1,"user_identifier":"user-1","log_level":1}""")
        pump { ready }
        return this
    }
}
