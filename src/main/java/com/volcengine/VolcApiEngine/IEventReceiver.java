package com.volcengine.VolcApiEngine;

/**
 * Receives engine events; VolcApiEngine hands it to its MessageClient.
 */
public interface IEventReceiver {
    /**
     * 当接收引擎事件时
     * @param eventName 事件名
     * @param eventData 携带的数据
     */
    void OnEvent(String eventName, String eventData);
}
