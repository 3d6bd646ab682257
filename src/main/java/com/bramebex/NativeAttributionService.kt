/*
 * Starts the AppsFlyer SDK once, turns its conversion, app-open and deep link callbacks into
 * queued events, and forwards them to NativeAttributionModule after React Native signals
 * readiness. Every callback goes through dispatch, which appends to a bounded queue and drains it
 * if a context is attached; setReactNativeReady attaches the context and drains too. Draining
 * delivers strictly in order from the head, pausing on a missing module or a failed send and
 * retrying later on the main looper. Events lost to overflow or repeated failure are tallied by
 * type and reported in one BridgeDropped event once the queue is empty.
 */
package com.bramebex

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import com.facebook.react.bridge.ReactApplicationContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Owns AppsFlyer startup and event queuing.
 *
 * Events that arrive before React Native is ready are queued and drained once it attaches,
 * with bounded retry.
 */
class NativeAttributionService private constructor() {
    companion object {
        private const val TAG = "NativeAttribution"

        /**
         * This is the capacity of the queue, so the 33rd pending event pushes out the oldest one.
         */
        private const val MAX_PENDING_EVENTS = 32
        /**
         * A head event that fails this many sends in a row is dropped: failures one and two
         * schedule a retry, and failure three discards it.
         */
        private const val MAX_DELIVERY_ATTEMPTS = 3
        private const val RETRY_DELAY_MS = 500L

        @Volatile
        private var instance: NativeAttributionService? = null
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each building one.
         */
        fun getInstance(): NativeAttributionService = instance ?: synchronized(this) {
            instance ?: NativeAttributionService().also { instance = it }
        }
    }

    /**
     * Conversion and app-open payloads keep their raw maps and are serialized only when delivered,
     * while deep link JSON is built in the callback. typeName is both the module event name and
     * the key for dropped-event tallies.
     */
    private sealed class PendingEvent(val typeName: String) {
        class ConversionData(val data: Map<String, Any?>?) :
            PendingEvent(NativeAttributionModule.EVENT_CONVERSION_DATA_SUCCESS)

        class AppOpenData(val data: Map<String, String>?) :
            PendingEvent(NativeAttributionModule.EVENT_APP_OPEN_ATTRIBUTION)

        class ConversionError(val error: String) :
            PendingEvent(NativeAttributionModule.EVENT_CONVERSION_DATA_FAILURE)

        class AppOpenError(val error: String) :
            PendingEvent(NativeAttributionModule.EVENT_APP_OPEN_ATTRIBUTION_FAILURE)

        class DeepLinkData(val json: String) :
            PendingEvent(NativeAttributionModule.EVENT_DEEP_LINK)
    }

    /**
     * NOT_READY means the module could not be looked up and FAILED means a send threw; only FAILED
     * counts toward the attempt limit.
     */
    private enum class DeliveryResult { DELIVERED, NOT_READY, FAILED }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var application: Application? = null
    private var reactContext: ReactApplicationContext? = null
    private var isConfigured = false
    private var isReactNativeReady = false
    private var isUdlActive = false
    private val pendingEvents = ArrayDeque<PendingEvent>()
    private val droppedCounts = LinkedHashMap<String, Int>()
    /**
     * Counts failed sends of the current head. It is reset whenever the head changes, whether by
     * delivery, drop or overflow eviction.
     */
    private var headAttempts = 0
    private var retryScheduled = false
    /**
     * Set when the deep link subscription is made and zeroed by the first callback, so only that
     * first result carries resolveMs.
     */
    private var udlRegisteredAtMs = 0L

    fun setup(
        application: Application,
        devKey: String,
        isDebug: Boolean = false,
        enableUdl: Boolean = true
    ) {
        // A second call returns before touching the SDK, so the first devKey, listener and deep
        // link choice stay in force.
        if (isConfigured) {
            Log.w(TAG, "Already configured. Ignoring.")
            return
        }
        this.application = application
        this.isConfigured = true
        this.isUdlActive = enableUdl

        Log.d(TAG, "Configuring with devKey: ${devKey.take(8)}..., enableUdl: $enableUdl")

        val listener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: Map<String, Any?>?) {
                Log.d(TAG, "onConversionDataSuccess")
                dispatch(PendingEvent.ConversionData(data))
            }

            override fun onConversionDataFail(error: String?) {
                Log.d(TAG, "onConversionDataFail: $error")
                // A null error string produces no event at all; the same holds for attribution
                // failures.
                error?.let { dispatch(PendingEvent.ConversionError(it)) }
            }

            override fun onAppOpenAttribution(data: Map<String, String>?) {
                Log.d(TAG, "onAppOpenAttribution")
                dispatch(PendingEvent.AppOpenData(data))
            }

