/*
 * Defines the bridge contract for a React Native module that starts, updates and ends activities.
 * Subclasses implement the three abstract methods. Every method is void, so each outcome must go
 * back to JavaScript through the Promise it is given.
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
public abstract class NativeCustomerIOLiveActivitiesSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeCustomerIOLiveActivities";

  public NativeCustomerIOLiveActivitiesSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void start(ReadableMap params, Promise promise);

  /**
   * update and end pick the activity by the activityId string; only end accepts null params.
   */
  @ReactMethod
  public abstract void update(String activityId, ReadableMap params, Promise promise);

  @ReactMethod
  public abstract void end(String activityId, @Nullable ReadableMap params, Promise promise);
}
