// Stand-in for the video engine SDK's Resolution (com.ss.ttvideoengine): the gears a stream comes in,
// with their index and label.
package com.ss.ttvideoengine;

public enum Resolution {
    Standard(0, "360p"), High(1, "480p"), SuperHigh(2, "720p"), ExtremelyHigh(3, "1080p"),
    FourK(4, "4k"), HDR(5, "hdr"), Auto(6, "auto"), Undefine(-1, "");

    private final int index;
    private final String label;

    Resolution(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public String toString(int type) {
        return label;
    }

    public static Resolution valueOf(int index) {
        for (Resolution r : values()) {
            if (r.index == index) return r;
        }
        return Undefine;
    }
}
