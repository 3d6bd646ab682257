/*
 * Delivers the rewards list unchanged to the publisher's reward callback on the bridge; an empty
 * list is still delivered, as no size check is made. Runs on the invoking thread.
 */
package com.minolin.tapsdk.internal.callback

import com.minolin.tapsdk.internal.utils.logRemote
import com.minolin.tapsdk.models.TRReward

internal class NotifyRewardsReceived(
    private val bridge: WebViewJsInterface,
    private val rewards: List<TRReward>
){
    operator fun invoke() {
        try {
            // Without a reward callback, the rewards list is dropped unseen.
            bridge.rewardCallback?.onMinoLinDidReceiveRewards(
                rewards
            )
        } catch (t: Throwable) {
            // A throwing reward callback is logged remotely and swallowed here.
            logRemote("TRJSInterface.onMinoLinDidReceiveRewards", "Publisher implementation failed: ", t)
        }
    }
}
