/*
 * React Native module that forwards JS calls to a VeplayerImpl and pushes engine events back to
 * JS. The constructor stores the context in a static field, hands it to PictureInPictureManager
 * and passes itself to VeplayerImpl as the event receiver, so OnEvent gets the engine's events.
 */
package com.volcengine.reactnative.veplayer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.reactnative.veplayer.pictureInpicture.PictureInPictureManager;

public class VeplayerModule extends NativeVeplayerSpec implements IEventReceiver {

  /**
   * Static, so the context of the most recently constructed module is visible to other classes.
   */
  public static ReactApplicationContext reactApplicationContext;
  private final VeplayerImpl impl;

  /**
   * Same string as VeplayerImpl.EVENT_NAME; JS subscribers listen on this name.
   */
  private static final String EVENT_NAME = "VeplayerModule:onEvent";

  VeplayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactApplicationContext = reactContext;
    PictureInPictureManager.getInstance().setReactContext(reactContext);
    this.impl = new VeplayerImpl(reactContext, this);
  }

  @Override
  public String getName() {
    return VeplayerImpl.NAME;
  }

  @Override
  public boolean newApiEngine() {
    return impl.newApiEngine();
  }

  @Override
  public boolean destroyApiEngine() {
    return impl.destroyApiEngine();
  }
  @Override
  public String callSync(String data) {
    return impl.callApiSync(data);
  }

  @Override
  public void call(String data, Callback cb) {
    impl.callApi(data, cb);
  }

  /**
   * Empty bodies: OnEvent emits whatever listeners JS has registered.
   */
  @Override
  public void addListener(String eventName) {}

  @Override
  public void removeListeners(double count) {}

  @Override
  public void OnEvent(String name, String data) {
    // Each event reaches JS as a map with the event name under "event" and its payload string
    // under "data".
    WritableMap map = Arguments.createMap();
    map.putString("event", name);
    map.putString("data", data);
    this.getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(EVENT_NAME, map);
  }
}
