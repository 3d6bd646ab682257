// Stand-in for the video engine SDK's SubInfoSimpleCallBack (com.ss.ttvideoengine): a subtitle
// callback that ignores everything, for subclasses to override.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.utils.Error;

public class SubInfoSimpleCallBack implements SubInfoCallBack {
    public void onSubInfoCallback(int type, String data) {}
    public void onSubLoadFinished(int success) {}
    public void onSubLoadFinished2(int success, String info) {}
    public void onSubPathInfo(String path, Error error) {}
    public void onSubSwitchCompleted(int success, int subId) {}
}
