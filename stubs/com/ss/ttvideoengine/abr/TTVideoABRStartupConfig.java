// Stand-in for the video engine SDK's TTVideoABRStartupConfig (com.ss.ttvideoengine.abr): the
// startup-resolution choice, with the user's own pick and a listener told of each choice.
package com.ss.ttvideoengine.abr;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.IVideoModel;

public class TTVideoABRStartupConfig extends TTVideoABRConfig {
    public interface TTVideoABRStartupResolutionListener {
        void onResolutionSelected(IVideoModel videoModel, Resolution resolution);
    }

    public Resolution userSelectedResolution;
    public boolean enableSuperResolutionDowngrade;
    public TTVideoABRStartupResolutionListener mListener;
}
