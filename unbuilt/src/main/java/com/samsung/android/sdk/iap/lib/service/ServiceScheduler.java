/*
 * Runs IAP service requests one at a time from a static first-in-first-out queue. addService only
 * enqueues. runNextService starts the head of the queue when nothing is current, either directly
 * if a connector exists or through ServiceBinder.bindIapService, which runs it after binding.
 * clearCurrentServiceAndRunNext moves on to the next request. An empty queue with no current
 * service disposes the binding.
 */
package com.samsung.android.sdk.iap.lib.service;

import com.samsung.android.sdk.iap.lib.util.LogUtil;

import java.util.ArrayList;

public class ServiceScheduler {
    private static final String TAG = ServiceScheduler.class.getSimpleName();

    private static final ArrayList<BaseService> serviceQueue = new ArrayList<>();

    private static BaseService currentService = null;

    public static BaseService getCurrentService() {
        return currentService;
    }

    public static void addService(BaseService baseService) {
        serviceQueue.add(baseService);
    }

    public static void releaseService() {
        if (currentService != null) {
            currentService.releaseProcess();
            currentService = null;
        }

        for (BaseService baseService : serviceQueue) {
            baseService.releaseProcess();
        }
        serviceQueue.clear();
    }

    public static void runNextService() {
        // This guard keeps a single request running; the queue only advances through
        // clearCurrentServiceAndRunNext.
        if (currentService != null) {
            LogUtil.i(TAG, "RunNextService - currentService is in progress. skip");
            return;
        }

        BaseService nextService = getNextService();
        if (nextService != null) {
            currentService = nextService;

            if (ServiceBinder.getIapConnector() != null) {
                currentService.runServiceProcess();
            } else {
                // Binding is asynchronous; ServiceBinder runs currentService once connected, or
                // ends it on failure.
                ServiceBinder.bindIapService(currentService.context);
            }
        } else {
            LogUtil.i(TAG, "RunNextService - no more service");

            if (currentService == null) {
                // The queue is drained and idle, so the service binding is released.
                ServiceBinder.dispose();
            } else {
                LogUtil.i(TAG, "currentService is in progress");
            }
        }
    }

    public static void clearCurrentServiceAndRunNext() {
        // Cleared first so the guard in runNextService does not skip.
        currentService = null;
        runNextService();
    }

    public static void cancelRunningTasks() {
        if (currentService != null) {
            currentService.cancelProcess();
        }
    }

    private static BaseService getNextService() {
        if (!serviceQueue.isEmpty()) {
            BaseService service = serviceQueue.get(0);
            // Taking index 0 gives first-in-first-out order.
            serviceQueue.remove(0);
            return service;
        }
        return null;
    }
}
