// Stand-in for the video engine SDK's BestResolution (com.ss.ttvideoengine.selector): picks the
// resolution to play from those a model offers.
package com.ss.ttvideoengine.selector;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.IVideoModel;

public class BestResolution {
    /**
     * The highest offered resolution not above the expected one; else the lowest offered; the
     * expected one when the model offers none.
     */
    public static Resolution findDefaultResolution(IVideoModel model, Resolution expected) {
        Resolution best = null;
        Resolution lowest = null;
        if (model != null) {
            for (Resolution r : model.getSupportResolutions()) {
                if (r.getIndex() < 0) continue;
                if (lowest == null || r.getIndex() < lowest.getIndex()) lowest = r;
                if (r.getIndex() <= expected.getIndex() && (best == null || r.getIndex() > best.getIndex())) best = r;
            }
        }
        return best != null ? best : lowest != null ? lowest : expected;
    }
}
