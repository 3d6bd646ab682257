/*
 * Relays each subtitle callback from the engine to JavaScript as an event of the same name,
 * passing the callback's arguments unchanged and in order. ClassHelper registers this class for
 * both SubInfoSimpleCallBack and SubInfoCallBack.
 */
package com.volcengine.reactnative.veplayer.events;

import com.ss.ttvideoengine.SubInfoSimpleCallBack;
import com.volcengine.VolcApiEngine.BeanFactory;

public class SubInfoSimpleCallBackImpl extends SubInfoSimpleCallBack implements BeanFactory.EventReceiver {
    public BeanFactory.EventEmitter ee;

    public SubInfoSimpleCallBackImpl(BeanFactory.EventEmitter eventEmitter) {
        this.ee = eventEmitter;
    }

    @Override
    public void onSubInfoCallback(int type, String data) {
        ee.sendEvent("onSubInfoCallback", type, data);
    }

    @Override
    public void onSubLoadFinished(int vid) {
        ee.sendEvent("onSubLoadFinished", vid);
    }

    @Override
    public void onSubLoadFinished2(int vid, String traceID) {
        ee.sendEvent("onSubLoadFinished2", vid, traceID);
    }

    @Override
    public void onSubPathInfo(String path, com.ss.ttvideoengine.utils.Error error) {
        // The Error object is passed as is; ClassHelper lists its class in Util.JsonAbleClass.
        ee.sendEvent("onSubPathInfo", path, error);
    }

    @Override
    public void onSubSwitchCompleted(int from, int to) {
        ee.sendEvent("onSubSwitchCompleted", from, to);
    }
}
