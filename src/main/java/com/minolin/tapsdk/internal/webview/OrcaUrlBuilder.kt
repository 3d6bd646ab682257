/*
 * Builds the orchestrator start URL and hands it to OrcaUrlLoader on the main thread. It refreshes
 * device and install parameters in ParameterStore, saves the user id and token on a separate IO
 * coroutine, and reads a hoth flag from shared preferences to choose the host. The fixed fields
 * come first, followed by every stored parameter except the user identifier and token, which are
 * already written.
 */
package com.minolin.tapsdk.internal.webview

import android.content.Context
import android.net.Uri
import com.minolin.tapsdk.internal.storage.ParameterStore
import com.minolin.tapsdk.internal.storage.saveOrcaParams
import com.minolin.tapsdk.internal.utils.RemoteLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class OrcaUrlBuilder(
    private val orchestrator: Orchestrator,
    private val reviveFlag: Int?
) {
    suspend fun build() {
        ParameterStore.collectDeviceParams(orchestrator.context)
        ParameterStore.loadInstallParams(orchestrator.context)
        val token = orchestrator.apiToken
        val userId = orchestrator.userIdentifier
        CoroutineScope(Dispatchers.IO).launch {
            saveOrcaParams(userId, token, orchestrator.context)
        }
        // Any failure reading preferences falls back to the default host instead of stopping the
        // build.
        val hothEnabled = try {
            orchestrator.context.getSharedPreferences("tap-rewards-load-hoth-environment", Context.MODE_PRIVATE)
                .getBoolean("tap-rewards-load-hoth-environment", false)
        } catch (e: Throwable) {
            false
        }
        val isManualInit = orchestrator.manualInit
        val manualInitInt = if (isManualInit) 1 else 0
        // Whole 10-second units, so 123,456 ms gives 12; URLs built within the same 10-second
        // window carry the same value.
        val t = System.currentTimeMillis() / 10000
        val initTimestamp = System.currentTimeMillis()
        val sb = StringBuilder(4096)
        try {
            ParameterStore.params.keys.forEach { key ->
                when (key) {
                    "user_identifier", "api_token" -> { /* skip */ }
                    // user_agent is stored URL-encoded and aid is URL-safe Base64, so both go in as
                    // stored; every other value is encoded, so "&", "#" or "+" stay inside it.
                    "user_agent", "aid" -> sb.append("&$key=").append(ParameterStore.params[key])
                    else -> sb.append("&$key=").append(Uri.encode(ParameterStore.params[key]))
                }
            }
        } catch (throwable: Throwable) {
            // A failure leaves sb with whatever was appended so far; the URL is still built and
            // loaded.
            RemoteLogger.logRemote("ParameterStorage", "failed-100", throwable)
        }
        val base = if (hothEnabled) "https://sdk-orchestrator-hoth.minolin.com" else "https://sdk-orchestrator.minolin.com"
        val url = buildString {
            // reviveFlag is 0 from the first start and 1 from restartOrca. Each parameter in sb
            // already begins with "&", so the fragment is appended as is.
            append(base).append("/?t=").append(t).append("/#?api_token=").append(Uri.encode(orchestrator.apiToken))
                .append("&user_identifier=").append(Uri.encode(orchestrator.userIdentifier))
                .append("&manual_init=").append(manualInitInt)
                .append(if (hothEnabled) "&env=hoth" else "")
                .append("&is_revive=").append(reviveFlag)
                .append("&init_timestamp=").append(initTimestamp)
                .append(sb.toString())
        }
        withContext(Dispatchers.Main) {
            OrcaUrlLoader(orchestrator, url).load()
        }
    }
}
