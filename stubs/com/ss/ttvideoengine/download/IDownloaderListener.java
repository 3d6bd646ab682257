// Stand-in for the video engine SDK's IDownloaderListener (com.ss.ttvideoengine.download).
package com.ss.ttvideoengine.download;

import com.ss.ttvideoengine.utils.Error;

import java.util.List;

public interface IDownloaderListener {
    void downloaderDidComplete(Downloader downloader, DownloadTask task, Error error);
    void downloaderWriteData(Downloader downloader, DownloadTask task, long downloaded, long total);
    void downloaderOnProgress(Downloader downloader, DownloadTask task, long downloaded, long total);
    void downloaderDidResume(Downloader downloader, DownloadTask task, long downloaded, long total);
    void downloaderDidLoadAllTask(Downloader downloader, List<DownloadTask> tasks, Error error);
    void downloaderStateChanged(Downloader downloader, DownloadTask task, int state);
}
