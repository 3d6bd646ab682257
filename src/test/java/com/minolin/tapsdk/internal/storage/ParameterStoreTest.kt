/*
 * Checks the values initialization gathers into ParameterStore, seen in two places: the query of
 * the URL loaded into the orchestrator web view and the map getHeaders returns. Robolectric
 * supplies the device state: a sticky headset broadcast, a carrier name and a large-screen
 * landscape qualifier.
 */
package com.minolin.tapsdk.internal.storage

import android.content.Intent
import android.telephony.TelephonyManager
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.internal.OrcaPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The orchestrator parameters and device headers as initialization collects them (the page reads them from its URL,
 * the remote log sends them as headers).
 */
@RunWith(RobolectricTestRunner::class)
class ParameterStoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun cleanUp() = MinoLin.quitAndCleanup()

    @Test
    fun initializationPutsTheDeviceInThePageUrlAndTheHeaders() {
        // Sent as sticky, so a receiver the SDK registers later still gets state 1 at once, and
        // the header then reads as the string 1.
        app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        val page = OrcaPage().initializeReady()
        val url = shadowOf(page.webView).lastLoadedUrl
        assertTrue(url, listOf("&device_type=phone", "&pkg_name=${app.packageName}", "&sdk_platform=android", "&orientation=portrait")
            .all { it in url })

        // Pumped because the headset state reaches the headers through a broadcast receiver on the
        // main looper.
        page.pump { ParameterStore.getHeaders()["is_headphones_connected"] == "1" }
        val headers = ParameterStore.getHeaders()
        assertEquals(listOf("tok-1", "user-1", "phone", app.packageName),
            listOf("X-Api-Token", "X-User-Identifier", "X-Device-Type", "X-Pkg-Name").map { headers[it] })
    }

    @Test
    fun aUserAndACarrierWithUrlSyntaxReachThePageUrlWhole() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName("AT&T")
        // initialize alone is enough here, because the URL is loaded before the page reports that
        // it started.
        val page = OrcaPage().initialize(user = "a+b&c#d")
        val url = shadowOf(page.webView).lastLoadedUrl
        // Unencoded, +, & and # would split or end the query. Percent-encoding keeps each value as
        // one parameter, so a+b&c#d arrives as a%2Bb%26c%23d.
        assertTrue(url, "&user_identifier=a%2Bb%26c%23d&" in url && "&carrier=AT%26T" in url)
    }

    @Test
    fun withNoHeadsetStateYetOneHeadsetReceiverWaitsHoweverOftenHeadersAreRead() {
        OrcaPage().initializeReady()
        // Headers are read three times with no headset broadcast sent, and still only one receiver
        // for headset plugs stays registered.
        repeat(3) { ParameterStore.getHeaders() }
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG) })
    }

    /**
     * sw600dp makes the device report as a tablet, and land sets the reported orientation.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    fun aLargeScreenIsReportedAsATabletInLandscape() {
        val page = OrcaPage().initializeReady()
        val url = shadowOf(page.webView).lastLoadedUrl
        assertTrue(url, "&device_type=tablet" in url && "&orientation=landscape" in url)
    }
}
