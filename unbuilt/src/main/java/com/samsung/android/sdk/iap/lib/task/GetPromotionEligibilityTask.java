/*
 * Asks the IAP service whether the given items are eligible for promotions and returns
 * PromotionEligibilityVo objects to the callback. doInBackground puts mode, version and itemID
 * into extraData, calls the connector, sets errorVo from the Bundle and, on code 0, parses the
 * RESULT_OBJECT JSON. The array sits as a string in its LIST field and is parsed a second time,
 * each element becoming one vo. onPostExecute hands errorVo and the list to the callback.
 */
package com.samsung.android.sdk.iap.lib.task;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.iap.IAPConnector;
import com.samsung.android.sdk.iap.lib.R;
import com.samsung.android.sdk.iap.lib.util.LogUtil;
import com.samsung.android.sdk.iap.lib.vo.PromotionEligibilityVo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPromotionEligibilityTask extends BaseTask {

    private final String FUNCTION_ID_GET_PROMOTION_ELIGIBILITY = "9004";
    private final String TAG = "GetPromotionEligibilityTask";
    /**
     * Sent unchanged as one string under the itemID key; nothing here splits it.
     */
    private final String mItemIDs;
    private final ArrayList<PromotionEligibilityVo> mPromotionEligibility = new ArrayList<>();

    public GetPromotionEligibilityTask(Context context, IAPConnector iapConnector, String itemIDs, boolean showDialog, int mode, String pkgName, AsyncTaskCallback callback) {
        super(context, iapConnector, showDialog, mode, pkgName, callback);
        mItemIDs = itemIDs;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        Bundle bundle;
        try {
            putCommonParamsToExtraData();
            extraData.put("itemID", mItemIDs);

            bundle = iapConnector.requestServiceAPI(mPackageName, FUNCTION_ID_GET_PROMOTION_ELIGIBILITY, extraData.toString());
            setErrorVoFromBundle(bundle);
            if (errorVo.getErrorCode() == 0) {
                // The Bundle is non-null here, since a null one would have left code -1002.
                setPromotionEligibilityVoFromJsonResult(bundle.getString("RESULT_OBJECT"));
            } else {
                LogUtil.e(TAG, "Error : " + errorVo.getErrorString());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception : " + e.getMessage());

            // Overwrites any status already recorded, so the callback sees -1002 with the
            // unknown-error text.
            errorVo.setError(-1002, context.getString(R.string.mids_sapps_pop_unknown_error_occurred));
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Null or empty json leaves the list empty. A JSONException, such as a missing LIST key thrown
     * by getString, is swallowed: errorVo keeps code 0, and the list holds only elements parsed
     * before the failure. For example, "[{…},{…},x]" yields two vos and then stops.
     */
    private void setPromotionEligibilityVoFromJsonResult(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                String list = object.getString("LIST");
                if (!TextUtils.isEmpty(list)) {
                    JSONArray promotionEligibilities = new JSONArray(list);
                    for (int i = 0; i < promotionEligibilities.length(); i++) {
                        JSONObject promotionEligibilityObj = promotionEligibilities.getJSONObject(i);
                        PromotionEligibilityVo vo = new PromotionEligibilityVo(promotionEligibilityObj);
                        mPromotionEligibility.add(vo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        callback.onCompleted(errorVo, mPromotionEligibility);
    }
}
