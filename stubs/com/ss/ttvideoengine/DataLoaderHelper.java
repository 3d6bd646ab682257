// Stand-in for the video engine SDK's DataLoaderHelper (com.ss.ttvideoengine): only the progress
// record of a preload task.
package com.ss.ttvideoengine;

public class DataLoaderHelper {
    public static class DataLoaderTaskProgressInfo {
        public String mVideoId;
        public String mKey;
        public String mLocalFilePath;
        public Resolution mResolution = Resolution.Undefine;
        public long mMediaSize;
        public long mCacheSizeFromZero;
    }
}
