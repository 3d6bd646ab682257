/*
 * Holds the arguments of an SDK start-up and hands them to SdkController.initializeSdk when run is
 * called. The only change is that the context is replaced by its application context.
 */
package com.minolin.tapsdk.internal

import android.content.Context
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRQQDataCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback

internal class SdkInitAction(
    private val apiKey: String,
    private val userId: String,
    private val context: Context,
    private val rewardCallback: TRRewardCallback,
    private val errorCallback: TRErrorCallback,
    private val sdkReadyCallback: TRSdkReadyCallback,
    private val qqDataCallback: TRQQDataCallback,
    private val initOptions: TapInitOptions,
) {
    fun run() {
        // Only the application context reaches SdkController, so what it receives is tied to the
        // application's lifetime and not to a single Activity or other short-lived component.
        SdkController.initializeSdk(
            apiKey,
            userId,
            context.applicationContext,
            rewardCallback,
            errorCallback,
            sdkReadyCallback,
            qqDataCallback,
            initOptions
        )
    }
}
