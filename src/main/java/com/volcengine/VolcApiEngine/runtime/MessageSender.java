/*
 * Turns events into JSON and pushes them to an IEventReceiver. Both sendEvent overloads encode the
 * arguments with the inherited proto and build EmitEvent CallParams. They then hand the params to
 * send, which serializes them and delivers them under the name "emitEvent". A null receiver drops
 * the event with an error log. Exceptions during delivery are logged and not rethrown. The
 * constructor also creates a BeanFactory bound to this sender.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

public class MessageSender extends MessageBase {
    protected final IEventReceiver receiver;
    protected final BeanFactory beanFactory;
    private static final VolcLogger logger = VolcLogger.getInstance();

    public MessageSender(IEventReceiver receiver) {
        logger.debug("[MessageSender] Initializing with receiver: %s", receiver);
        this.receiver = receiver;
        // receiver is assigned first, so the BeanFactory gets a sender whose receiver is already
        // set.
        this.beanFactory = new BeanFactory(this);
    }

    public void sendEvent(String objId, String eventName, Object[] args){
        if (this.receiver == null){
            logger.error("[MessageSender] Cannot send event - receiver is null");
            return;
        }
        logger.debug("[MessageSender] Sending event - instanceId: %s, event: %s", objId, eventName);
        // encodeArgs runs outside send's try block, so an exception here reaches the caller.
        Spec.CallParams params = Spec.CallParams.EmitEvent(objId, eventName, this.proto.encodeArgs(args));
        logger.debug("[MessageSender] Encoded event params: %s", JsonHelper.getJsonString(params));
        this.send(params);
    }

    public void sendEvent(String objId, String eventName, Object[] args, String traceId){
        if (this.receiver == null){
            logger.error("[MessageSender] Cannot send event - receiver is null");
            return;
        }
        logger.debug("[MessageSender] Sending traced event - instanceId: %s, event: %s, traceId: %s", objId, eventName, traceId);
        // The traced variant also passes the traceId and a true flag to EmitEvent.
        Spec.CallParams params = Spec.CallParams.EmitEvent(objId, eventName, this.proto.encodeArgs(args), traceId, true);
        logger.info("[MessageSender] Encoded event params: %s", JsonHelper.getJsonString(params));
        this.send(params);
    }

    private void send(Spec.CallParams params) {
        try {
            // Serialization is inside the try block, so a failure to serialize is logged the same
            // way as a receiver failure.
            String jsonStr = JsonHelper.getJsonString(params);
            logger.info("[MessageSender] Sending message to receiver - params: %s", jsonStr);
            this.receiver.OnEvent("emitEvent", jsonStr);
        } catch (Exception e) {
            logger.error("[MessageSender] Failed to send message: %s", e.getMessage());
        }
    }
}
