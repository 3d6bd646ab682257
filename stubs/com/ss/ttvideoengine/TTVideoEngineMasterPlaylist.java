// Stand-in for the video engine SDK's TTVideoEngineMasterPlaylist (com.ss.ttvideoengine): an HLS
// master playlist's variant streams.
package com.ss.ttvideoengine;

public class TTVideoEngineMasterPlaylist {
    public TTVideoEngineVariantStream[] variantStreams = new TTVideoEngineVariantStream[0];

    public static class TTVideoEngineVariantStream {
        public int averageBandwidth;
        public String uri;
    }
}
