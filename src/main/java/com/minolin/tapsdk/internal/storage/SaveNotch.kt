/*
 * Stores the given notch string under has_notch; any failure is reported remotely as failed-106,
 * and the caller goes on.
 */
package com.minolin.tapsdk.internal.storage

import android.content.Context
import com.minolin.tapsdk.internal.utils.RemoteLogger
import com.minolin.tapsdk.internal.webview.TRWebViewActivity

internal suspend fun saveNotch(activity: TRWebViewActivity, notch: String) {
        try {
        // This shares the tr_orca_params file with the token and user identifier; apply writes
        // asynchronously.
        activity.getSharedPreferences("tr_orca_params", Context.MODE_PRIVATE)
            .edit()
            .putString("has_notch", notch)
            .apply()
        } catch (t: Throwable) {
          RemoteLogger.logRemote(tag = "ParameterStorage", message = "failed-106", throwable = t)
        }
  }
