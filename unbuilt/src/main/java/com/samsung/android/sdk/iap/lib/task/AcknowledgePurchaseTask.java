/*
 * Sends a purchase-acknowledgement request to the IAP service off the UI thread and hands the
 * per-purchase results to the callback. doInBackground builds the JSON extras from the common
 * params plus purchaseIds, calls the connector, records the returned status in errorVo and, only
 * on code 0, turns each RESULT_LIST string into an AcknowledgeVo. onPostExecute passes errorVo and
 * that list to the callback whatever isSuccess is.
 */
package com.samsung.android.sdk.iap.lib.task;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.iap.IAPConnector;
import com.samsung.android.sdk.iap.lib.R;
import com.samsung.android.sdk.iap.lib.util.LogUtil;
import com.samsung.android.sdk.iap.lib.vo.AcknowledgeVo;

import java.util.ArrayList;

public class AcknowledgePurchaseTask extends BaseTask {

    private final String FUNCTION_ID_ACKNOWLEDGE_PURCHASES = "9006";
    private final String TAG = "AcknowledgePurchaseTask";
    /**
     * Filled only in doInBackground and read in onPostExecute; it stays empty on an error status
     * or a missing RESULT_LIST.
     */
    private final ArrayList<AcknowledgeVo> acknowledgeList = new ArrayList<>();

    private final String purchaseIds;

    public AcknowledgePurchaseTask(Context context, IAPConnector iapConnector, String purchaseIds, boolean showDialog, int mode,String pkgName, AsyncTaskCallback callback) {
        super(context, iapConnector, showDialog, mode, pkgName, callback);
        this.purchaseIds = purchaseIds;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        Bundle bundle;
        try {
            putCommonParamsToExtraData();
            extraData.put("purchaseIds", purchaseIds);
            bundle = iapConnector.requestServiceAPI(mPackageName, FUNCTION_ID_ACKNOWLEDGE_PURCHASES, extraData.toString());
            setErrorVoFromBundle(bundle);
            // A null Bundle was already turned into code -1002 by setErrorVoFromBundle, so reading
            // the Bundle below never sees null.
            if (errorVo.getErrorCode() == 0) {
                ArrayList<String> resultList = bundle.getStringArrayList("RESULT_LIST");
                if (resultList != null) {
                    for (String result : resultList) {
                        AcknowledgeVo entry = new AcknowledgeVo(result);
                        acknowledgeList.add(entry);
                    }
                } else {
                    LogUtil.i(TAG, "Bundle Value 'RESULT_LIST' is null.");
                }
            } else {
                LogUtil.e(TAG, "Error : " + errorVo.getErrorString());
            }
        } catch (Exception e) {
            // Any exception, whether from building the JSON or from the service call, replaces
            // whatever status was recorded with -1002 and the localized unknown-error text.
            errorVo.setError(-1002, context.getString(R.string.mids_sapps_pop_unknown_error_occurred));
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onCompleted(errorVo, acknowledgeList);
    }
}
