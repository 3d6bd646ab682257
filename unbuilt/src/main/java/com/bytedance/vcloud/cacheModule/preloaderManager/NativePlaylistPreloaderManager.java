/*
 * Bridges Java callers to a native preloader: preload, cancel and status calls go straight to
 * native methods, and native code calls back through two static entry points. Status callbacks are
 * packed into a Bundle and posted to a main-looper Handler, which passes Completed, Cancel and
 * Error on to the registered listeners. Choosing DASH representations is left to a static
 * callback, whose result goes back to native code as a JSON array string. The library is loaded
 * during class initialization, so it is present before getInstance can build the instance that
 * owns the native methods.
 */
package com.bytedance.vcloud.cacheModule.preloaderManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bytedance.vcloud.cacheModule.CacheModuleLoader;
import com.bytedance.vcloud.cacheModule.CalledByNative;
import com.bytedance.vcloud.cacheModule.PlaylistLoader;
import com.bytedance.vcloud.cacheModule.info.DashPlaylist;
import com.bytedance.vcloud.cacheModule.info.PreloaderNotifyInfo;
import com.bytedance.vcloud.cacheModule.utils.CmLog;
import com.ss.mediakit.medialoader.AVMDLDataLoaderNotifyInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton front for a native preloader. Status reports from native code are reposted to the main
 * thread before listeners see them.
 */
public class NativePlaylistPreloaderManager {
  static {
    CacheModuleLoader.loadLibrary();
  }

  private final static String TAG = NativePlaylistPreloaderManager.class.getSimpleName();

  /**
   * Assigned once in the private constructor and read by the static native callback through
   * getInstance().
   */
  private Handler mStatusChangedHandler = null;

  private final List<PlaylistLoader.ILoaderListener> mListeners = new ArrayList<>();

  /**
   * Static so the static native entry point can read it without an instance. While it is null,
   * native representation selection always gets null back.
   */
  private static PlaylistLoader.OnSelectDashPreloadSegmentsCallback sOnSelectDashPreloadSegmentsCallback = null;

