/*
 * Receives process lifecycle, activity lifecycle, memory-trim and configuration callbacks and
 * turns them into SdkController state changes. It keeps SdkController.appInForeground in step with
 * activity and process pause and resume. When a tag is stored, it tells the web view about going
 * to the background, becoming active and critical memory through script calls. Activity creation,
 * destruction and configuration changes are passed to the overlay dialog if one exists. Saving the
 * overlay's activity marks a restore; resuming that activity clears the mark and exits the
 * interstitial when the dialog web view is gone.
 */
package com.minolin.tapsdk.internal

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.minolin.tapsdk.internal.state.LogLevel
import com.minolin.tapsdk.internal.utils.LogSettings
import com.minolin.tapsdk.internal.webview.InterstitialExitTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class TRAppLifecycleObserver : ComponentCallbacks, ComponentCallbacks2,
    DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Set on every activity resume and never cleared here; the weak reference lets a destroyed
     * activity be collected.
     */
    var lastActivityRef: WeakReference<Activity>? = null

    override fun onLowMemory() {}

    override fun onTrimMemory(level: Int) {
        // Only the critical running level reaches the web view; other trim levels and onLowMemory
        // do nothing.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            if (SdkController.tagStored) {
                SdkController.webViewManager?.evaluateScript("outOfMemoryWarning()")
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        SdkController.overlayDialog?.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        SdkController.overlayDialog?.onActivityDestroyed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Both activity pauses and process onPause write appInForeground, so the most recent
        // callback decides its value.
        SdkController.appInForeground = false
    }

    override fun onActivityResumed(activity: Activity) {
        SdkController.overlayDialog?.let { overlay ->
            if (overlay.getActivity() != null && overlay.getActivity() == activity) {
                // The host is back in front, so a state saved while it was away no longer means a
                // restore; its destruction then releases the web view.
                overlay.restoreState = false
                // A null webViewManager also counts as having no dialog web view, so the exit runs
                // in that case too.
                if (SdkController.webViewManager?.dialogWebView == null) {
                    // no orchestrator: exit the interstitial dialog
                    if (LogSettings.logLevel == LogLevel.DEBUG) {
                        Log.e("[TR] TRLog_NDA", "onResume() orchestrator null.  exit interstitial dialog.", null)
                    }
                    // Because exit is launched on the main dispatcher, it runs after this callback
                    // returns, and so after lastActivityRef and appInForeground have been updated.
                    CoroutineScope(Dispatchers.Main).launch {
                        InterstitialExitTask(overlay).exit()
                    }
                }
            }
        }
        lastActivityRef = WeakReference(activity)
        SdkController.appInForeground = true
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        SdkController.overlayDialog?.let { overlay ->
            if (overlay.getActivity() != null && overlay.getActivity() == activity) {
                // The "restore" entry in the saved bundle and overlay.restoreState are set
                // together, and only for the activity that owns the overlay.
                outState.putBoolean("restore", true)
                overlay.restoreState = true
            }
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPreDestroyed(activity: Activity) {}
    override fun onActivityPostDestroyed(activity: Activity) {}
    override fun onActivityPrePaused(activity: Activity) {}
    override fun onActivityPostPaused(activity: Activity) {}
    override fun onActivityPreResumed(activity: Activity) {}
    override fun onActivityPostResumed(activity: Activity) {}
    override fun onActivityPreSaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityPostSaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityPreStarted(activity: Activity) {}
    override fun onActivityPostStarted(activity: Activity) {}
    override fun onActivityPreStopped(activity: Activity) {}
    override fun onActivityPostStopped(activity: Activity) {}
    /**
     * Configuration changes are dropped when there is no overlay dialog.
     */
    override fun onConfigurationChanged(config: Configuration) {
        SdkController.overlayDialog?.onConfigurationChanged(config)
    }
    /**
     * On a process-level pause, the web view hears appDidEnterBackground only while a tag is
     * stored, but appInForeground is cleared either way.
     */
    override fun onPause(owner: LifecycleOwner) {
        if (SdkController.tagStored) {
            SdkController.webViewManager?.evaluateScript("appDidEnterBackground()")
        }
        SdkController.appInForeground = false
    }

    override fun onResume(owner: LifecycleOwner) {
        if (SdkController.tagStored) {
            // On each process resume while a tag is stored, storeTag is run again with a fixed
            // literal argument before appDidBecomeActive.
            SdkController.webViewManager?.evaluateScript("storeTag('ZGVkOTliOTdlNjBmZTZkNzY4ZjBlMmRhM2IxMjFmZDg=')")
            SdkController.webViewManager?.evaluateScript("appDidBecomeActive()")
        }
        SdkController.appInForeground = true
    }
}
