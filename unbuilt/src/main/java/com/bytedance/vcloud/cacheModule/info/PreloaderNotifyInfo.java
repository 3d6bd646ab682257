/*
 * Carries one preload status event for a file key and converts it both ways: from builds one out
 * of a LoadStatus and an AVMDLDataLoaderNotifyInfo, and toMDLNotifyInfo turns one back into an
 * AVMDLDataLoaderNotifyInfo. The status field stores the LoadStatus ordinal, so comparisons and
 * getStatus depend on that enum's order.
 */
package com.bytedance.vcloud.cacheModule.info;

import com.bytedance.vcloud.cacheModule.CalledByNative;
import com.bytedance.vcloud.cacheModule.PlaylistLoader;
import com.ss.mediakit.medialoader.AVMDLDataLoaderNotifyInfo;

import java.io.Serializable;

@CalledByNative
public class PreloaderNotifyInfo implements Serializable {
    public int status; // PlaylistLoader.LoadStatus
    public long fileSize;
    public long preloadedSize;
    public String fileKey;
    public String completedFilePath;

    public long errorCode;

    public PlaylistLoader.LoadStatus getStatus() {
        return PlaylistLoader.LoadStatus.covertCode(status);
    }

    /**
     * Returns null for any status other than Start, Cancel, Completed and Error. org is read only
     * for Completed (its logInfo) and Error (its code), so Start and Cancel carry only status and
     * fileKey.
     */
    public static PreloaderNotifyInfo from(String fileKey_, PlaylistLoader.LoadStatus status_, AVMDLDataLoaderNotifyInfo org) {
        if (status_ == PlaylistLoader.LoadStatus.Start) {
            PreloaderNotifyInfo res = new PreloaderNotifyInfo();
            res.status = status_.ordinal();
            res.fileKey = fileKey_;

            return res;
        } else if (status_ == PlaylistLoader.LoadStatus.Cancel) {
            PreloaderNotifyInfo res = new PreloaderNotifyInfo();
            res.status = status_.ordinal();
            res.fileKey = fileKey_;

            return res;
        } else if (status_ == PlaylistLoader.LoadStatus.Completed) {
            // The two sizes are read as comma-separated fields, preloaded size first:
            // "300,1000,..." gives preloadedSize 300 and fileSize 1000.
            String[] logs = org.logInfo.split(",");

            long preloadedSize = -1;
            long fileSize = -1;

            // A parse failure or a missing second field is swallowed, and any value not yet parsed
            // stays -1, so "300" alone gives preloadedSize 300 and fileSize -1.
            try {
                preloadedSize = Long.parseLong(logs[0]);
                fileSize = Long.parseLong(logs[1]);
            } catch (Exception e) {

            }

            PreloaderNotifyInfo ret = new PreloaderNotifyInfo();
            ret.status = status_.ordinal();
            ret.fileKey = fileKey_;
            ret.fileSize = fileSize;
            ret.preloadedSize = preloadedSize;

            return ret;
        } else if (status_ == PlaylistLoader.LoadStatus.Error) {
            PreloaderNotifyInfo ret = new PreloaderNotifyInfo();
            ret.status = status_.ordinal();
            ret.fileKey = fileKey_;
            ret.errorCode = org.code;

            return ret;
        }

        return null;
    }

    /**
     * Start or any unmatched status returns null. For Completed, logInfo writes the sizes in the
     * order from reads them back, e.g. "300,1000,k," followed by completedFilePath, which prints
     * as null because from never sets it.
     */
    public AVMDLDataLoaderNotifyInfo toMDLNotifyInfo() {
        if (status == PlaylistLoader.LoadStatus.Error.ordinal()) {
            AVMDLDataLoaderNotifyInfo info = new AVMDLDataLoaderNotifyInfo();
            info.parameter = 2;
            info.what = 8;
            info.code = errorCode;
            info.logInfo = fileKey;

            return info;
        } else if (status == PlaylistLoader.LoadStatus.Cancel.ordinal()) {
            AVMDLDataLoaderNotifyInfo info = new AVMDLDataLoaderNotifyInfo();
            info.parameter = 2;
            info.what = 7;
            info.logInfo = fileKey;

            return info;
        } else if (status == PlaylistLoader.LoadStatus.Completed.ordinal()) {
            AVMDLDataLoaderNotifyInfo info = new AVMDLDataLoaderNotifyInfo();
            info.parameter = 2;
            info.what = 4;
            info.logInfo = String.format("%d,%d,%s,%s", preloadedSize, fileSize, fileKey, completedFilePath);

            return info;
        }

        return null;
    }
}
