/*
 * Gives each view manager subclass its own delegate, created around the subclass itself when the
 * object is built.
 */
package com.volcengine.VolcApiEngine.view;

import android.view.View;

public abstract class VolcViewManagerSpec<T extends View> implements VolcViewManagerInterface<T> {
  protected final VolcViewManagerDelegate<T> mDelegate = new VolcViewManagerDelegate<>(this);

  protected VolcViewManagerDelegate<T> getDelegate() {
    return mDelegate;
  }
}
