/*
 * Keeps a list of classes marked as enum-like, which ProtoImpl.encodeArg checks, and declares a
 * Serializer interface pairing encodeArg with decodeArg.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.util.ArrayList;

public class SerializeHelper {
    public interface Serializer{
        Object encodeArg(Object arg, boolean jsonAble);
        Object decodeArg(Object arg);
    }

    private ArrayList<Class<?>> enumLikeClass = new ArrayList<Class<?>>();

    public void setIsEnumLikeClass(Class<?> clazz){
        enumLikeClass.add(clazz);
    }

    public boolean isEnumLikeClass(Class<?> clazz){
        return enumLikeClass.contains(clazz);
    }
}
