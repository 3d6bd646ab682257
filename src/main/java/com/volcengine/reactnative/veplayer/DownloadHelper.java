/*
 * Wraps the video engine's singleton Downloader for offline downloads, keeping all state in static
 * fields shared by every caller. One fixed listener, sCommonListener, is installed on the
 * Downloader by setListener or loadAllTasks and forwards each event to the single external
 * listener, if one is set; for the load-all-tasks event it also hands the task list to a one-shot
 * callback. setDownloadDirectoryWithSubdir points the engine at a folder under the app's external
 * Downloads directory. The remaining helpers read fields from a DownloadTask according to its
 * subtype and return null instead of throwing.
 */
package com.volcengine.reactnative.veplayer;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.download.DownloadTask;
import com.ss.ttvideoengine.download.DownloadURLTask;
import com.ss.ttvideoengine.download.DownloadVidTask;
import com.ss.ttvideoengine.download.Downloader;
import com.ss.ttvideoengine.download.IDownloaderListener;
import com.ss.ttvideoengine.utils.Error;

import java.io.File;
import java.util.List;

/**
 * 封装 TTVideoEngine 的离线视频下载能力
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    /**
     * Holds at most one pending callback: a second loadAllTasks before the first result replaces
     * it, and the earlier callback is then never called.
     */
    private static LoadAllTaskCallback sLoadAllTaskCallback;

    // 外部注册的监听器（静态）
    private static IDownloaderListener sExternalListener;

    /**
     * 设置外部监听器（静态，所有实例共享）
     */
    public static void setListener(IDownloaderListener listener) {
        sExternalListener = listener;

        try {
            Downloader downloader = Downloader.getInstance();
            Log.d(TAG, "setListener for downloader");
            downloader.setListener(sCommonListener);
        } catch (Throwable e) {
            Log.w(TAG, "setListener failed: " + e.getMessage());
        }
    }

    /**
     * 公用监听器（静态）
     */
    private static final IDownloaderListener sCommonListener = new IDownloaderListener() {
        @Override
        public void downloaderDidComplete(Downloader downloader, DownloadTask task, Error error) {
            Log.d(TAG, "downloaderDidComplete: " + task.getVideoId() + " " + error);
            if (sExternalListener != null) {
                sExternalListener.downloaderDidComplete(downloader, task, error);
            }
        }

        @Override
        public void downloaderWriteData(Downloader downloader, DownloadTask task, long current_downloaded, long total_to_download) {
            if (sExternalListener != null) {
                sExternalListener.downloaderWriteData(downloader, task, current_downloaded, total_to_download);
            }
        }

        @Override
        public void downloaderOnProgress(Downloader downloader, DownloadTask task, long current_downloaded, long total_to_download) {
            Log.d(TAG, "downloaderOnProgress: " + task.getVideoId() + " " + current_downloaded + " " + total_to_download);
            if (sExternalListener != null) {
                sExternalListener.downloaderOnProgress(downloader, task, current_downloaded, total_to_download);
            }
        }

        @Override
        public void downloaderDidResume(Downloader downloader, DownloadTask task, long current_downloaded, long total_to_download) {
            Log.d(TAG, "downloaderDidResume: " + task.getVideoId() + " " + current_downloaded + " " + total_to_download);
            if (sExternalListener != null) {
                sExternalListener.downloaderDidResume(downloader, task, current_downloaded, total_to_download);
            }
        }

        @Override
        public void downloaderDidLoadAllTask(Downloader downloader, List<DownloadTask> list, Error error) {
            Log.d(TAG, "downloaderDidLoadAllTask: " + list + " " + error);
            // Promise 回调（一次性）
            if (sLoadAllTaskCallback != null) {
                sLoadAllTaskCallback.onResult(list);
                sLoadAllTaskCallback = null;
            }

            // 外部监听器广播
            if (sExternalListener != null) {
                sExternalListener.downloaderDidLoadAllTask(downloader, list, error);
            }
        }

        @Override
        public void downloaderStateChanged(Downloader downloader, DownloadTask task, int state) {
            Log.d(TAG, "downloaderStateChanged: " + task.getVideoId() + " " + state);
            if (sExternalListener != null) {
                sExternalListener.downloaderStateChanged(downloader, task, state);
            }
        }
    };

    /**
     * Receives the task list for a single loadAllTasks request.
     */
    public interface LoadAllTaskCallback {
        void onResult(List<DownloadTask> tasks);
    }

    /**
     * 加载所有的任务
     */
    public static void loadAllTasks(LoadAllTaskCallback callback, Context context) {
        if (callback == null || context == null) return;
        Downloader instance = Downloader.getInstance();
        sLoadAllTaskCallback = callback;
        instance.setListener(sCommonListener);
        Log.d(TAG, "loadAllTasks: " + instance);
        instance.loadAllTasks(context);
    }

    /**
     * 将离线缓存目录设置为 context.getExternalFilesDir(Downloads)/subdir
     */
    public static void setDownloadDirectoryWithSubdir(String subdir) {
        Context context = (VeplayerModule.reactApplicationContext != null) ? VeplayerModule.reactApplicationContext.getApplicationContext() : null;
        if (context == null) {
            Log.w(TAG, "Application context is null, cannot set download directory");
            return;
        }
        File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (baseDir == null) {
            Log.w(TAG, "External files dir (Downloads) is null");
            return;
        }
        File dir = (subdir == null || subdir.isEmpty()) ? baseDir : new File(baseDir, subdir);
        try {
            if (!dir.exists()) {
                // A failed mkdirs is only logged; the path is still handed to the engine below.
                boolean ok = dir.mkdirs();
                if (!ok) {
                    Log.w(TAG, "Failed to create download subdir: " + dir.getAbsolutePath());
                }
            }
            // 111: 本地缓存路径
            TTVideoEngine.setStringValueSync(111, dir.getAbsolutePath());
        } catch (Throwable e) {
            Log.e(TAG, "Error setting download directory: " + e.getMessage());
        }
    }

    // ==================== 辅助方法 ====================
    /**
     * 从 DownloadTask 中安全获取 videoId
     * @param task 下载任务
     * @return videoId，失败返回 null
     */
    public static String getVideoIdFromTask(DownloadTask task) {
        if (task == null) {
            Log.w(TAG, "getVideoIdFromTask: task is null");
            return null;
        }

        try {
            String videoId = task.getVideoId();
            if (videoId != null) {
                Log.d(TAG, "getVideoIdFromTask: success, videoId=" + videoId);
                return videoId;
            } else {
                Log.d(TAG, "getVideoIdFromTask: videoId is null");
                return null;
            }
        } catch (Exception e) {
            Log.w(TAG, "getVideoIdFromTask: exception=" + e.getMessage());
            return null;
        }
    }

    /**
     * 从 DownloadTask 中安全获取 key
     * @param task 下载任务
     * @return key，失败返回 null
     */
    public static String getKeyFromTask(DownloadTask task) {
        if (task == null) {
            Log.w(TAG, "getKeyFromTask: task is null");
            return null;
        }

        // 只有 DownloadURLTask 才有 getKey 方法
        if (!(task instanceof DownloadURLTask)) {
            Log.d(TAG, "getKeyFromTask: task is not DownloadURLTask");
            return null;
        }

        try {
            DownloadURLTask urlTask = (DownloadURLTask) task;
            String key = urlTask.getKey();
            if (key != null) {
                Log.d(TAG, "getKeyFromTask: success, key=" + key);
                return key;
            } else {
                Log.d(TAG, "getKeyFromTask: key is null");
                return null;
            }
        } catch (Exception e) {
            Log.w(TAG, "getKeyFromTask: exception=" + e.getMessage());
            return null;
        }
    }

    /**
     * 从 DownloadTask 中安全获取 urls
     * @param task 下载任务
     * @return urls 列表，失败返回 null
     */
    public static List<String> getUrlsFromTask(DownloadTask task) {
        if (task == null) {
            Log.w(TAG, "getUrlsFromTask: task is null");
            return null;
        }

        // 只有 DownloadURLTask 才有 getUrls 方法
        if (!(task instanceof DownloadURLTask)) {
            Log.d(TAG, "getUrlsFromTask: task is not DownloadURLTask");
            return null;
        }

        try {
            DownloadURLTask urlTask = (DownloadURLTask) task;
            List<String> urls = urlTask.getUrls();
            if (urls != null && !urls.isEmpty()) {
                Log.d(TAG, "getUrlsFromTask: success, urls.count=" + urls.size());
                return urls;
            } else {
                Log.d(TAG, "getUrlsFromTask: urls is null or empty");
                return null;
            }
        } catch (Exception e) {
            Log.w(TAG, "getUrlsFromTask: exception=" + e.getMessage());
            return null;
        }
    }

    /**
     * 从 DownloadTask 中安全获取清晰度
     * @param task 下载任务
     * @return 清晰度，失败返回 null
     */
    public static Resolution getResolutionFromTask(DownloadTask task) {
        if (task == null) {
            Log.w(TAG, "getResolutionFromTask: task is null");
            return null;
        }

        // 只有 DownloadVidTask 才有 getResolution 方法
        if (!(task instanceof DownloadVidTask)) {
            Log.d(TAG, "getResolutionFromTask: task is not DownloadVidTask");
            return null;
        }

        try {
            DownloadVidTask vidTask = (DownloadVidTask) task;
            Resolution resolution = vidTask.getCurrentResolution();
            Log.d(TAG, "getResolutionFromTask: success, resolution=" + resolution);
            return resolution;
        } catch (Exception e) {
            Log.w(TAG, "getResolutionFromTask: exception=" + e.getMessage());
            return null;
        }
    }

    /**
     * 从 DownloadTask 中安全获取视频编码格式
     * @param task 下载任务
     * @return 视频编码格式：1=H264(默认), 2=H265/HEVC，失败返回 null
     */
    public static Integer getCodecTypeFromTask(DownloadTask task) {
        if (task == null) {
            Log.w(TAG, "getCodecTypeFromTask: task is null");
            return null;
        }

        // 只有 DownloadVidTask 才有 ish265Enable 方法
        if (!(task instanceof DownloadVidTask)) {
            Log.d(TAG, "getCodecTypeFromTask: task is not DownloadVidTask");
            return null;
        }

        try {
            DownloadVidTask vidTask = (DownloadVidTask) task;
            boolean is265Enable = vidTask.ish265Enable();
            int codecType = is265Enable ? 2 : 1; // 2=H265/HEVC, 1=H264(默认)
            Log.d(TAG, "getCodecTypeFromTask: success, codecType=" + codecType + " (H" + (is265Enable ? "265" : "264") + ")");
            return codecType;
        } catch (Exception e) {
            Log.w(TAG, "getCodecTypeFromTask: exception=" + e.getMessage());
            return null;
        }
    }

}
