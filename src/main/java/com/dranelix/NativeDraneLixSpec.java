/*
 * Declares the React Native module contract for device and interface orientation under the
 * JavaScript name "DraneLix". A subclass implements the promise-based getters, the synchronous
 * lock and auto-rotation queries, and the sensor and lock commands. It pushes changes to
 * JavaScript through the four final emit helpers, which forward a fixed event name and a map
 * payload to the inherited event emitter callback.
 */
package com.dranelix;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeDraneLixSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "DraneLix";

  public NativeDraneLixSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Final, so a subclass cannot change the event name that JavaScript listeners subscribe to.
   */
  protected final void emitOnDeviceOrientationChanged(ReadableMap value) {
    mEventEmitterCallback.invoke("onDeviceOrientationChanged", value);
  }

  protected final void emitOnInterfaceOrientationChanged(ReadableMap value) {
    mEventEmitterCallback.invoke("onInterfaceOrientationChanged", value);
  }

  protected final void emitOnLockChanged(ReadableMap value) {
    mEventEmitterCallback.invoke("onLockChanged", value);
  }

  protected final void emitOnDisplayChanged(ReadableMap value) {
    mEventEmitterCallback.invoke("onDisplayChanged", value);
  }

  /**
   * The result is delivered asynchronously by resolving or rejecting the promise, not by a return
   * value.
   */
  @ReactMethod
  public abstract void getDeviceOrientation(Promise promise);

  @ReactMethod
  public abstract void getInterfaceOrientation(Promise promise);

  /**
   * Blocking synchronous methods run on the JavaScript thread's call and hold it until they
   * return, so they should stay cheap.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isAutoRotationEnabled();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isLocked();

  @ReactMethod
  public abstract void enableOrientationSensors();

  @ReactMethod
  public abstract void disableOrientationSensors();

  @ReactMethod
  public abstract void lockTo(double orientation);

  @ReactMethod
  public abstract void unlock();

  @ReactMethod
  public abstract void resetSupportedInterfaceOrientations();
}
