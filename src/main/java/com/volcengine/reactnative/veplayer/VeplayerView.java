/*
 * Hosts a SurfaceView or TextureView as the video output for a React Native player view. It
 * registers itself by id with VolcViewManager and sends a "vodLoad" event once both the id is set
 * and the surface is ready. For picture-in-picture, it hides each visible child of the activity's
 * android.R.id.content that lies outside the player's hierarchy, then reparents the surface there
 * at full size, saving its original parent and layout params. Exit, restore and the window
 * detach/attach hooks undo this. Two flags drive that path: mIsInPictureInPicture, which tracks
 * the requested mode, and mMovedToRootForPiP, which records that the surface actually moved.
 */
package com.volcengine.reactnative.veplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ss.ttvideoengine.TTVideoEngine;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import java.util.ArrayList;
import java.util.List;

public class VeplayerView extends FrameLayout {
  private static final String TAG = "VeplayerView";

  private final ThemedReactContext themedReactContext;

  /**
   * The rendering surface built by setViewKind. It stays null until a known kind is set, and it is
   * the view that gets reparented during picture-in-picture.
   */
  public View subView;

  public String viewId;

  public String viewKind;

  /**
   * hasRegister and hasLoad gate emitOnLoad. Whichever of setViewId or surface readiness happens
   * second is the one that sends the event.
   */
  private boolean hasRegister = false;
  private boolean hasLoad = false;

  /**
   * Filled only by the TextureView availability callback; it stays null for the SurfaceView kind.
   */
  private SurfaceTexture surfaceTexture = null;

  /**
   * Read only when a TextureView surface becomes available. If the engine is set after that
   * callback, this class does not hand it a surface.
   */
  private TTVideoEngine ttVideoEngine = null;

  // Picture-in-Picture related fields
  private boolean mIsInPictureInPicture = false;
  /**
   * Parent of subView when the move to root happened, used to put it back. Only ViewGroup
   * instances are ever stored.
   */
  private View mOriginalParent = null;
  private ViewGroup.LayoutParams mOriginalLayoutParams = null;
  /**
   * Root children this class set to GONE. They are made VISIBLE again and the list is cleared on
   * restore.
   */
  private final List<View> mHiddenViews = new ArrayList<>();
  /**
   * True only after moveToRoot has actually run. mIsInPictureInPicture, by contrast, is set on
   * enter even when the move is deferred or refused.
   */
  private boolean mMovedToRootForPiP = false;
  /**
   * The deferred move and the container whose queue it was posted to, kept so
   * cancelPendingMoveToRoot can remove it from that same queue.
   */
  private Runnable mPendingMoveToRoot = null;
  private ViewGroup mPendingMoveToRootContainer = null;

  private static void logW(String msg) {
    Log.w(TAG, msg);
  }
  // Callback to notify when views have been restored
  private OnViewsRestoredListener mOnViewsRestoredListener;

  public VeplayerView(ThemedReactContext context) {
    super(context);
    themedReactContext = context;
  }
  
  public void setOnViewsRestoredListener(OnViewsRestoredListener listener) {
    mOnViewsRestoredListener = listener;
  }

  public boolean isInPictureInPicture() {
    return mIsInPictureInPicture;
  }

  /**
   * Changing the id unregisters the old one first. For example, setViewId("a") then setViewId("b")
   * leaves only "b" mapped. If the surface is already loaded, the load event is sent immediately.
   */
  public void setViewId(String viewId) {
    if (this.viewId != null && !this.viewId.equals(viewId)) {
      VolcViewManager.removeViewById(this.viewId);
    }
    this.viewId = viewId;
    VolcViewManager.putViewById(viewId, this);
    hasRegister = true;
    if (hasLoad) {
      emitOnLoad();
    }
  }

  public void setPlayerEngine(TTVideoEngine ttVideoEngine) {
    this.ttVideoEngine = ttVideoEngine;
  }

