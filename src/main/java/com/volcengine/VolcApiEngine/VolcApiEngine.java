/*
 * Entry point that decodes JSON call parameters into Spec.CallParams and hands them to a
 * MessageClient built around the given event receiver. On construction each engine registers
 * itself in the shared VolcApiEnginePool, so the pool can ask other engines to decode arguments.
 * Both callApi variants turn any exception, including a JSON parse error, into a failed
 * Spec.Return. The callback form delivers that result through the callback, and the string form
 * returns its JSON.
 */
package com.volcengine.VolcApiEngine;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageClient;
import com.volcengine.VolcApiEngine.runtime.SerializeHelper;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.util.Arrays;

/**
 * @hide
 */
public class VolcApiEngine {
    private final static VolcLogger logger = VolcLogger.getInstance();
    private final Context context;
    private final IEventReceiver receiver;
    public final MessageClient msgClient;

    public VolcApiEngine(Context context, IEventReceiver receiver) {
        logger.info("[Engine] Initializing...");
        this.context = context;
        this.receiver = receiver;
        msgClient = new MessageClient(receiver);
        // Registration happens before the constructor returns. The pool holds only a weak
        // reference, so the engine stays alive only as long as the caller keeps it.
        VolcApiEnginePool.getInstance().addEngine(this);
        logger.info("[Engine] Initialization completed");
    }

    public interface CallApiCallback {
        void onReturn(Spec.Return ret);
    }

    public void callApi(String params, CallApiCallback callback) {
        try {
            Spec.CallParams param = JSON.parseObject(params, Spec.CallParams.class);
            logger.info("[Engine] Decoded params: %s", param);

            msgClient.handleApiCall(param, callback);
        } catch (Exception e) {
            logger.error("[Engine] Exception in callApi: %s", e.getMessage());
            logger.error("[Engine] Stack trace: %s", Arrays.toString(e.getStackTrace()));
            // With a null callback a failure is only logged. On the success path the callback goes
            // to handleApiCall unchanged.
            if (callback != null) {
                callback.onReturn(Spec.Return.fail(e));
            }
        }
    }

    /**
     * @hide
     */
    public String callApi(String params) {
        try {
            Spec.CallParams param = JSON.parseObject(params, Spec.CallParams.class);
            logger.info("[Engine] Decoded params: %s", param);

            String response = msgClient.handleApiCall(param);
            logger.info("[Engine] Response: %s", response);
            return response;
        } catch (Exception e) {
            logger.error("[Engine] Exception in callApi: %s", e.getMessage());
            logger.error("[Engine] Stack trace: %s", Arrays.toString(e.getStackTrace()));
            return Spec.Return.fail(e).toJsonString();
        }
    }

    public void dispose() {
        logger.info("[Engine] Disposing");
        // dispose releases the proto but does not remove the engine from the pool; the pool drops
        // it only once it has been garbage collected.
        msgClient.proto.dispose();
        logger.info("[Engine] Disposed successfully");
    }

    /**
     * @hide
     */
    public SerializeHelper getSerializeHelper() {
        logger.debug("[Engine] Getting serialize helper");
        return msgClient.proto.helper;
    }

    /**
     * @hide
     */
    public Object decodeArg(Object msg) {
        logger.info("[Engine] Decoding arg: %s", msg);
        Object result = msgClient.proto.decodeArg(msg);
        logger.info("[Engine] Decoded result: %s", result);
        return result;
    }

}
