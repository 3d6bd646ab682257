/*
 * Attaches SdkController's lifecycleObserver to the application's component and activity
 * callbacks, and to the process lifecycle.
 */
package com.minolin.tapsdk.internal

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner

internal class LifecycleObserverRegistrar(private val context: Context?) {
    fun run() {
        try {
            (context?.applicationContext as Application).registerComponentCallbacks(
                SdkController.lifecycleObserver)
            (context.applicationContext as Application).registerActivityLifecycleCallbacks(SdkController.lifecycleObserver)

        } catch (e: Throwable) {
            // Failures are ignored
        }

        // This step has its own try, so a failed cast or registration above still lets the process
        // observer be added. A null context makes the Application cast throw.
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(
                SdkController.lifecycleObserver)
        } catch (e: Throwable) {
            // Failures are ignored
        }
    }
}