  /**
   * A SurfaceView counts as loaded at once, while a TextureView counts only when its
   * SurfaceTexture becomes available. Any other kind leaves subView null and sends no event.
   */
  public void setViewKind(String viewKind) {
    this.viewKind = viewKind;
    switch (viewKind) {
      case "SurfaceView":

        SurfaceView sfv = new SurfaceView(themedReactContext.getReactApplicationContext());

        addView(sfv);
        subView = sfv;
        hasLoad = true;
        emitOnLoad();
        break;
      case "TextureView":

        TextureView tv = new TextureView(themedReactContext.getReactApplicationContext());

        subView = tv;

        addView(tv);

        tv.setSurfaceTextureListener(
          new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(
              SurfaceTexture surfaceTexture, int width, int height) {

              // The engine gets a new Surface that wraps the texture. With no engine, only the
              // texture is stored.
              if (ttVideoEngine != null) {
                ttVideoEngine.setSurface(new Surface(surfaceTexture));
              }
              setSurfaceTexture(surfaceTexture);
              hasLoad = true;
              emitOnLoad();
            }

            @Override
            public void onSurfaceTextureSizeChanged(
              SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(
              SurfaceTexture surface) {
              return true;
            }

            @Override
            public void onSurfaceTextureUpdated(
              SurfaceTexture surface) {}
          });
        break;
    }
  }

  /**
   * Removing and re-adding the same child forces it through layout again. Posting runs this on a
   * later message instead of inside the current pass.
   */
  public void resetSubView() {
    if (subView instanceof SurfaceView) {
      SurfaceView surface = (SurfaceView) subView;
      post( new Runnable() {
          @Override
          public void run() {
            removeView(surface);
            addView(surface);
            surface.requestLayout();
            surface.invalidate();
          }
        });
    } else if (subView instanceof TextureView) {
      TextureView texture = (TextureView) subView;
      post(new Runnable() {
        @Override
        public void run() {
          removeView(texture);
          addView(texture);
          texture.requestLayout();
          texture.invalidate();
        }
      });
    }
  }

