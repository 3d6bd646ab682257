/*
 * Supplies the engine strategy with pre-render engines. It builds a TTVideoEngine on the
 * application context and sets fixed integer options, a plain subtitle callback and the given
 * strategy source. It then shows the engine to JavaScript through a synchronous event before
 * returning it.
 */
package com.volcengine.reactnative.veplayer.events;

import android.util.Log;

import com.ss.ttvideoengine.SubInfoSimpleCallBack;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.strategy.EngineStrategyListener;
import com.ss.ttvideoengine.strategy.source.StrategySource;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.reactnative.veplayer.VeplayerModule;

public class EngineStrategyListenerImpl implements BeanFactory.EventReceiver, EngineStrategyListener {
    private static final String TAG = "EngineStrategyListenerImpl";
    public BeanFactory.EventEmitter ee;

    public EngineStrategyListenerImpl(BeanFactory.EventEmitter eventEmitter) {
        this.ee = eventEmitter;
    }

    @Override
    public TTVideoEngine createPreRenderEngine(StrategySource strategySource) {
        // Reads the static VeplayerModule.reactApplicationContext, so that field must already hold
        // a context when the strategy asks for an engine.
        TTVideoEngine ttVideoEngine = new TTVideoEngine(VeplayerModule.reactApplicationContext.getApplicationContext());
        ttVideoEngine.setIntOption(199, 1);
        ttVideoEngine.setSubInfoCallBack(new SubInfoSimpleCallBack());
        ttVideoEngine.setStrategySource(strategySource);
        ttVideoEngine.setIntOption(534, 1);
        ttVideoEngine.setIntOption(669, 1);
        ttVideoEngine.setIntOption(33, 1);
        Log.d(TAG, "createPreRenderEngine before execute JS onPreRenderEngineCreated");
        // The event is sent synchronously so the onPreRenderEngineCreated handler can work on the
        // engine and source before the strategy gets the engine. The call's result is not used.
        ee.sendEventSyncWithResult("onPreRenderEngineCreated", new Object[]{ttVideoEngine, strategySource});
        Log.d(TAG, "createPreRenderEngine before return engine");
        return ttVideoEngine;
    }
}
