// Stand-in for the video engine SDK's VideoRef (com.ss.ttvideoengine.model): the keys and media
// types a model is read with.
package com.ss.ttvideoengine.model;

public class VideoRef {
    public static final int TYPE_VIDEO = 0;
    public static final int VALUE_VIDEO_REF_VIDEO_ID = 2;
}
