/*
 * Drives the attribution service end to end. The SDK's getInstance is stubbed statically, setUp
 * captures the listeners the service registers, and each test calls those listeners and reads what
 * JsSide received. Readiness comes from a module's notifyReactNativeReady, which releases queued
 * events in order. The singleton's static instance is cleared before and after each test, so every
 * test gets a service bound to its own mocks.
 */
package com.bramebex

import android.os.Looper
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.facebook.react.bridge.JavaOnlyMap
import com.renbenix.JsSide
import com.renbenix.native_modules.MDAttributionModule
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyString
import org.mockito.MockedStatic
import org.mockito.Mockito.doThrow
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Install attribution as the app runs it: `MainApplication.onCreate` starts the service on the attribution SDK
 * (its entry point played by Mockito, which hands the test the listeners the service registers), the test plays
 * the SDK's callbacks, and JS receives the events through `NativeAttributionModule`.
 */
@RunWith(RobolectricTestRunner::class)
class NativeAttributionServiceTest {
  private lateinit var js: JsSide
  /**
   * This static mock must be closed in tearDown, or the next test cannot stub getInstance again on
   * this thread.
   */
  private lateinit var sdkEntry: MockedStatic<AppsFlyerLib>
  /**
   * Returned by the stubbed getInstance. Its UID answer, af-1, is the afId in every expected
   * payload.
   */
  private val sdk = mock(AppsFlyerLib::class.java)
  private lateinit var sdkCallbacks: AppsFlyerConversionListener
  private lateinit var deepLinks: DeepLinkListener
  private lateinit var attribution: NativeAttributionModule

  @Before
  fun setUp() {
    js = JsSide()
    attribution = js.module(NativeAttributionModule.NAME)
    sdkEntry = mockStatic(AppsFlyerLib::class.java)
    sdkEntry.`when`<AppsFlyerLib> { AppsFlyerLib.getInstance() }.thenReturn(sdk)
    `when`(sdk.getAppsFlyerUID(any())).thenReturn("af-1")
    // Cleared before onCreate, so onCreate builds a service that registers with this test's mocks.
    newProcess()
    js.app.onCreate()
    // The captors pull out the listeners passed to init and subscribeForDeepLink, and the tests
    // call them to play the SDK.
    val listener = ArgumentCaptor.forClass(AppsFlyerConversionListener::class.java)
    verify(sdk).init(anyString(), listener.capture(), any())
    sdkCallbacks = listener.value
    val deepLink = ArgumentCaptor.forClass(DeepLinkListener::class.java)
    verify(sdk).subscribeForDeepLink(deepLink.capture())
    deepLinks = deepLink.value
    verify(sdk).start(js.app)
  }

  @After
  fun tearDown() {
    // Closed first, so the thread-local static stub does not carry over into the next test.
    sdkEntry.close()
    js.close()
    newProcess()
  }

  /** The service is one per process: each test starts with the one a new process has. */
  private fun newProcess() =
      NativeAttributionService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

  /**
   * mapOf keeps the given key order, and the expected JSON strings follow that order.
   */
  private fun conversion(vararg data: Pair<String, Any?>) = sdkCallbacks.onConversionDataSuccess(mapOf(*data))

  private fun deepLinkFound(value: String) {
    val link = mock(DeepLink::class.java)
    `when`(link.getStringValue("deep_link_value")).thenReturn(value)
    // An empty media source lets a test check that empty values are left out.
    `when`(link.getStringValue("media_source")).thenReturn("")
    `when`(link.isDeferred).thenReturn(true)
    `when`(link.clickEvent).thenReturn(JSONObject(mapOf("campaign" to "spring")))
    // The link is passed with no error, and the test expects status FOUND.
    deepLinks.onDeepLinking(DeepLinkResult(link, null))
  }

  /**
   * A payload that is not a String fails the cast.
   */
  private fun json(event: Pair<String, Any?>) = Json.parseToJsonElement(event.second as String).jsonObject

  @Test
  fun resultsQueuedBeforeJsIsReadyReachItInOrder() {
    conversion("af_status" to "Non-organic", "media_source" to "tiktok")
    conversion("af_status" to "Organic")
    deepLinkFound("series-7")
    assertEquals(emptyList<String>(), js.eventNames())

    // Ready releases the three queued results in the order they arrived.
    attribution.notifyReactNativeReady()

    assertEquals(listOf("ConversionDataSuccess", "ConversionDataSuccess", "DeepLink"), js.eventNames())
    assertEquals("""{"afId":"af-1","data":{"af_status":"Non-organic","media_source":"tiktok"}}""", js.events[0].second)
    assertEquals("""{"afId":"af-1","data":{"af_status":"Organic"}}""", js.events[1].second)
    val link = json(js.events[2])
    assertEquals("FOUND", link["status"]!!.jsonPrimitive.content)
    assertEquals("series-7", link["deepLinkValue"]!!.jsonPrimitive.content)
    // content is the text true for both a JSON boolean and a JSON string, so either encoding
    // passes.
    assertEquals("true", link["isDeferred"]!!.jsonPrimitive.content)
    assertEquals(null, link["mediaSource"]) // empty values are left out
    assertEquals(JsonObject(mapOf("campaign" to Json.parseToJsonElement("\"spring\""))), link["clickEvent"])

    sdkCallbacks.onAppOpenAttribution(mapOf("link" to "exampleapp://data"))
    assertEquals("AppOpenAttribution", js.eventNames().last()) // once ready, at once
    assertEquals("""{"afId":"af-1","data":{"link":"exampleapp://data"}}""", js.events.last().second)
  }

