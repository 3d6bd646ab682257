// Stand-in for the video engine SDK's TTVideoABRConfig (com.ss.ttvideoengine.abr): the limits the
// adaptive-bitrate selection works within.
package com.ss.ttvideoengine.abr;

import com.ss.ttvideoengine.Resolution;

public class TTVideoABRConfig {
    public Resolution defaultResolution;
    public Resolution wifiMaxResolution;
    public Resolution mobileMaxResolution;
    public int screenWidth;
    public int screenHeight;
    public int displayWidth;
    public int displayHeight;
}
