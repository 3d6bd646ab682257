/*
 * Sends events for one instance id through a MessageSender and drops any event name not in the
 * list given at construction. sendEvent fires and forgets. sendEventSyncWithResult stores a Result
 * under a fresh invoke id, sends the event with that id and blocks the calling thread. It is
 * released by onResult for that id, by cleanup or by an interrupt. onResult maps the reply status
 * to the waiting callback, so the reply must carry the same id that was sent.
 */
package com.volcengine.VolcApiEngine.events;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;
import com.volcengine.VolcApiEngine.runtime.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * 事件发射器实现类，负责处理事件的发送和结果回调
 */
public class EventEmitterImpl implements BeanFactory.EventEmitter {
    private static final VolcLogger logger = VolcLogger.getInstance();
    public final String TAG = "EventEmitterImpl";

    //结果回调
    interface Result {
        // Success case with First argument of object type.
        void success(Object msg);

        // Error case with arguments code, msg, and details.
        void error(String code, String msg, Object details);

        // no implemented
        void notImplemented();
    }

    /**
     * Pending synchronous calls, keyed by invoke id. onResult removes an entry before running it,
     * so each result is delivered at most once. Senders and the message thread use it at once, so
     * it is a concurrent map.
     */
    private final Map<String, Result> resultHashMap;

    private final MessageSender client;
    private final String instanceId;
    private final List<String> listenEvents;

    public EventEmitterImpl(MessageSender client, String instanceId, String[] eventNames) {
        super();
        this.resultHashMap = new ConcurrentHashMap<>();
        this.client = client;
        this.instanceId = instanceId;
        // Arrays.asList gives a fixed-size list backed by eventNames, so no name can be added or
        // removed later; contains is a linear scan.
        this.listenEvents = Arrays.asList(eventNames);
    }

    @Override
    public void sendEvent(String eventName, Object... args) {
        if (this.listenEvents.contains(eventName)) {
            logger.debug("Sending event: %s with args: %s", eventName, Arrays.toString(args));
            client.sendEvent(instanceId, eventName, args);
        } else {
            logger.debug("Event %s is not in listen events list", eventName);
        }
    }

    @Override
    public Object sendEventSyncWithResult(String eventName, Object... args) {
        // 检查事件是否在监听列表中
        if (!this.listenEvents.contains(eventName)) {
            logger.debug("Event %s is not in listen events list", eventName);
            return null;
        }

        CountDownLatch countDownLatch = new CountDownLatch(1);

        // The one-element array lets the anonymous Result store the value, because captured locals
        // must be effectively final. The latch's countDown and await pair makes that write visible
        // to this thread.
        final Object[] returnValue = new Object[1];
        String invokeId = Util.uuid();

        try {
            // 创建事件结果回调
            Result result = new Result() {
                @Override
                public void success(Object msg) {
                    logger.info("Event %s completed successfully with result: %s", eventName, msg);
                    returnValue[0] = msg;
                    countDownLatch.countDown();
                }

                @Override
                public void error(String code, String msg, Object details) {
                    logger.error("Event %s failed. Code: %s, Message: %s, Details: %s", eventName, code, msg, details);
                    // error and notImplemented release the waiter without setting returnValue, so
                    // the sender gets null, the same result as an unlistened event or an
                    // interrupt.
                    countDownLatch.countDown();
                }

                @Override
                public void notImplemented() {
                    logger.warn("Event %s not implemented", eventName);
                    countDownLatch.countDown();
                }
            };

            this.resultHashMap.put(invokeId, result);

            // The callback is stored before sending, so a reply that arrives at once still finds
            // it.
            client.sendEvent(instanceId, eventName, args, invokeId);

            // There is no timeout: only onResult for invokeId, cleanup or an interrupt ends this wait.
            countDownLatch.await();

            return returnValue[0];
        } catch (InterruptedException e) {
            logger.error("Event %s interrupted: %s", eventName, e.getMessage());
            this.resultHashMap.remove(invokeId);
            return null;
        }
    }

    @Override
    public void addVar(Object id) {
        // Passes id to the sender's proto.encodeInstance and discards the returned value.
        client.proto.encodeInstance(id);
    }

    @Override
    public void onResult(String id, Spec.Return ret) {
        // An unknown or already consumed id is ignored. A "failed" reply passes ret.msg as the
        // error details, with empty code and message.
        Result result = this.resultHashMap.get(id);
        if (result != null) {
            this.resultHashMap.remove(id);
            switch (ret.status) {
                case "success":
                    result.success(ret.msg);
                    break;
                case "failed":
                    result.error("",
                            "", ret.msg);
                    break;
                case "not_implemented":
                    result.notImplemented();
                    break;
            }
        }
    }

    /**
     * 清理事件发射器的资源
     * 包括清理未完成的结果回调
     */
    public void cleanup() {
        logger.debug("[EventEmitterImpl] Cleaning up event emitter resources");
        // 清理所有未完成的结果; a sender still waiting for one is released with a null result
        for (Result result : resultHashMap.values()) {
            result.error("", "event emitter cleaned up", null);
        }
        // Clearing after signalling means a late onResult for any of these ids finds no entry and
        // does nothing.
        resultHashMap.clear();
    }
}
