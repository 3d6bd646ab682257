// Stand-in for the video engine SDK's VideoEngineCallback (com.ss.ttvideoengine): the player's
// callbacks, all optional.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.utils.Error;

public interface VideoEngineCallback {
    default void onPlaybackStateChanged(TTVideoEngine engine, int playbackState) {}
    default void onLoadStateChanged(TTVideoEngine engine, int loadState) {}
    default void onVideoSizeChanged(TTVideoEngine engine, int width, int height) {}
    default void onVideoStreamBitrateChanged(Resolution resolution, int bitrate) {}
    default void onBufferingUpdate(TTVideoEngine engine, int percent) {}
    default void onPrepare(TTVideoEngine engine) {}
    default void onPrepared(TTVideoEngine engine) {}
    default void onRenderStart(TTVideoEngine engine) {}
    default void onReadyForDisplay(TTVideoEngine engine) {}
    default void onCompletion(TTVideoEngine engine) {}
    default void onCurrentPlaybackTimeUpdate(TTVideoEngine engine, int currentPlaybackTime) {}
    default void onError(Error error) {}
}