            override fun onAttributionFailure(error: String?) {
                Log.d(TAG, "onAttributionFailure: $error")
                error?.let { dispatch(PendingEvent.AppOpenError(it)) }
            }
        }

        val afInstance = AppsFlyerLib.getInstance()
        afInstance.setDebugLog(isDebug)
        afInstance.init(devKey, listener, application)

        // The deep link subscription is registered between init and start, and its timestamp is
        // taken just before subscribing.
        if (enableUdl) {
            udlRegisteredAtMs = SystemClock.elapsedRealtime()
            afInstance.subscribeForDeepLink { result ->
                val registeredAt = udlRegisteredAtMs
                udlRegisteredAtMs = 0L
                // Example: subscribing at 10000 ms of uptime and getting the callback at 10350
                // gives resolveMs 350. A later callback finds 0 and reports no resolveMs.
                val resolveMs = if (registeredAt > 0) {
                    SystemClock.elapsedRealtime() - registeredAt
                } else {
                    null
                }
                Log.d(
                    TAG,
                    "onDeepLinking: ${result.status}${resolveMs?.let { " after ${it}ms" } ?: ""}"
                )
                dispatch(PendingEvent.DeepLinkData(buildDeepLinkJson(result, resolveMs)))
            }
        }

        afInstance.start(application)
        Log.d(TAG, "Started")
    }

    @Synchronized
    fun setReactNativeReady(context: ReactApplicationContext) {
        Log.d(TAG, "React Native is ready")
        this.reactContext = context
        isReactNativeReady = true
        // Drains at once because callbacks may have arrived earlier and been queued.
        drainPendingEvents()
    }

    @Synchronized
    private fun dispatch(event: PendingEvent) {
        enqueue(event)
        // Enqueuing before the ready check keeps order: a new event always waits behind older
        // undelivered ones instead of jumping ahead.
        if (isReactNativeReady && reactContext != null) drainPendingEvents()
    }

    private fun enqueue(event: PendingEvent) {
        // On overflow the head is evicted and headAttempts is reset, since that count belonged to
        // the evicted event. Example: with 32 queued, a new event removes the oldest
        // ConversionDataSuccess and that type's tally becomes 1.
        if (pendingEvents.size >= MAX_PENDING_EVENTS) {
            val dropped = pendingEvents.removeFirst()
            droppedCounts[dropped.typeName] = (droppedCounts[dropped.typeName] ?: 0) + 1
            headAttempts = 0
            Log.w(TAG, "Pending queue full — dropped oldest ${dropped.typeName} event")
        }
        pendingEvents.addLast(event)
    }

    @Synchronized
    private fun drainPendingEvents() {
        // Without an attached context nothing is sent and events stay queued.
        val context = reactContext ?: return

        // The loop stops at the first head that cannot be delivered, so later events never
        // overtake an earlier one.
        while (pendingEvents.isNotEmpty()) {
            val head = pendingEvents.first()
            when (deliver(context, head)) {
                DeliveryResult.DELIVERED -> {
                    pendingEvents.removeFirst()
                    headAttempts = 0
                }
                // Module not registered yet; retry later without counting an attempt.
                DeliveryResult.NOT_READY -> {
                    scheduleRetry()
                    return
                }
                DeliveryResult.FAILED -> {
                    // Example: the first failure sets 1 and schedules a retry, the second sets 2
                    // and retries, and the third reaches 3, so the head is tallied and dropped and
                    // the loop moves on to the next event.
                    headAttempts++
                    if (headAttempts < MAX_DELIVERY_ATTEMPTS) {
                        scheduleRetry()
                        return
                    }

                    droppedCounts[head.typeName] = (droppedCounts[head.typeName] ?: 0) + 1
                    Log.e(
                        TAG,
                        "Dropping ${head.typeName} after $headAttempts failed attempts"
                    )
                    pendingEvents.removeFirst()
                    headAttempts = 0
                }
            }
        }

        // Tallies are reported only after the queue has emptied, so the report comes after every
        // event that did get through.
        flushDroppedCounts(context)
    }

    private fun scheduleRetry() {
        // At most one retry is pending at a time; requests made while one is posted are ignored.
        if (retryScheduled) return
        retryScheduled = true
        mainHandler.postDelayed({
            retryScheduled = false
            // The retry reruns the drain only if readiness has been set, and the drain uses the
            // stored context.
            if (isReactNativeReady) drainPendingEvents()
        }, RETRY_DELAY_MS)
    }

    private fun flushDroppedCounts(context: ReactApplicationContext) {
        // The payload looks like {"ConversionDataSuccess":2,"DeepLink":1}, with keys in the order
        // they were first tallied. If the module is missing, the counts are kept for the next
        // drain, and they are cleared only after notifyBridgeDropped returns.
        if (droppedCounts.isEmpty()) return
        val module = getModule(context) ?: return
        val json = buildJsonObject {
            for ((type, count) in droppedCounts) put(type, count)
        }.toString()
        Log.w(TAG, "Reporting dropped bridge events: $json")
        module.notifyBridgeDropped(json)
        droppedCounts.clear()
    }

    private fun deliver(context: ReactApplicationContext, event: PendingEvent): DeliveryResult {
        // A missing module yields NOT_READY before any payload is built.
        val module = getModule(context) ?: return DeliveryResult.NOT_READY
        return try {
            when (event) {
                is PendingEvent.ConversionData -> module.notifyConversionDataSuccess(
                    buildConversionJson(event.data)
                )

                is PendingEvent.AppOpenData -> module.notifyAppOpenAttribution(
                    buildAppOpenJson(event.data)
                )

                is PendingEvent.ConversionError -> module.notifyConversionDataFailure(event.error)
                is PendingEvent.AppOpenError -> module.notifyAppOpenAttributionFailure(event.error)
                is PendingEvent.DeepLinkData -> module.notifyDeepLink(event.json)
            }
            // Any exception from building JSON or emitting becomes FAILED, so the same head is
            // tried again later.
            DeliveryResult.DELIVERED
        } catch (e: Exception) {
            Log.e(TAG, "Error sending ${event.typeName} event", e)
            DeliveryResult.FAILED
        }
    }

    private fun buildConversionJson(data: Map<String, Any?>?): String {
        // Null values are dropped and the rest are stringified, so {"a":"x","b":true,"c":null}
        // becomes {"a":"x","b":"true"}. Only a null map becomes {"state":"empty"}; an empty map
        // stays empty.
        val stringData = data?.mapNotNull { (k, v) -> v?.let { k to it } }?.toMap()
            ?.mapValues { it.value.toString() }
            ?: mapOf("state" to "empty")
        val payload = ConversionPayload(afId = currentAfId(), data = stringData)
        val json = Json.encodeToString(ConversionPayload.serializer(), payload)
        Log.d(TAG, "Sending conversion data: $json")
        return json
    }

    private fun buildAppOpenJson(data: Map<String, String?>?): String {
        // Values stay JSON strings inside a JsonObject; null entries are skipped and a null map
        // becomes {"state":"empty"}.
        val jsonObj = if (data != null) {
            buildJsonObject {
                for ((k, v) in data) {
                    if (v == null) continue
                    put(k, JsonPrimitive(v))
                }
            }
        } else {
            buildJsonObject { put("state", "empty") }
        }

        val payload = AttributionPayload(afId = currentAfId(), data = jsonObj)
        val json = Json.encodeToString(AttributionPayload.serializer(), payload)
        Log.d(TAG, "Sending app open attribution: $json")
        return json
    }

    private fun buildDeepLinkJson(result: DeepLinkResult, resolveMs: Long?): String {
        val deepLink = result.deepLink

        // clickEvent goes through its string form and is parsed back. When it is absent or
        // unparsable, an empty object is used, so the key is always written.
        val clickEventObj = try {
            deepLink?.clickEvent?.toString()?.let { Json.parseToJsonElement(it) }
                ?: JsonObject(emptyMap())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse clickEvent JSON", e)
            JsonObject(emptyMap())
        }

        // afId, status, isDeferred and clickEvent are always written; the other fields appear only
        // when present.
        return buildJsonObject {
            put("afId", currentAfId())
            put("status", result.status.name)
            // resolveMs spans deep link subscription to callback.
            if (resolveMs != null) put("resolveMs", resolveMs)
            result.error?.let { put("error", it.name) }
            put("isDeferred", readIsDeferred(deepLink))

            deepLink?.stringValueOrNull("deep_link_value")?.let { put("deepLinkValue", it) }
            deepLink?.stringValueOrNull("match_type")?.let { put("matchType", it) }
            deepLink?.stringValueOrNull("click_http_referrer")?.let { put("clickHttpReferrer", it) }
            deepLink?.stringValueOrNull("media_source")?.let { put("mediaSource", it) }
            deepLink?.stringValueOrNull("campaign")?.let { put("campaign", it) }
            deepLink?.stringValueOrNull("campaign_id")?.let { put("campaignId", it) }

            put("clickEvent", clickEventObj)
        }.toString()
    }

    private fun DeepLink.stringValueOrNull(key: String): String? = try {
        // Empty strings and the literal text null are treated as absent, so they never become JSON
        // fields.
        getStringValue(key)?.takeIf { it.isNotEmpty() && it != "null" }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to read DeepLink key '$key'", e)
        null
    }

    private fun readIsDeferred(deepLink: DeepLink?): Boolean {
        if (deepLink == null) return false
        // If reading isDeferred throws, this falls back to the is_deferred string value, matched
        // case-insensitively against true; anything else gives false.
        return try {
            deepLink.isDeferred ?: false
        } catch (e: Exception) {
            deepLink.stringValueOrNull("is_deferred")?.equals("true", ignoreCase = true) ?: false
        }
    }

    /**
     * Before setup has stored the application, this yields an empty string.
     */
    private fun currentAfId(): String = application?.let {
        AppsFlyerLib.getInstance().getAppsFlyerUID(it)
    }.orEmpty()

    /**
     * Deliver treats a null result as NOT_READY.
     */
    private fun getModule(context: ReactApplicationContext): NativeAttributionModule? = context
        .getNativeModule(NativeAttributionModule::class.java)

    fun isReactNativeReady(): Boolean = isReactNativeReady
    fun isUdlActive(): Boolean = isUdlActive
}
