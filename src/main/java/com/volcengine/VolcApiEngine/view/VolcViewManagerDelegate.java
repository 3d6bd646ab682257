/*
 * Routes view registration and property updates from a view manager into the shared
 * VolcViewManager registry and on to the manager's setters.
 */
package com.volcengine.VolcApiEngine.view;

import android.util.Log;
import android.view.View;

public class VolcViewManagerDelegate<T extends View> {
  static String TAG = "LuxVolcViewManagerDelegate";
  private final VolcViewManagerInterface<T> viewManager;

  public VolcViewManagerDelegate(VolcViewManagerInterface<T> viewManager) {
    this.viewManager = viewManager;
  }

  public void registerView(T view, String viewId) {
    Log.d(TAG, "setView: " + viewId);
    VolcViewManager.putViewById(viewId, view);
  }

  public void setProperty(T view, String propertyName, Object value) {
    Log.d(TAG, "setProperty: " + propertyName);
    // The view is registered before setViewId runs, so the id already resolves when the manager
    // hears of it; names other than "viewId" and "kind" are ignored, and a non-null value that is
    // not a String throws ClassCastException.
    if (propertyName.equals("viewId")) {
      String viewId = (String)value;
      VolcViewManager.putViewById(viewId, view);
      viewManager.setViewId(view, viewId);
    }
    if (propertyName.equals("kind")) {
      viewManager.setKind(view, (String)value);
    }
  }

}
