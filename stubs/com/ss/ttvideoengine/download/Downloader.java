// Stand-in for the video engine SDK's Downloader (com.ss.ttvideoengine.download): keeps the
// download tasks and the listener, and reports task steps and the task list to it.
package com.ss.ttvideoengine.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Downloader {
    private static final Downloader sInstance = new Downloader();
    private final List<DownloadTask> mTasks = new ArrayList<>();
    private IDownloaderListener mListener;

    public static Downloader getInstance() {
        return sInstance;
    }

    public void setListener(IDownloaderListener listener) {
        mListener = listener;
    }

    public void loadAllTasks(Context context) {
        if (mListener != null) {
            mListener.downloaderDidLoadAllTask(this, new ArrayList<>(mTasks), null);
        }
    }

    void run(DownloadTask task) {
        if (!mTasks.contains(task)) mTasks.add(task);
        task.state = DownloadTask.STATE_RUNNING;
        if (mListener != null) mListener.downloaderStateChanged(this, task, task.state);
        task.state = DownloadTask.STATE_COMPLETED;
        if (mListener != null) {
            mListener.downloaderDidComplete(this, task, null);
            mListener.downloaderStateChanged(this, task, task.state);
        }
    }
}
