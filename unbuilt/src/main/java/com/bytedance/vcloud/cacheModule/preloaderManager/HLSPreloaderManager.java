/*
 * Keeps one HLS playlist loader per source URL: preloadSource creates and starts it, and the
 * loader's own cancel, completion or error callback removes and releases it. Calls that carry only
 * a file key are routed by asking each live loader whether it owns that key, using a snapshot
 * taken under mLock. Each loader callback is passed on to every registered listener after the map
 * entry is dropped. Master playlist URL selection goes to the manager-wide listener, read at the
 * time the callback fires.
 */
package com.bytedance.vcloud.cacheModule.preloaderManager;

import com.bytedance.vcloud.cacheModule.PlaylistLoader;
import com.bytedance.vcloud.cacheModule.info.MasterPlaylist;
import com.bytedance.vcloud.cacheModule.inner.HLSPlaylistLoader;
import com.bytedance.vcloud.cacheModule.utils.CmLog;
import com.ss.mediakit.medialoader.AVMDLDataLoaderNotifyInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class HLSPreloaderManager {
    private final static String TAG = HLSPreloaderManager.class.getSimpleName();

    /**
     * Keyed by the URL given to preloadSource; while an entry exists, further requests for that
     * URL are ignored.
     */
    private final Map<String, HLSPlaylistLoader> mPreloaders = new HashMap<>();
    private final Object mLock = new Object();

    /**
     * Copy-on-write lets loader callbacks iterate without holding mLock while other threads add or
     * remove listeners.
     */
    private final List<PlaylistLoader.ILoaderListener> mListeners = new CopyOnWriteArrayList<>();

    private PlaylistLoader.OnMasterPlaylistListener mMasterPlaylistListener = null;

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class HLSPreloaderManagerInner {
        private static final HLSPreloaderManager sInstance = new HLSPreloaderManager();
    }

    public static HLSPreloaderManager getInstance() {
        return HLSPreloaderManager.HLSPreloaderManagerInner.sInstance;
    }

    public void preloadSource(String url, long cacheSize) {
        CmLog.d(TAG, "preloadSource : url = " + url);
        HLSPlaylistLoader playlistLoader;

        // Check and insert happen under one lock, so two concurrent calls for the same URL create
        // only one loader.
        synchronized (mLock) {
            if (mPreloaders.containsKey(url)) {
                return;
            }
            playlistLoader = new HLSPlaylistLoader(url, cacheSize);
            mPreloaders.put(url, playlistLoader);
        }
        playlistLoader.setLoaderListener(new PlaylistLoader.ILoaderListener() {
            @Override
            public void onStart(String url, AVMDLDataLoaderNotifyInfo info) {
                for (PlaylistLoader.ILoaderListener listener : mListeners) {
                    listener.onStart(url, info);
                }
            }

            @Override
            public void onCancel(String fileKey, String url) {
                // The entry is removed only if still present, so a repeated terminal callback for
                // the same URL releases nothing but still notifies listeners. release runs outside
                // the lock.
                HLSPlaylistLoader removedLoader = null;
                synchronized (mLock) {
                    if (mPreloaders.containsKey(url)) {
                        removedLoader = mPreloaders.remove(url);
                    }
                }
                if (null != removedLoader) {
                    removedLoader.release();
                }

                for (PlaylistLoader.ILoaderListener listener : mListeners) {
                    listener.onCancel(fileKey, url);
                }
            }

            @Override
            public void onCompleted(String url, AVMDLDataLoaderNotifyInfo info) {
                // Same remove-then-release-then-notify order as onCancel.
                HLSPlaylistLoader removedLoader = null;
                synchronized (mLock) {
                    if (mPreloaders.containsKey(url)) {
                        removedLoader = mPreloaders.remove(url);
                    }
                }
                if (null != removedLoader) {
                    removedLoader.release();
                }

                for (PlaylistLoader.ILoaderListener listener : mListeners) {
                    listener.onCompleted(url, info);
                }
            }

            @Override
            public void onError(String url, AVMDLDataLoaderNotifyInfo info) {
                // Same remove-then-release-then-notify order as onCancel.
                HLSPlaylistLoader removedLoader = null;
                synchronized (mLock) {
                    if (mPreloaders.containsKey(url)) {
                        removedLoader = mPreloaders.remove(url);
                    }
                }
                if (null != removedLoader) {
                    removedLoader.release();
                }

                for (PlaylistLoader.ILoaderListener listener : mListeners) {
                    listener.onError(url, info);
                }
            }
        });
        playlistLoader.setOnMasterPlaylistListener(new PlaylistLoader.OnMasterPlaylistListener(
                PlaylistLoader.OnMasterPlaylistListener.Version.v2) {
            @Override
            public List<PlaylistLoader.PreloadUrlInfoV2> onSelectPreloadUrlsV2(MasterPlaylist playlist) {
                // mMasterPlaylistListener is read when this fires, not captured now, so setting it
                // after preloading started still takes effect.
                return HLSPlaylistLoader.selectPreloadUrlsCb(mMasterPlaylistListener, playlist);
            }
        });

        // Both listeners are attached before preloading starts, so callbacks raised from it reach
        // this manager.
        playlistLoader.preload();
    }

    public boolean isHLSKey(String fileKey) {
        return getPlaylistLoader(fileKey) != null;
    }

    /**
     * The values are copied under the lock and scanned without it. Returns the first loader whose
     * isMyKey accepts the key, or null when none does or the map is empty; HashMap order decides
     * which loader is tried first.
     */
    private HLSPlaylistLoader getPlaylistLoader(String fileKey) {
        List<HLSPlaylistLoader> loaders;
        synchronized (mLock) {
            loaders = new ArrayList<>(mPreloaders.values());
        }
        for (HLSPlaylistLoader loader : loaders) {
            if (loader.isMyKey(fileKey)) {
                return loader;
            }
        }
        return null;
    }

    public void cancelAll() {
        synchronized (mLock) {
            Set<String> keys = mPreloaders.keySet();
            for (String url : keys) {
                mPreloaders.get(url).cancel();
            }
        }
    }

    /**
     * Returns true once a claiming loader has been told to cancel. Its map entry is dropped later,
     * in the onCancel callback.
     */
    public boolean cancel(String fileKey) {
        CmLog.d(TAG, "cancel : fileKey = " + fileKey);
        boolean cancelRet = false;
        HLSPlaylistLoader playlistLoader = getPlaylistLoader(fileKey);
        if (playlistLoader != null) {
            CmLog.d(TAG, "cancel : playlistLoader = " + fileKey);
            playlistLoader.cancel();
            cancelRet = true;
        }
        return cancelRet;
    }

    /**
     * Returns false when no loader claims the key; otherwise it returns the loader's own result
     * from processStatusChange.
     */
    public boolean onPreloadStatusChanged(String fileKey, PlaylistLoader.LoadStatus loadStatus, AVMDLDataLoaderNotifyInfo info) {
        CmLog.d(TAG, "onPreloadStatusChanged : fileKey = " + fileKey + ", status = " + loadStatus.name());
        boolean loadStatusRet = false;
        HLSPlaylistLoader playlistLoader = getPlaylistLoader(fileKey);
        if (playlistLoader != null) {
            loadStatusRet = playlistLoader.processStatusChange(fileKey, loadStatus, info);
        }
        return loadStatusRet;
    }

    /**
     * Null is ignored, but duplicates are not filtered: a listener added twice receives each event
     * twice.
     */
    public void addLoaderListener(PlaylistLoader.ILoaderListener listener) {
        if (null != listener) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a single occurrence of the listener.
     */
    public void removeLoaderListener(PlaylistLoader.ILoaderListener listener) {
        if (null != listener) {
            mListeners.remove(listener);
        }
    }

    public void setOnMasterPlaylistListener(PlaylistLoader.OnMasterPlaylistListener listener) {
        mMasterPlaylistListener = listener;
    }

    public PlaylistLoader.OnMasterPlaylistListener getOnMasterPlaylistListener() {
        return mMasterPlaylistListener;
    }
}
