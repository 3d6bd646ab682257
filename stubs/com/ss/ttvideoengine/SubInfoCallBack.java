// Stand-in for the video engine SDK's SubInfoCallBack (com.ss.ttvideoengine): subtitle callbacks.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.utils.Error;

public interface SubInfoCallBack {
    void onSubInfoCallback(int type, String data);
    void onSubLoadFinished(int success);
    void onSubLoadFinished2(int success, String info);
    void onSubPathInfo(String path, Error error);
    void onSubSwitchCompleted(int success, int subId);
}