  private NativePlaylistPreloaderManager() {
    // Native callbacks can arrive on any thread. Routing them through a main-looper Handler means
    // the listener loops always run on the main thread.
    mStatusChangedHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg != null) {
          PreloaderNotifyInfo preloaderNotifyInfo = (PreloaderNotifyInfo) msg.getData().getSerializable("info");
          // These keys must match the ones written in native_onPreloadStatusChangedCallback. A
          // missing "url" becomes the empty string.
          String url = msg.getData().getString("url", "");
          callPreloaderStatusChangedListener(url, preloaderNotifyInfo);
        }
        super.handleMessage(msg);
      }
    };
  }

  /**
   * Only Completed, Cancel and Error reach listeners. Any other status is logged and dropped.
   */
  private void callPreloaderStatusChangedListener(String url, PreloaderNotifyInfo info) {
    CmLog.d(TAG, "callPreloaderStatusChangedListener from CacheModule : fileKey = " + info.fileKey + ", status = " + info.getStatus().name());
    PlaylistLoader.LoadStatus loadStatus = info.getStatus();
    if (loadStatus == PlaylistLoader.LoadStatus.Completed) {
      for (PlaylistLoader.ILoaderListener listener : mListeners) {
        // toMDLNotifyInfo is called again for each listener, so every listener gets its own
        // conversion result.
        listener.onCompleted(url, info.toMDLNotifyInfo());
      }
    } else if (loadStatus == PlaylistLoader.LoadStatus.Cancel) {
      for (PlaylistLoader.ILoaderListener listener : mListeners) {
        listener.onCancel(info.fileKey, url);
      }
    } else if (loadStatus == PlaylistLoader.LoadStatus.Error) {
      for (PlaylistLoader.ILoaderListener listener : mListeners) {
        listener.onError(url, info.toMDLNotifyInfo());
      }
    }
  }

  /**
   * The holder class is initialized on the first getInstance call, and JVM class initialization
   * makes that creation lazy and single.
   */
  private static class NativePlaylistPreloaderManagerInner {
    private static final NativePlaylistPreloaderManager sInstance = new NativePlaylistPreloaderManager();
  }

  public static NativePlaylistPreloaderManager getInstance() {
    return NativePlaylistPreloaderManager.NativePlaylistPreloaderManagerInner.sInstance;
  }

  public void preloadSource(String url, long cacheSize, PlaylistLoader.ManifestType manifestType) {
    CmLog.d(TAG, "preloadSource :" + "type " + manifestType.name() + ", size: " + cacheSize + ", url = " + url);
    // The enum ordinal crosses into native code, so reordering ManifestType constants changes
    // which manifest type native code sees.
    native_preloadSource(url, cacheSize, manifestType.ordinal());
  }

  public static void setOnSelectDashPreloadSegmentsCallback(PlaylistLoader.OnSelectDashPreloadSegmentsCallback cb) {
    sOnSelectDashPreloadSegmentsCallback = cb;
  }

  /**
   * No Java-side map exists here. Whether a key is preloading is decided entirely by native state.
   */
  public boolean isPreloadingKey(String fileKey) {
    return native_isPreloadingKey(fileKey);
  }

  public void cancelAll() {
    native_cancelAll();
  }

  public boolean cancel(String fileKey) {
    return native_cancel(fileKey);
  }

  public boolean onPreloadStatusChanged(String fileKey, PlaylistLoader.LoadStatus loadStatus, AVMDLDataLoaderNotifyInfo info) {
    CmLog.d(TAG, "from Engine : onPreloadStatusChanged : fileKey = " + fileKey + ", status = " + loadStatus.name());
    // The three arguments are bundled into one PreloaderNotifyInfo and passed as Object. The
    // boolean result comes from native code.
    return native_onPreloadStatusChanged(PreloaderNotifyInfo.from(fileKey, loadStatus, info));
  }

  /**
   * A null listener is ignored. Adding the same listener twice means it is notified twice.
   */
  public void addLoaderListener(PlaylistLoader.ILoaderListener listener) {
    if (null != listener) {
      mListeners.add(listener);
    }
  }

  public void removeLoaderListener(PlaylistLoader.ILoaderListener listener) {
    if (null != listener) {
      mListeners.remove(listener);
    }
  }

  @CalledByNative
  private static void native_onPreloadStatusChangedCallback(String url, Object info) {
    PreloaderNotifyInfo preloaderNotifyInfo = (PreloaderNotifyInfo) info;
    Bundle bundle = new Bundle();
    bundle.putString("url", url);
    bundle.putSerializable("info", preloaderNotifyInfo);
    Message message = getInstance().mStatusChangedHandler.obtainMessage();
    message.setData(bundle);
    getInstance().mStatusChangedHandler.sendMessage(message);
  }

  @CalledByNative
  private static String native_selectPreloadRepresentations(String manifest) {
    DashPlaylist dashPlaylist;
    try {
      dashPlaylist = DashPlaylist.parseNativeJson(manifest);
      if (dashPlaylist == null) {
        return null;
      }
    } catch (Exception e) {
      return null;
    }

    // The static field is copied to a local, so a concurrent reset to null cannot hit between the
    // check and the call.
    PlaylistLoader.OnSelectDashPreloadSegmentsCallback callback = sOnSelectDashPreloadSegmentsCallback;
    if (callback == null) {
      return null;
    }

    DashPlaylist.PreloadTargetInfo[] targetInfos = callback.onSelectDashPreloadSegments(dashPlaylist);
    if (targetInfos == null || targetInfos.length == 0) {
      return null;
    }
    JSONArray jsonArray = new JSONArray();
    try {
      for (DashPlaylist.PreloadTargetInfo targetInfo : targetInfos) {
        JSONObject object = targetInfo.toJSON();
        if (object != null) {
          jsonArray.put(object);
        }
      }
    } catch (Exception e) {
      return null;
    }
    return jsonArray.toString();
  }

  /**
   * manifestType carries ManifestType.ordinal(), as sent by preloadSource.
   */
  private native void native_preloadSource(String url, long cacheSize, int manifestType);

  private native boolean native_isPreloadingKey(String fileKey);

  private native void native_cancelAll();

  private native boolean native_cancel(String fileKey);

  private native boolean native_onPreloadStatusChanged(Object info);
}
