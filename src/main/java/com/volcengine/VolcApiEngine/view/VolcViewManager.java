/*
 * Keeps a process-wide registry from string id to view in a static ConcurrentHashMap, so a view
 * registered on one thread can be looked up from another.
 */
package com.volcengine.VolcApiEngine.view;

import android.view.View;
import android.widget.FrameLayout;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.concurrent.ConcurrentHashMap;

public class VolcViewManager {
  private static final VolcLogger logger = VolcLogger.getInstance();
  /**
   * Shared by every caller; putting an id again replaces the earlier view.
   */
  private static final ConcurrentHashMap<String, Object> viewMap = new ConcurrentHashMap<>();

  static public void putViewById(String id, Object view) {
    viewMap.put(id, view);
  }

  static public Object getViewById(String id) {
    Object ret = viewMap.get(id);

    // A FrameLayout is treated as a wrapper: its first child is returned instead, and the layout
    // itself only when it has no children.
    if (ret instanceof FrameLayout) {
      View realView = ((FrameLayout) ret).getChildAt(0);
      if (realView != null) {
        return realView;
      }
    }

    return ret;
  }

  static public void removeViewById(String id) {
    logger.debug("[VolcViewManager] Removing view with id: %s", id);
    viewMap.remove(id);
  }

}
