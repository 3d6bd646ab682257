/*
 * On a headset-plug broadcast, stores "0" or "1" under "is_headphones_connected" in
 * ParameterStore's shared params, then tries to unregister itself.
 */
package com.minolin.tapsdk.internal.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.minolin.tapsdk.internal.utils.RemoteLogger

class HeadsetPlugReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent) {
    try {
      if (intent.action == Intent.ACTION_HEADSET_PLUG) {
        try {
          // A missing extra yields -1, which matches neither check and leaves any stored value
          // unchanged.
          val state = intent.getIntExtra("state", -1)
          if (state == 0) {
            ParameterStore.params["is_headphones_connected"] = "0"
          }
          if (state == 1) {
            ParameterStore.params["is_headphones_connected"] = "1"
          }
        } catch (t: Throwable) {
          RemoteLogger.logRemote(
            tag = "ParameterStorage",
            message = "failed-114",
            throwable = t
          )
        }
      }
    } catch (t: Throwable) {
      return
    }
    // Unregistering throws for a manifest-declared receiver, so failures are swallowed.
    try { context?.unregisterReceiver(this) } catch (t: Throwable) { }
  }
}
