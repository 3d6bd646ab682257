/*
 * Runs one promotion-eligibility query for a set of item IDs as a queued service.
 * runServiceProcess passes the stored IDs to a GetPromotionEligibilityTask built on
 * ServiceBinder's connector. When the task completes, its callback keeps the result list and error
 * and calls onEndProcess. If the task cannot be created or started, an unknown error (-1000) is
 * ended immediately. releaseProcess reports errorVo and the list to the listener once and then
 * forgets the listener.
 */
package com.samsung.android.sdk.iap.lib.service;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.R;
import com.samsung.android.sdk.iap.lib.listener.OnGetPromotionEligibilityListener;
import com.samsung.android.sdk.iap.lib.task.GetPromotionEligibilityTask;
import com.samsung.android.sdk.iap.lib.util.LogUtil;
import com.samsung.android.sdk.iap.lib.vo.PromotionEligibilityVo;

import java.util.ArrayList;

public class PromotionEligibility extends BaseService {
    private static final String TAG = PromotionEligibility.class.getSimpleName();

    /**
     * Initialised to an empty list so a failed request still reports a non-null list; the task's
     * result replaces it on completion.
     */
    protected ArrayList<PromotionEligibilityVo> mPromotionEligibility = new ArrayList<>();
    /**
     * Must be set through setItemIDs before runServiceProcess, because the task is given the value
     * at construction.
     */
    private String mItemIDs = "";
    private OnGetPromotionEligibilityListener mOnGetPromotionEligibilityListener;


    public PromotionEligibility(final Context context, final boolean showErrorDialog,
                                final int mode, final String packageName,
                                final OnGetPromotionEligibilityListener getPromotionEligibil) {
        super(context, showErrorDialog, mode, packageName);
        mOnGetPromotionEligibilityListener = getPromotionEligibil;
    }

    public void setItemIDs(String itemIDs) {
        mItemIDs = itemIDs;
    }

    @Override
    public void runServiceProcess() {
        LogUtil.i(TAG, "GetPromotionEligibility has been started!");
        // The field is passed in explicitly; inside the helper, the parameter of the same name
        // shadows it.
        if (!safeGetPromotionEligibility(mItemIDs)) {
            errorVo.setError(-1000,
                    context.getString(R.string.mids_sapps_pop_unknown_error_occurred));
            onEndProcess(errorVo);
        }
    }

    private boolean safeGetPromotionEligibility(final String mItemIDs) {
        LogUtil.i(TAG, "safeGetPromotionEligibility");
        try {
            baseTask = new GetPromotionEligibilityTask(context,
                    ServiceBinder.getIapConnector(), mItemIDs,
                    showErrorDialog,
                    mode, packageName,
                    (errVo, result) -> {
                        LogUtil.i(TAG, "PromotionEligibility.onCompleted()");
                        // The completion result is cast to the list type the listener expects.
                        mPromotionEligibility = (ArrayList<PromotionEligibilityVo>) result;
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
        LogUtil.i(TAG, "PromotionEligibility.releaseProcess");
        try {
            if (mOnGetPromotionEligibilityListener != null) {
                mOnGetPromotionEligibilityListener.onGetPromotionEligibility(errorVo,
                        mPromotionEligibility);
                // Nulling the listener makes repeated releaseProcess calls harmless: only the
                // first one delivers the result.
                mOnGetPromotionEligibilityListener = null;
            }
        } catch (Exception e) {
            // Listener failures are swallowed after logging, so releasing the scheduler's other
            // services is not interrupted.
            LogUtil.e(TAG, e.toString());
        }
    }

}
