// Stand-in for the video engine SDK's SubDesInfoModel (com.ss.ttvideoengine): the subtitles a video
// offers.
package com.ss.ttvideoengine;

import java.util.List;

public class SubDesInfoModel {
    private List<SubModelProvider> subModelList;

    public List<SubModelProvider> getSubModelList() {
        return subModelList;
    }
}
