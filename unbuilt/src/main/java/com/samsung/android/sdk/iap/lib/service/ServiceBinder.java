/*
 * Keeps one process-wide binding to the store app's IAP service in static fields and starts the
 * scheduler's current service once a connector exists. bindIapService reports success at once if a
 * binding is already up; otherwise it binds with BIND_AUTO_CREATE and waits for onServiceConnected
 * to set iapConnector. onBindIapFinished runs the current service on result 0, or ends it with a
 * bind error. If no current service exists, it disposes instead. dispose cancels the running task,
 * unbinds, resets all state and releases every queued service.
 */
package com.samsung.android.sdk.iap.lib.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.samsung.android.iap.IAPConnector;
import com.samsung.android.sdk.iap.lib.R;
import com.samsung.android.sdk.iap.lib.util.InProgressHandler;
import com.samsung.android.sdk.iap.lib.util.LogUtil;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

public class ServiceBinder {
    private static final String TAG = ServiceBinder.class.getSimpleName();

    /**
     * Only 0 (unbound) and 1 (bound with a non-null connector) are ever assigned.
     */
    private static int serviceBindingState;

    private static Context context;
    private static ServiceConnection serviceConnection;
    private static IAPConnector iapConnector;

    public static void bindIapService(Context context) {
        LogUtil.i(TAG, "bindIapService");
        ServiceBinder.context = context;

        // Already bound: no new connection is made, and the current service is run directly.
        if (serviceBindingState >= 1) {
            onBindIapFinished(0);
            return;
        }

        // A fresh connection object replaces the stored one; dispose later unbinds whichever is
        // stored.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.i(TAG, "IAP Service Disconnected...");
                // Only the state is reset here; the next runNextService sees a null connector and
                // binds again.
                serviceBindingState = 0;
                iapConnector = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtil.i(TAG, "IAP Service Connected...");
                iapConnector = IAPConnector.Stub.asInterface(service);

                // A null connector counts as a bind failure rather than a usable binding.
                if (iapConnector != null) {
                    serviceBindingState = 1;
                    onBindIapFinished(0);
                } else {
                    serviceBindingState = 0;
                    onBindIapFinished(2);
                }
            }
        };

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.sec.android.app.samsungapps",
                "com.samsung.android.iap.service.IAPService"));
        try {
            // A null context or a false return from bindService is reported synchronously as
            // failure, because onServiceConnected will not come.
            if (ServiceBinder.context == null || !ServiceBinder.context
                    .bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                serviceBindingState = 0;
                onBindIapFinished(2);
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "SecurityException : " + e);
            // A SecurityException from bindService is reported as the same bind failure.
            onBindIapFinished(2);
        }
    }

    //============= do Callback stage Processes ================
    private static void onBindIapFinished(final int result) {
        LogUtil.i(TAG, "onBindIapFinished: " + result);

        // The bind outcome always applies to whichever service the scheduler has made current.
        if (ServiceScheduler.getCurrentService() != null) {
            if (result == 0) {
                ServiceScheduler.getCurrentService().runServiceProcess();
            } else {
                // The "[Lib_Bind]" suffix separates bind failures from other -1000 unknown errors.
                String errorMsg = context.getString(
                        R.string.mids_sapps_pop_unknown_error_occurred) + "[Lib_Bind]";
                ErrorVo errorVo = new ErrorVo();
                errorVo.setError(-1000, errorMsg);
                errorVo.setShowDialog(true);
                ServiceScheduler.getCurrentService().onEndProcess(errorVo);
            }
        } else {
            LogUtil.i(TAG, "onBindIapFinished: no current service to run");
            // Nothing is waiting on the binding, so it is released right away.
            dispose();
        }
    }

    public static void dispose() {
        LogUtil.i(TAG, "dispose");
        try {
            // The running task is cancelled first, while the connector is still set.
            ServiceScheduler.cancelRunningTasks();
            if (context != null && serviceConnection != null) {
                context.unbindService(serviceConnection);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "dispose: " + e.getMessage());
        } finally {
            // Reset in finally so that, even if unbinding throws, the next bindIapService starts a
            // new binding.
            serviceBindingState = 0;
            serviceConnection = null;
            iapConnector = null;

            // Delivers results to the current and queued services' listeners and empties the
            // queue.
            ServiceScheduler.releaseService();
            InProgressHandler.setEndFlag();
        }
    }

    /**
     * Package-private; null before connection and after a disconnect or dispose.
     */
    final static IAPConnector getIapConnector() {
        return iapConnector;
    }
}
