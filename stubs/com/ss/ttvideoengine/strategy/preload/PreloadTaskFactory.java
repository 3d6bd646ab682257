// Stand-in for the video engine SDK's PreloadTaskFactory (com.ss.ttvideoengine.strategy.preload):
// builds the preload task for a source; the defaults copy the source's fields.
package com.ss.ttvideoengine.strategy.preload;

import com.ss.ttvideoengine.PreloaderVidItem;
import com.ss.ttvideoengine.PreloaderVidSubtitleItem;
import com.ss.ttvideoengine.PreloaderVideoModelItem;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;

public interface PreloadTaskFactory {
    default PreloaderVidSubtitleItem createSubtitleVidItem(VidPlayAuthTokenSource source, long preloadSize) {
        return new PreloaderVidSubtitleItem(source.vid(), source.playAuthToken(), source.resolution(), preloadSize);
    }

    default PreloaderVidItem createVidItem(VidPlayAuthTokenSource source, long preloadSize) {
        return new PreloaderVidItem(source.vid(), source.playAuthToken(), source.resolution(), preloadSize);
    }

    default PreloaderVideoModelItem createVideoModelItem(VideoModelSource source, long preloadSize) {
        return new PreloaderVideoModelItem(source.videoModel(), source.resolution(), preloadSize);
    }
}
