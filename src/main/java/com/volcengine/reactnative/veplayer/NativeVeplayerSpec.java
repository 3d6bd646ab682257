/*
 * Declares the React Native module "VeplayerModule" that subclasses implement: engine creation and
 * teardown, synchronous and callback-based message calls, and event listener bookkeeping.
 */
package com.volcengine.reactnative.veplayer;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeVeplayerSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "VeplayerModule";

  public NativeVeplayerSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Blocking synchronous methods run on the JavaScript thread and hand their return value straight
   * back to JavaScript.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean newApiEngine();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean destroyApiEngine();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String callSync(String message);

  /**
   * Asynchronous counterpart of callSync: the result reaches JavaScript through onResult, not as a
   * return value.
   */
  @ReactMethod
  public abstract void call(String message, Callback onResult);

  @ReactMethod
  public abstract void addListener(String eventType);

  /**
   * The count arrives as a double because JavaScript numbers map to double across the bridge;
   * addListener and removeListeners are the hooks React Native's NativeEventEmitter calls.
   */
  @ReactMethod
  public abstract void removeListeners(double count);
}
