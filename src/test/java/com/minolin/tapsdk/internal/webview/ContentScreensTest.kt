/*
 * Drives the SDK's content screens after initializeReady and placement home. showAndOpenWindow
 * asks for the placement and makes the orchestrator's WebChromeClient create a window, and that
 * window's transport ends up holding the wall or dialog web view. present hands the page's JSON
 * configuration to the bridge and catches either the activity the SDK starts or a dialog shown
 * over a host activity. The tests then build that activity, check sizes in dp converted with the
 * system density, and play the page and the user to close, abandon or recreate. The manager's
 * surveyWallWebView and dialogWebView are null again once their screen is destroyed.
 */
package com.minolin.tapsdk.internal.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toolbar
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.internal.OrcaPage
import com.minolin.tapsdk.internal.SdkController
import com.minolin.tapsdk.internal.callback.SurveyWallJsBridge
import com.minolin.tapsdk.internal.state.AbandonState
import com.minolin.tapsdk.utils.TapErrorCodes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The content screens, after an initialized SDK: the tests play the page, which asks for a window
 * (window.open) and then presents a configuration through `Android.presentContentWithConfiguration`.
 */
@RunWith(RobolectricTestRunner::class)
class ContentScreensTest {
    private lateinit var page: OrcaPage
    private val shown = mutableListOf<String>()
    private val dismissed = mutableListOf<String>()
    /**
     * Records placement tags in the order the SDK reports them.
     */
    private val contentCallback = object : TRContentCallback {
        override fun onMinoLinContentShown(placementTag: String) { shown += placementTag }
        override fun onMinoLinContentDismissed(placementTag: String) { dismissed += placementTag }
    }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Frame sizes in the configurations are in dp. Expected pixels are dp × density truncated, so
     * 360 dp at density 1.5 gives 540 px.
     */
    private val density get() = Resources.getSystem().displayMetrics.density

    @Before
    fun setUp() {
        page = OrcaPage().initializeReady()
        page.android.onPlacementReady("""{"tag":"home","offer":{"surveys":[{"survey_identifier":"s1"}]}}""")
    }

    @After
    fun cleanUp() = MinoLin.quitAndCleanup()

