/*
 * Setters a view manager implements; the delegate calls setViewId and setKind.
 */
package com.volcengine.VolcApiEngine.view;

import android.view.View;

public interface VolcViewManagerInterface<T extends View> {
  void setViewId(T view, String viewId);

  void setKind(T view, String kind);

  void setVisible(T view, Boolean visible);
}