  @Test
  fun moreThan32QueuedDropTheOldestAndOneEventReportsTheCount() {
    // 34 arrivals against a queue of 32 means results 1 and 2 are dropped. Delivery starts at n=3,
    // and the drop event counts 2 for that event name.
    for (i in 1..34) conversion("n" to "$i")

    attribution.notifyReactNativeReady()

    assertEquals(List(32) { "ConversionDataSuccess" } + "BridgeDropped", js.eventNames())
    assertEquals("3", json(js.events[0])["data"]!!.jsonObject["n"]!!.jsonPrimitive.content)
    assertEquals("""{"ConversionDataSuccess":2}""", js.events.last().second)
  }

  @Test
  fun payloadsCarryStringsWithoutNullsMarkMissingDataAndFailuresOnlyWithAnError() {
    attribution.notifyReactNativeReady()

    // true arrives as the string true, and the null adset is left out of the payload.
    conversion("is_first_launch" to true, "adset" to null)
    // A null map becomes data with state empty.
    sdkCallbacks.onConversionDataSuccess(null)
    sdkCallbacks.onAppOpenAttribution(null)
    // Null failure reasons emit no event; only the two failures with text appear below, as bare
    // strings.
    sdkCallbacks.onConversionDataFail(null)
    sdkCallbacks.onAttributionFailure(null)
    sdkCallbacks.onConversionDataFail("network timeout")
    sdkCallbacks.onAttributionFailure("bad link")

    assertEquals(listOf(
        "ConversionDataSuccess" to """{"afId":"af-1","data":{"is_first_launch":"true"}}""",
        "ConversionDataSuccess" to """{"afId":"af-1","data":{"state":"empty"}}""",
        "AppOpenAttribution" to """{"afId":"af-1","data":{"state":"empty"}}""",
        "ConversionDataFailure" to "network timeout",
        "AppOpenAttributionFailure" to "bad link"), js.events)
  }

  @Test
  fun aFailedDeliveryIsRetriedAndDroppedAfterThreeTries() {
    var failures = 4 // the first event fails three times, the second once
    // failures-- > 0 compares before it decrements, so exactly four emits throw. Three hit event
    // 1, which is then dropped, and one hits event 2, which then goes through.
    js.onEmit = { if (failures-- > 0) throw IllegalStateException("JS bridge busy") }
    conversion("n" to "1")
    conversion("n" to "2")

    attribution.notifyReactNativeReady()
    // At 1000 ms of main-looper time nothing has landed. By 1500 ms event 2 and the drop report
    // have, so the retries fall inside that window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    assertEquals(emptyList<String>(), js.eventNames())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    assertEquals(listOf("ConversionDataSuccess", "BridgeDropped"), js.eventNames())
    assertEquals("2", json(js.events[0])["data"]!!.jsonObject["n"]!!.jsonPrimitive.content)
    assertEquals("""{"ConversionDataSuccess":1}""", js.events[1].second)
  }

  @Test
  fun logEventHandsTheValuesToTheSdkAndKeepsItsErrorsFromJs() {
    // The ReadableMap reaches the SDK as a HashMap with the same values.
    attribution.logEvent("af_purchase", JavaOnlyMap.of("af_revenue", 1.99, "af_currency", "USD"))
    attribution.logEvent("af_login", null)
    // From here on, every SDK logEvent throws. The test passes only because the module's logEvent
    // does not pass that exception on to its caller.
    doThrow(IllegalStateException("not started")).`when`(sdk).logEvent(any(), anyString(), any())
    attribution.logEvent("af_share", null)

    verify(sdk).logEvent(js.context, "af_purchase", hashMapOf<String, Any>("af_revenue" to 1.99, "af_currency" to "USD"))
    // A null map is handed on as null.
    verify(sdk).logEvent(js.context, "af_login", null)
    assertEquals(true, attribution.constants["isUdlActive"])
  }

  /** `MDAttributionModule` reaches the same service through `MainApplication.setReactNativeReady()`. */
  @Test
  fun mdAttributionModuleReadyDeliversTheQueueToo() {
    conversion("af_status" to "Organic")

    // The second module's ready call releases the same service's queue.
    js.module<MDAttributionModule>("MDAttributionModule").notifyReactNativeReady()

    assertEquals(listOf("ConversionDataSuccess" to """{"afId":"af-1","data":{"af_status":"Organic"}}"""), js.events)
  }
}
