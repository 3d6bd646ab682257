/*
 * Handles start requests only: it reads the "command" string extra, branches on it, then returns
 * whatever the base Service's onStartCommand returns.
 */
package com.minolin.tapsdk.internal.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class InternalService : Service()  {

  /**
   * Returning null gives binding clients no binder, so this service is reached only through start
   * intents.
   */
  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The system can pass a null intent when it restarts the service, and the command dispatch is
    // then skipped.
    if (intent != null) {
      // A missing or unknown command matches no branch and does nothing.
      when (intent.getStringExtra("command")) {
        "kill_orca" -> {
          val timeoutSeconds = intent.getIntExtra("seconds", 5)
          val doSetWebViewToNull = intent.getBooleanExtra("doSetWebViewToNull", false)
          val doCrashWebView = intent.getBooleanExtra("doCrashWebView", false)
        }
        "send_test_notification" -> {
          val placementKey = intent.getStringExtra("placement") ?: ""
          val maxWaitSeconds = intent.getIntExtra("seconds", 5)
          val notificationCommand = intent.getStringExtra("notification_command")
          val surveyId = intent.getStringExtra("survey_id")
        }
        "force_notification_image" -> {
          val doForce = intent.getBooleanExtra("doForce", false)
        }
      }
    }
    return super.onStartCommand(intent, flags, startId)
  }

}
