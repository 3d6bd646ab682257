// Stand-in for the video engine SDK's SubModelProvider (com.ss.ttvideoengine): one subtitle.
package com.ss.ttvideoengine;

public interface SubModelProvider {
    int getLanguageId();
    int getSubId();
}
