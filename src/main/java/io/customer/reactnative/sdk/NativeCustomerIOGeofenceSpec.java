/*
 * Declares the JavaScript-facing contract for a React Native native module with one call; a
 * concrete subclass supplies the behaviour, and getName reports NAME to React Native as the
 * module's name.
 */
package io.customer.reactnative.sdk;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

@SuppressWarnings("unused")
public abstract class NativeCustomerIOGeofenceSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeCustomerIOGeofence";

  public NativeCustomerIOGeofenceSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void refreshFromCurrentLocation();
}
