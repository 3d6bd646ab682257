// Stand-in for the video engine SDK's TTVideoEnginePreloadHLSChooseUrlCallback
// (com.ss.ttvideoengine): only the URL record an HLS preload choice returns.
package com.ss.ttvideoengine;

public interface TTVideoEnginePreloadHLSChooseUrlCallback {
    class TTVideoEnginePreloadUrlInfo {
        public String uri;
        public long preloadSize;
    }
}
