/*
 * MessageConsumer subclass that only passes the event receiver to its parent.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.IEventReceiver;

public class MessageClient extends MessageConsumer{

    public MessageClient(IEventReceiver receiver) {
        super(receiver);
    }
}
