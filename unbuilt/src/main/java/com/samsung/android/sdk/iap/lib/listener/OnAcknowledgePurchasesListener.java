package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.AcknowledgeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

/**
 * Receives the result of an acknowledge request. AcknowledgePurchase calls it at most once, then
 * drops its reference.
 */
public interface OnAcknowledgePurchasesListener {

    /**
     * Callback method called when the acknowledge purchase process has finished.
     *
     * @param errorVo         ErrorVo container class for return result, error code and error string
     * @param acknowledgeList results of the acknowledge purchase request
     */
    void onAcknowledgePurchases(ErrorVo errorVo, ArrayList<AcknowledgeVo> acknowledgeList);
}
