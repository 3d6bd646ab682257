/*
 * Exposes VeplayerView to React Native under the name "VeplayerView". It forwards the viewId and
 * kind props to the view's setters and publishes the view's native "vodLoad" event to JavaScript
 * as the bubbling onPlayerViewLoad handler.
 */
package com.volcengine.reactnative.veplayer;

import android.view.View;

import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.volcengine.VolcApiEngine.view.VolcViewManagerInterface;

import java.util.Map;

public class VeplayerViewManager extends SimpleViewManager<VeplayerView> implements VolcViewManagerInterface<VeplayerView> {
  public static final String NAME = "VeplayerView";

  /**
   * Holds only the context passed to the most recent createViewInstance.
   */
  private ThemedReactContext context;


  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public VeplayerView createViewInstance(ThemedReactContext context) {

    this.context = context;
    return new VeplayerView(context);
  }

  @Override
  @ReactProp(name = "viewId")
  public void setViewId(VeplayerView view, String viewId) {
    view.setViewId(viewId);
  }

  @Override
  @ReactProp(name = "kind")
  public void setKind(VeplayerView view, String kind) {
    view.setViewKind(kind);
  }

  @Override
  @ReactMethod
  public void setVisible(VeplayerView view, Boolean visible) {
    // Hiding uses INVISIBLE, which keeps the view's layout space, unlike GONE.
    if (visible) {
      view.setVisibility(View.VISIBLE);
    } else {
      view.setVisibility(View.INVISIBLE);
    }
  }
  
  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    // Maps the native event name sent by emitOnLoad to the JS prop that receives it.
    return MapBuilder.builder()
    .put(
      "vodLoad",
      MapBuilder.of(
        "phasedRegistrationNames",
        MapBuilder.of("bubbled", "onPlayerViewLoad")))
    .build();
  }
}
