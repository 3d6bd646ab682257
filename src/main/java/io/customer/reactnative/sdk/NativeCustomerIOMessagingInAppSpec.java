/*
 * Defines the bridge contract for a React Native module. JavaScript calls the abstract
 * @ReactMethod methods, which a subclass implements, and the subclass pushes events back to
 * JavaScript through the three protected emit helpers. getMessages is the only call that hands
 * data back, through its Promise; the others return nothing to JavaScript.
 */
package io.customer.reactnative.sdk;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@SuppressWarnings("unused")
public abstract class NativeCustomerIOMessagingInAppSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeCustomerIOMessagingInApp";

  public NativeCustomerIOMessagingInAppSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Each emitter passes a fixed event name and the payload map to the inherited event emitter
   * callback; being final, subclasses cannot override them to change the event names.
   */
  protected final void emitOnInAppEventReceived(ReadableMap params) {
    mEventEmitterCallback.invoke("onInAppEventReceived", params);
  }

  protected final void emitSubscribeToMessagesChanged(ReadableMap params) {
    mEventEmitterCallback.invoke("subscribeToMessagesChanged", params);
  }

  protected final void emitOnInboxEventReceived(ReadableMap params) {
    mEventEmitterCallback.invoke("onInboxEventReceived", params);
  }

  @ReactMethod
  public abstract void dismissMessage();

  @ReactMethod
  public abstract void registerInboxEventListener();

  @ReactMethod
  public abstract void unregisterInboxEventListener();

  @ReactMethod
  public abstract void setupInboxListener();

  /**
   * topic is nullable, so implementations must accept a call that gives no topic.
   */
  @ReactMethod
  public abstract void getMessages(@Nullable String topic, Promise promise);

  @ReactMethod
  public abstract void markMessageDeleted(ReadableMap data);

  @ReactMethod
  public abstract void markMessageOpened(ReadableMap data);

  @ReactMethod
  public abstract void markMessageUnopened(ReadableMap data);

  /**
   * actionName may be null, unlike data.
   */
  @ReactMethod
  public abstract void trackMessageClicked(ReadableMap data, @Nullable String actionName);
}
