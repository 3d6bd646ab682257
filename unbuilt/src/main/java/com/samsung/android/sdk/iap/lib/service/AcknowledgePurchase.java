/*
 * Runs one acknowledge-purchase request as a queued service. runServiceProcess builds an
 * AcknowledgePurchaseTask from ServiceBinder's connector and the stored purchase IDs. The task's
 * completion callback saves the result list and error, then calls onEndProcess. If building or
 * starting the task throws, the request is ended at once with an unknown error instead.
 * releaseProcess later hands errorVo and the list to the listener a single time.
 */
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.R;
import com.samsung.android.sdk.iap.lib.listener.OnAcknowledgePurchasesListener;
import com.samsung.android.sdk.iap.lib.task.AcknowledgePurchaseTask;
import com.samsung.android.sdk.iap.lib.util.LogUtil;
import com.samsung.android.sdk.iap.lib.vo.AcknowledgeVo;

import java.util.ArrayList;

public class AcknowledgePurchase extends BaseService {
    private static final String TAG = AcknowledgePurchase.class.getSimpleName();

    /**
     * The task reads this when it is created, so setPurchaseIds must be called before
     * runServiceProcess; if it never is, the task gets an empty string.
     */
    private String purchaseIds = "";
    /**
     * Starts empty so the listener still gets a non-null list when the task fails before
     * completing.
     */
    private ArrayList<AcknowledgeVo> acknowledgeList = new ArrayList<AcknowledgeVo>();
    private OnAcknowledgePurchasesListener onAcknowledgePurchasesListener;


    public AcknowledgePurchase(final Context context, final boolean showErrorDialog,
                               final int mode, final String packageName,
                               final OnAcknowledgePurchasesListener onAcknowledgePurchases) {
        super(context, showErrorDialog, mode, packageName);
        this.onAcknowledgePurchasesListener = onAcknowledgePurchases;
    }

    public void setPurchaseIds(String purchaseIds) {
        this.purchaseIds = purchaseIds;
    }

    @Override
    public void runServiceProcess() {
        LogUtil.i(TAG, "AcknowledgePurchase has been started!");

        // This is false only when creating or executing the task threw; the request then ends with
        // error -1000 and the unknown-error message.
        if (!safeAcknowledgePurchase()) {
            errorVo.setError(-1000,
                    context.getString(R.string.mids_sapps_pop_unknown_error_occurred));
            onEndProcess(errorVo);
        }
    }

    private boolean safeAcknowledgePurchase() {
        try {
            baseTask = new AcknowledgePurchaseTask(context, ServiceBinder.getIapConnector(),
                    purchaseIds, showErrorDialog, mode, packageName,
                    (errVo, result) -> {
                        LogUtil.i(TAG, "AcknowledgePurchase.onCompleted()");
                        acknowledgeList = (ArrayList<AcknowledgeVo>) result;
                        errorVo = errVo;
                        onEndProcess(errorVo);
                    });
            baseTask.execute();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void releaseProcess() {
        LogUtil.i(TAG, "AcknowledgePurchase.releaseProcess");
        try {
            if (onAcknowledgePurchasesListener != null) {
                onAcknowledgePurchasesListener.onAcknowledgePurchases(errorVo, acknowledgeList);
                // Clearing the listener means a second releaseProcess, such as one from
                // ServiceScheduler.releaseService, does not call back twice.
                onAcknowledgePurchasesListener = null;
            }
        } catch (Exception e) {
            // A listener exception is only logged, so ServiceScheduler.releaseService can go on to
            // release the remaining queued services.
            LogUtil.e(TAG, e.toString());
        }
    }
}
