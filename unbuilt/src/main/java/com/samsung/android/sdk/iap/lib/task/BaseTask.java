/*
 * Base AsyncTask for IAP service requests, holding the context, connector, callback, calling
 * package name, mode and a shared errorVo and extraData. A subclass's doInBackground first calls
 * putCommonParamsToExtraData, adds its own keys, sends extraData as a string to the connector,
 * then passes the returned Bundle to setErrorVoFromBundle before reading results. Its
 * onPostExecute reports errorVo to the callback; the base doInBackground and onPostExecute do
 * nothing.
 */
package com.samsung.android.sdk.iap.lib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.android.iap.IAPConnector;
import com.samsung.android.sdk.iap.lib.R;
import com.samsung.android.sdk.iap.lib.constants.HelperConstants;
import com.samsung.android.sdk.iap.lib.util.LogUtil;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess, unused")
public class BaseTask extends AsyncTask<String, Object, Boolean> {

    private static final String TAG = "BaseTask";

    protected AsyncTaskCallback callback;
    protected Context context;
    protected IAPConnector iapConnector;

    /**
     * Stays empty only when pkgName is empty and context is null.
     */
    protected String mPackageName = "";
    protected int mMode;
    protected ErrorVo errorVo = new ErrorVo();
    /**
     * Keys put here accumulate on this one instance, which is safe because an AsyncTask runs only
     * once.
     */
    protected final JSONObject extraData = new JSONObject();

    public BaseTask(Context context, IAPConnector iapConnector, boolean showDialog, int mode, String pkgName, AsyncTaskCallback callback) {
        this.context = context;
        // TextUtils.isEmpty treats null and "" alike, so either falls back to the calling app's
        // own package name.
        if(!TextUtils.isEmpty(pkgName))
            mPackageName = pkgName;
        else if (this.context != null)
            mPackageName = this.context.getPackageName();
        mMode = mode;
        // The flag rides inside errorVo so the callback receives it with the result.
        errorVo.setShowDialog(showDialog);
        this.iapConnector = iapConnector;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Must override to implement Asynctask function
        return true;
    }

    @Override
    protected void onCancelled() {
        LogUtil.e(TAG, "onCancelled: task cancelled");
    }

    protected void putCommonParamsToExtraData() throws JSONException {
        extraData.put("mode", mMode);
        extraData.put("VERSION_CODE", HelperConstants.HELPER_VERSION);
    }

    /**
     * Bundle.getInt returns 0 for a missing STATUS_CODE, so a non-null Bundle without that key
     * counts as success.
     */
    protected void setErrorVoFromBundle(Bundle bundle) {
        if (bundle != null) {
            errorVo.setError(bundle.getInt("STATUS_CODE"), bundle.getString("ERROR_STRING"));
        } else {
            LogUtil.e(TAG, "Bundle is null");
            // A null Bundle becomes code -1002, which stops subclasses from reading result keys
            // from it.
            errorVo.setError(-1002, context.getString(R.string.mids_sapps_pop_unknown_error_occurred));
        }
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
    }
}