  public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
    this.surfaceTexture = surfaceTexture;
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  /**
   * The event is keyed by the view's React tag from getId(), and the manager maps "vodLoad" to
   * onPlayerViewLoad. The cast holds because the constructor receives a ThemedReactContext, which
   * is a ReactContext.
   */
  public void emitOnLoad() {
    if (hasLoad && hasRegister) {
      WritableMap event = Arguments.createMap();
      ReactContext reactContext = (ReactContext)getContext();

      reactContext
        .getJSModule(RCTEventEmitter.class)
        .receiveEvent(getId(), "vodLoad", event);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Re-registers the id removed by onDetachedFromWindow, so a remounted view is findable again.
    if (viewId != null) {
      VolcViewManager.putViewById(viewId, this);
    }
    
    // If moved to root for PiP and PiP has ended, clean up
    if (mMovedToRootForPiP && !mIsInPictureInPicture) {
      logD("View re-attached after PiP, restoring views");
      post(new Runnable() {
        @Override
        public void run() {
          restoreViews();
        }
      });
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The view is unregistered on every detach and re-registered on attach.
    if (viewId != null) {
      VolcViewManager.removeViewById(viewId);
    }
    // If detached while in PiP, restore views
    if (mIsInPictureInPicture) {
      Activity activity = getActivity();
      // Below API 26, or with no Activity, stillInPip is false and the detach is treated as a real
      // exit.
      boolean stillInPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && activity != null
          && activity.isInPictureInPictureMode();
      if (stillInPip) {
        // The Activity is still in system PiP; treat this detach as a transient re-layout. The flag
        // stays set, so the next onAttachedToWindow leaves the surface in the root.
        logD("onDetachedFromWindow: suppressing exit — system still in PiP (transient RN re-layout)");
      } else {
        // Defer exit until after the detach has completed
        if (activity != null) {
          // With no Activity, no exit is posted, but the flag is still cleared below.
          post(new Runnable() {
            @Override
            public void run() {
              exitPictureInPictureMode();
            }
          });
        }
        // If the surface was moved, mMovedToRootForPiP stays set and the next onAttachedToWindow
        // posts restoreViews.
        mIsInPictureInPicture = false;
      }
    }
  }

  /**
   * Enter picture-in-picture mode: hide other views and move player to root content view
   */
  public void enterPictureInPictureMode() {
    // Repeated enter calls are ignored, so views are not hidden twice.
    if (mIsInPictureInPicture) {
      logD("Already in picture-in-picture mode, ignoring");
      return;
    }
    
    logD("Entering picture-in-picture mode");
    // The flag is set before the move and stays true even if the move is refused (no activity,
    // root or subView) or deferred.
    mIsInPictureInPicture = true;
    
    // Hide other views and move player to root content view
    hideOtherViewsAndMoveToRoot();
    
    // Request layout
    requestLayout();
  }

  /**
   * Exit picture-in-picture mode: restore views and remove from root content view
   */
  public void exitPictureInPictureMode() {
    // Cancelling first prevents a deferred move from running after exit and hiding views again.
    cancelPendingMoveToRoot();
    if (!mIsInPictureInPicture) {
      logW("exitPictureInPictureMode: not in picture-in-picture mode, movedToRoot="
        + mMovedToRootForPiP);
      // Cleanup still runs when the mode flag is already false, for example after a detach cleared
      // it while the surface stayed in the root.
      if (mMovedToRootForPiP) {
        restoreViews();
      } else {
        restoreHiddenViewsWithLog("exitPictureInPictureMode_notInPip");
        removeSubViewFromAndroidRootIfNeeded("exitPictureInPictureMode_notInPip");
      }
      return;
    }
    
    logD("Exiting picture-in-picture mode");
    mIsInPictureInPicture = false;
    
    // Restore views and move player back to original position
    restoreViews();
    
    // Request layout after restoration
    requestLayout();
  }
  
  /**
   * Walks the ContextWrapper chain until it finds an Activity; it returns null if the chain ends
   * without one.
   */
  private Activity getActivity() {
    Context context = getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  public void hideOtherViewsAndMoveToRoot() {
    // Guards against moving an already moved surface again, which would overwrite the saved
    // original parent with the root.
    if (mMovedToRootForPiP) {
      logD("Already moved to root for PiP, skipping");
      return;
    }
    
    Activity activity = getActivity();
    if (activity == null) {
      logW("Cannot move to root: activity is null");
      return;
    }

    // Find root content view
    View decorView = activity.getWindow().getDecorView();
    ViewGroup rootContent = decorView.findViewById(android.R.id.content);
    if (rootContent == null) {
      logW("Cannot move to root: root content is null");
      return;
    }

    if (subView == null) {
      logW("Cannot move to root: subView is null");
      return;
    }

    // Save original parent and layout params of subView
    if (subView.getParent() instanceof ViewGroup) {
      mOriginalParent = (ViewGroup) subView.getParent();
      mOriginalLayoutParams = subView.getLayoutParams();
      logD("Saved original parent: " + mOriginalParent.getClass().getSimpleName());
    }

    Runnable moveToRoot = new Runnable() {
      @Override
      public void run() {
      // Hide all visible root children outside the player hierarchy
      for (int i = 0; i < rootContent.getChildCount(); i++) {
        View child = rootContent.getChildAt(i);
        if (child == null) {
          continue;
        }
        if (isViewInPlayerHierarchy(child)) {
          continue;
        }
        if (child.getVisibility() == VISIBLE) {
            mHiddenViews.add(child);
            child.setVisibility(GONE);
          logD("Hidden view: " + child.getClass().getSimpleName());
        }
      }
      
      // Remove from current parent
      if (subView.getParent() instanceof ViewGroup) {
        ((ViewGroup) subView.getParent()).removeView(subView);
        logD("Removed subView from parent");
      }
      
      // Add to root content view with FrameLayout.LayoutParams
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 
        ViewGroup.LayoutParams.MATCH_PARENT
      );
      // MATCH_PARENT on both axes makes the surface fill the root content area.
      rootContent.addView(subView, params);
      mMovedToRootForPiP = true;
        mPendingMoveToRoot = null;
        mPendingMoveToRootContainer = null;
        logD("Player view moved to root and other views hidden for PiP");
      }
    };

    // Defer the move while the root content is in a layout pass
    if (rootContent.isInLayout()) {
      mPendingMoveToRoot = moveToRoot;
      mPendingMoveToRootContainer = rootContent;
      rootContent.post(moveToRoot);
    } else {
      moveToRoot.run();
    }
  }

  private void cancelPendingMoveToRoot() {
    if (mPendingMoveToRoot != null) {
      if (mPendingMoveToRootContainer != null) {
        mPendingMoveToRootContainer.removeCallbacks(mPendingMoveToRoot);
      }
      mPendingMoveToRoot = null;
      mPendingMoveToRootContainer = null;
      logW("cancelPendingMoveToRoot: cancelled deferred moveToRoot before it ran");
    }
  }

  /**
   * Reverses hideOtherViewsAndMoveToRoot. It may finish now, finish on a later message, or fall
   * back to partial cleanup when the surface cannot be put back.
   */
  public void restoreViews() {
    logD("restoreViews() called - mMovedToRootForPiP: " + mMovedToRootForPiP + ", subView: " + (subView != null));
    
    // Not moved to root for PiP: only run the fallback cleanup
    if (!mMovedToRootForPiP) {
      logW("restoreViews: not moved to root for PiP, running root-only fallback");
      restoreHiddenViewsWithLog("restoreViews_notMovedToRoot");
      removeSubViewFromAndroidRootIfNeeded("restoreViews_notMovedToRoot");
      return;
    }
    
    if (subView == null) {
      logW("restoreViews: subView is null, removing direct root player surfaces");
      restoreHiddenViewsWithLog("restoreViews_subViewNull");
      // This removes every direct SurfaceView or TextureView child of the root, not only this
      // player's.
      removeDirectRootPlayerSurfaces("restoreViews_subViewNull");
      mMovedToRootForPiP = false;
      mOriginalParent = null;
      mOriginalLayoutParams = null;
      return;
    }

    // Get current parent
    ViewParent currentParent = subView.getParent();
    logD("Current subView parent: " + (currentParent != null ? currentParent.getClass().getSimpleName() : "null"));
    logD("Original parent: " + (mOriginalParent != null ? mOriginalParent.getClass().getSimpleName() : "null"));

    // Remove from root content view if it's there
    if (currentParent instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) currentParent;
      Runnable removeFromRoot = new Runnable() {
        @Override
        public void run() {
          ViewGroup androidRoot = getAndroidRootContent("restoreViews_removeFromRoot");
          // The surface is removed only if it is still a direct child of the same root that was
          // its parent when restore began.
          if (androidRoot != null && subView.getParent() == androidRoot && vg == androidRoot) {
            androidRoot.removeView(subView);
            logW("restoreViews_removeFromRoot: removed subView from android root");
          } else {
            logW("restoreViews_removeFromRoot: skip remove, parent is not android root, parent="
              + getViewDebugName(subView.getParent()));
          }
        }
      };

      // If the removal is deferred, the restore runs again after it, once the root has let go of
      // the surface.
      if (vg.isInLayout()) {
        vg.post(new Runnable() {
          @Override
          public void run() {
            removeFromRoot.run();
            restoreViews();
          }
        });
        return;
      } else {
        removeFromRoot.run();
      }
    }
    
    // Adding a view that already has a parent throws IllegalStateException. This branch therefore
    // does partial cleanup and leaves the move flag and saved parent as they are.
    if (subView.getParent() != null && subView.getParent() != this) {
      logW("restoreViews: subView still has parent before restore add, parent="
        + getViewDebugName(subView.getParent()));
      restoreHiddenViewsWithLog("restoreViews_subViewStillHasParent");
      removeSubViewFromAndroidRootIfNeeded("restoreViews_subViewStillHasParent");
      return;
    }

    // The surface goes back to this view or to its saved parent, with the saved layout params when
    // there are any.
    if (subView.getParent() != this) {
      if (mOriginalParent == this) {
        if (mOriginalLayoutParams != null) {
          addView(subView, mOriginalLayoutParams);
          logD("Added subView directly to VeplayerView with original params");
        } else {
          addView(subView);
          logD("Added subView directly to VeplayerView without params");
        }
      } else if (mOriginalParent instanceof ViewGroup) {
        if (mOriginalLayoutParams != null) {
          ((ViewGroup) mOriginalParent).addView(subView, mOriginalLayoutParams);
          logD("Added subView to original parent with original params");
        } else {
          ((ViewGroup) mOriginalParent).addView(subView);
          logD("Added subView to original parent without params");
        }
      } else {
        logW("restoreViews: original parent is unavailable, parent=" + getViewDebugName(mOriginalParent));
        removeSubViewFromAndroidRootIfNeeded("restoreViews_originalParentUnavailable");
      }
    }

    // Restore all hidden views
    for (View view : mHiddenViews) {
      if (view == null) {
        continue;
      }
      view.setVisibility(VISIBLE);
    }
    int restoredCount = mHiddenViews.size();
    mHiddenViews.clear();

    // Reset flags and references
    mMovedToRootForPiP = false;
    mOriginalParent = null;
    mOriginalLayoutParams = null;

    // Refresh layout and views
    post(new Runnable() {
      @Override
      public void run() {
        // Force subView to refresh its layout
        if (subView != null) {
          subView.requestLayout();
          subView.invalidate();
        }
        // Request layout for this view
        requestLayout();
        invalidate();
        logD("Layout refresh requested after restore");
      }
    });

    logD("Views restored after PiP (restored " + restoredCount + " hidden views)");
    
    // Notify listener if set
    if (mOnViewsRestoredListener != null) {
      // The listener runs synchronously, after the views are visible again and before the posted
      // refresh.
      mOnViewsRestoredListener.onViewsRestored();
    }
  }

  /**
   * Interface to notify when views have been restored
   */
  public interface OnViewsRestoredListener {
    void onViewsRestored();
  }

  /**
   * Debug logging is a no-op, so only logW messages reach the log.
   */
  private static void logD(String msg) {}

  /**
   * Same visibility restore as in restoreViews, plus a warning that records the reason and the
   * count.
   */
  private void restoreHiddenViewsWithLog(String reason) {
    int restoredCount = mHiddenViews.size();
    for (View view : mHiddenViews) {
      if (view == null) {
        continue;
      }
      view.setVisibility(VISIBLE);
    }
    mHiddenViews.clear();
    logW(reason + ": restored hidden views, count=" + restoredCount);
  }

  /**
   * Returns the activity's android.R.id.content as a ViewGroup, or null when any step is
   * unavailable.
   */
  private ViewGroup getAndroidRootContent(String reason) {
    Activity activity = getActivity();
    if (activity == null) {
      logW(reason + ": activity is null");
      return null;
    }
    if (activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
      logW(reason + ": decorView is null");
      return null;
    }
    View root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
    if (!(root instanceof ViewGroup)) {
      logW(reason + ": android root content is unavailable");
      return null;
    }
    return (ViewGroup) root;
  }

  /**
   * Removes subView only when the root is its direct parent, and leaves it alone anywhere else.
   */
  private void removeSubViewFromAndroidRootIfNeeded(String reason) {
    if (subView == null) {
      logW(reason + ": subView is null, cannot run targeted root removal");
      return;
    }
    ViewGroup androidRoot = getAndroidRootContent(reason);
    if (androidRoot == null) {
      return;
    }
    if (subView.getParent() == androidRoot) {
      androidRoot.removeView(subView);
      logW(reason + ": removed subView from android root");
    } else {
      logW(reason + ": subView is not a direct child of android root, parent="
        + getViewDebugName(subView.getParent()));
    }
  }

  private void removeDirectRootPlayerSurfaces(String reason) {
    ViewGroup androidRoot = getAndroidRootContent(reason);
    if (androidRoot == null) {
      return;
    }
    int removedCount = 0;
    // The loop iterates backwards so removing a child does not shift the indexes still to be
    // visited.
    for (int i = androidRoot.getChildCount() - 1; i >= 0; i--) {
      View child = androidRoot.getChildAt(i);
      if (child instanceof SurfaceView || child instanceof TextureView) {
        androidRoot.removeView(child);
        removedCount++;
      }
    }
    logW(reason + ": removed direct root player surfaces, count=" + removedCount);
  }

  /**
   * Adding the identity hash tells apart instances that share a class name in the log.
   */
  private String getViewDebugName(Object value) {
    if (value == null) {
      return "null";
    }
    return value.getClass().getSimpleName() + "@"
      + Integer.toHexString(System.identityHashCode(value));
  }
  
  /**
   * A root child counts as player hierarchy if it is the surface, this view, an ancestor of this
   * view, or a group that contains this view anywhere below it.
   */
  private boolean isViewInPlayerHierarchy(View view) {
    if (view == subView || view == this) {
      return true;
    }
    // Check if view is a parent of this view
    ViewParent parent = getParent();
    while (parent instanceof View) {
      if (parent == view) {
        return true;
      }
      parent = ((View) parent).getParent();
    }
    // Check if this view is inside the given view's subtree
    if (view instanceof ViewGroup) {
      // A full depth-first search, whose cost grows with the size of the child's subtree.
      return isViewInSubtree((ViewGroup) view, VeplayerView.this);
    }
    return false;
  }
  
  /**
   * Recursive search of all descendants of parent for the exact target instance.
   */
  private boolean isViewInSubtree(ViewGroup parent, View target) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      if (child == target) {
        return true;
      }
      if (child instanceof ViewGroup) {
        if (isViewInSubtree((ViewGroup) child, target)) {
          return true;
        }
      }
    }
    return false;
  }
}
