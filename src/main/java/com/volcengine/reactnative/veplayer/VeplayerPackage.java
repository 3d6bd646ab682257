/*
 * Exposes one native module and one view manager to React Native, with the manager also available
 * by name on demand.
 */
package com.volcengine.reactnative.veplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.ViewManagerOnDemandReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Registers the video player module and its view with React Native.
 */
public class VeplayerPackage implements ReactPackage, ViewManagerOnDemandReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module instance is made on each call.
    return Collections.singletonList(new VeplayerModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // A new manager instance is made on every call.
    return Collections.singletonList(new VeplayerViewManager());
  }

  @Override
  public Collection<String> getViewManagerNames(ReactApplicationContext reactContext) {
    // Answers from the NAME constant without building a manager.
    return Collections.singletonList(VeplayerViewManager.NAME);
  }

  @Override
  public ViewManager createViewManager(ReactApplicationContext reactContext, String viewManagerName) {
    // A matching name gets a fresh instance; any other name gives null.
    return VeplayerViewManager.NAME.equals(viewManagerName) ? new VeplayerViewManager() : null;
  }
}
