// Stand-in for the video engine SDK's Error (com.ss.ttvideoengine.utils): an error code and text.
package com.ss.ttvideoengine.utils;

public class Error {
    public int code;
    public String description;

    public Error(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "Error{code=" + code + ", description=" + description + "}";
    }
}