    /** The host asks for the placement; the page opens a window for it. Returns the window's transport. */
    private fun showAndOpenWindow(activity: Activity? = null): WebView.WebViewTransport {
        // With a null activity the SDK starts its own activity. With a host it shows the content
        // over that host.
        MinoLin.showContentForPlacement("home", contentCallback, null, page.onError, activity)
        page.pump { page.scripts.contains("showContentForPlacement(\"home\", \"\")") }
        val transport = page.webView!!.WebViewTransport()
        // Passes isDialog false and isUserGesture true. The message carries the transport, which
        // the SDK fills with the web view it later shows.
        val opened = shadowOf(page.webView).webChromeClient.onCreateWindow(page.webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 1, transport))
        assertTrue(opened)
        return transport
    }

    private fun present(configuration: String): Intent? {
        page.android.presentContentWithConfiguration(configuration)
        // Either outcome ends the wait: a started activity when there is no host, or a shown
        // dialog over a host.
        page.pump { shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getShownDialogs().isNotEmpty() }
        // nextStartedActivity also removes the intent from the queue, so a later present sees only
        // new starts.
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun aWallConfigurationOpensTheSurveyWallWithTheWindowAndItsNavigationBar() {
        val transport = showAndOpenWindow()
        val intent = present(WALL)!!
        assertEquals(TRWebViewActivity::class.java.name, intent.component!!.className)
        // The configuration passes through the intent verbatim.
        assertEquals(WALL, intent.getStringExtra("configuration"))

        val controller = Robolectric.buildActivity(TRWebViewActivity::class.java, intent).setup()
        val activity = controller.get()
        // the page's window is the wall's web view, with the wall's own bridge
        val wall = SdkController.webViewManager!!.surveyWallWebView!!
        assertSame(wall, transport.webView)
        assertTrue(shadowOf(wall).getJavascriptInterface("Android") is SurveyWallJsBridge)
        // The content root is a LinearLayout holding the toolbar first and the wall web view
        // second.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val toolbar = content.getChildAt(0) as Toolbar
        assertEquals("Surveys", toolbar.title)
        assertSame(wall, content.getChildAt(1))
        // Converts the frame's width of 360 dp to pixels.
        assertEquals((360 * density).toInt(), wall.layoutParams.width)

        // the page reports the content shown; the host hears it
        page.android.onMinoLinContentShownForPlacement("""{"tag":"home"}""")
        page.pump { shown == listOf("home") }
        controller.destroy()
    }

    @Test
    fun closeAndAbandonOnTheWallTellThePageAndTheHost() {
        showAndOpenWindow()
        val controller = Robolectric.buildActivity(TRWebViewActivity::class.java, present(WALL)).setup()
        val activity = controller.get()
        val toolbar = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout).getChildAt(0) as Toolbar
        // Finds the close control as the toolbar child whose drawable is the navigation icon
        // itself.
        val close = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is ImageButton && it.drawable === toolbar.navigationIcon }

        // before a survey starts, close tells the page to close the wall
        close.performClick()
        page.pump { page.scripts.contains("closeSurveyWall()") }

        // in a survey (the page shows the abandon button), close asks first; leaving tells the page to abandon
        page.android.showAbandonButton("{}")
        // Waits until the activity is in AbandonState, which changes what close does.
        page.pump { activity.state == AbandonState }
        close.performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Leave?", shadowOf(ask).title)
        assertEquals("Lose progress", shadowOf(ask).message)
        // The positive button is the one that confirms leaving, and it makes the SDK evaluate
        // abandonSurvey.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        page.pump { page.scripts.contains("abandonSurvey()") }

        // the user leaves the app and comes back; then the page closes the wall and reports the content dismissed
        controller.pause().stop().saveInstanceState(Bundle()).restart().resume()
        // closeWebView finishes the activity, while the dismissed callback comes from the page's
        // separate report.
        page.android.closeWebView("{}")
        page.android.onMinoLinContentDismissedForPlacement("""{"tag":"home"}""")
        page.pump { activity.isFinishing && dismissed == listOf("home") }
        controller.destroy()
        assertNull(SdkController.webViewManager!!.surveyWallWebView)
    }

    @Test
    fun aDialogConfigurationShowsTheDialogActivityInPortraitAndInLandscape() {
        val transport = showAndOpenWindow()
        val intent = present(OFFER)!!
        assertEquals(TRDialogActivity::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildActivity(TRDialogActivity::class.java, intent).setup()
        assertSame(transport.webView, SdkController.webViewManager!!.dialogWebView)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Checks that the portrait frame of 300 × 200 dp sets the dialog window size.
        assertEquals((300 * density).toInt(), dialog.window!!.attributes.width)
        assertEquals((200 * density).toInt(), dialog.window!!.attributes.height)

        // +land adds landscape to the current qualifiers, and configurationChange applies it, so
        // the 500 × 150 dp landscape frame replaces the portrait one on the same dialog.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(app.resources.configuration)
        assertEquals((500 * density).toInt(), dialog.window!!.attributes.width)
        assertEquals((150 * density).toInt(), dialog.window!!.attributes.height)

        // after the user leaves the app and comes back, back closes the dialog and tells the page
        controller.pause().stop().saveInstanceState(Bundle()).restart().resume()
        // Delivers back as a key-up event to the dialog.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        page.pump { page.scripts.contains("closeDialog()") }
        assertTrue(controller.get().isFinishing)
        assertTrue(page.errors.isEmpty())
        // Taken before destroy, because destroying the activity drops the manager's reference.
        val webView = transport.webView
        controller.destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(SdkController.webViewManager!!.dialogWebView)
    }

    @Test
    fun overAnActivityTheDialogIsShownWithoutStartingOneAndFollowsThePageHeight() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val transport = showAndOpenWindow(host)
        // Over a host no activity is started, so present returns null and the dialog is held as
        // overlayDialog.
        assertNull(present(OFFER))

        assertNotNull(SdkController.overlayDialog)
        assertSame(transport.webView, SdkController.webViewManager!!.dialogWebView)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals((300 * density).toInt(), dialog.window!!.attributes.width)

        // The page's height of 120 dp replaces the configured 200, and the width stays at 300 dp.
        page.android.updateWebViewDimensions("""{"height":120}""")
        page.pump { dialog.window!!.attributes.height == (120 * density).toInt() }

        // the host is recreated (e.g. on rotation), as the framework reports it to the SDK's activity callbacks (they
        // are registered once per process): the dialog comes back over the new host with the same web view
        val observer = SdkController.lifecycleObserver
        // The observer writes its state into this bundle, which is then handed to the new host's
        // creation as an activity would receive it.
        val saved = Bundle().also { observer.onActivitySaveInstanceState(host, it) }
        observer.onActivityDestroyed(host)
        val newHost = Robolectric.buildActivity(Activity::class.java).setup().get()
        observer.onActivityCreated(newHost, saved)
        assertSame(newHost, SdkController.overlayDialog?.getActivity())
        // Expects a new dialog shown over the new host, not the old dialog reshown.
        assertTrue(ShadowDialog.getLatestDialog().let { it !== dialog && it.isShowing })
        assertSame(transport.webView, SdkController.webViewManager!!.dialogWebView)
    }

    @Test
    fun overAnActivityThatLeftAndCameBackClosingTheDialogReleasesItsWebView() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val transport = showAndOpenWindow(host)
        present(OFFER)
        // the host goes to the background and comes back, as the framework reports it to the SDK's activity callbacks
        val observer = SdkController.lifecycleObserver
        // Saving state with no destroy and then resuming is what a trip to the background looks
        // like to the observer.
        observer.onActivitySaveInstanceState(host, Bundle())
        observer.onActivityResumed(host)

        // the page closes the dialog, which ends the host
        page.android.closeWebView("{}")
        // Once the host finishes, its destroy is reported to the observer by hand. After that, the
        // web view is destroyed and overlayDialog is cleared.
        page.pump { host.isFinishing }
        observer.onActivityDestroyed(host)
        assertTrue(shadowOf(transport.webView).wasDestroyCalled())
        assertNull(SdkController.overlayDialog)
    }

    @Test
    fun aConfigurationWithoutAFrameHeightIsReportedAsAMissingAttribute() {
        showAndOpenWindow()
        // Removing the height from the portrait frame only leaves the configuration without an
        // attribute the dialog needs.
        val controller = Robolectric.buildActivity(TRDialogActivity::class.java,
            present(OFFER.replace(""","height":200""", ""))).setup()
        // The configuration is rejected as a whole: exactly one error, no dialog shown, and the
        // activity is not finished by the SDK.
        assertEquals(listOf(TapErrorCodes.MISSING_ATTRIBUTE.code), page.errors.map { it.code })
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun onTheWallAUrlOnAPathThePageMarkedLoadsWithItsToken() {
        // Marks /survey/ as a path that needs the token. The hash stored for placement home
        // supplies sec_token and sec_timestamp.
        page.android.onSetSecurityUrlPaths("""{"url_paths":["/survey/"]}""")
        page.android.onStoreSecurityHash("""{"placement_tag":"home","sec_token":"abc","sec_timestamp":"123"}""")
        showAndOpenWindow()
        val controller = Robolectric.buildActivity(TRWebViewActivity::class.java, present(WALL)).setup()
        val view = SdkController.webViewManager!!.surveyWallWebView!!
        val client = shadowOf(view).webViewClient

        // true means the SDK took over the load and reloaded the URL itself with the token added,
        // keeping x=1.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://surveys.example/survey/1?x=1")))
        val loaded = Uri.parse(shadowOf(view).lastLoadedUrl)
        assertEquals(listOf("1", "abc", "123"), listOf("x", "sec_token", "sec_timestamp").map { loaded.getQueryParameter(it) })
        // A path outside the marked ones is left to the web view.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://surveys.example/other")))

        // a stale or empty token already on the link is replaced in its own parameter only
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://surveys.example/survey/12?x=12&sec_token=&sec_timestamp=12")))
        val reloaded = Uri.parse(shadowOf(view).lastLoadedUrl)
        // The path /survey/12 and x=12 stay, and only the empty sec_token and sec_timestamp=12
        // become abc and 123. This shows the replacement matches parameter names, not the text 12
        // wherever it appears.
        assertEquals("/survey/12", reloaded.path)
        assertEquals(listOf("12", "abc", "123"), listOf("x", "sec_token", "sec_timestamp").map { reloaded.getQueryParameter(it) })
        controller.destroy()
    }

    @Test
    fun overAnActivityLegalLinksInTheDialogOpenOutside() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        showAndOpenWindow(host)
        present(OFFER)
        val view = SdkController.webViewManager!!.dialogWebView!!
        val client = shadowOf(view).webViewClient

        // A legal link in the dialog starts TRSimpleWebView from the host, with the URL as the
        // intent data.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://www.survey-sdk.example/legal/terms")))
        val legal = shadowOf(host).nextStartedActivity
        assertEquals(TRSimpleWebView::class.java.name, legal.component!!.className)
        assertEquals("https://www.survey-sdk.example/legal/terms", legal.dataString)
    }

    /**
     * Builds a main-frame GET with a gesture, all that shouldOverrideUrlLoading reads here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private companion object {
        /**
         * Sets a 360 × 600 dp frame, a toolbar titled Surveys, and the abandon texts the tests
         * read back from the alert.
         */
        const val WALL = """{"web_view":{"frame":{"x":0,"y":0,"width":360,"height":600},"scrolling":1},""" +
            """"navigation_bar":{"code":0,"title":"Surveys","background_color":"#FFFFFF",""" +
            """"abandon_nav_item":{"title":"Leave?","abandon_modal":{"message":"Lose progress","action_title":"Leave","dismiss_title":"Stay"}}}}"""
        /**
         * Gives each orientation its own frame, with the same origin but a different size.
         */
        const val OFFER = """{"portrait":{"web_view":{"frame":{"x":10,"y":20,"width":300,"height":200}},"view":{"alpha":0.5}},""" +
            """"landscape":{"web_view":{"frame":{"x":10,"y":20,"width":500,"height":150}},"view":{"alpha":0.5}}}"""
    }
}
