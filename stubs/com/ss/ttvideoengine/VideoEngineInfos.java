// Stand-in for the video engine SDK's VideoEngineInfos (com.ss.ttvideoengine): an info record the
// player reports; the stand-in reports none.
package com.ss.ttvideoengine;

public class VideoEngineInfos {
}
