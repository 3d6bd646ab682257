/*
 * Converts fastjson objects and arrays into org.json objects, Object arrays or a chosen Map type,
 * recursing through convertValue. It also serializes arbitrary objects to a fastjson JSONObject or
 * a JSON string.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    public static JSONObject convertToOrgJsonObject(com.alibaba.fastjson.JSONObject fastjsonObject) throws JSONException {
        JSONObject orgJSON = new JSONObject();

        // Each value goes through convertValue, so nested fastjson objects and arrays become
        // org.json types.
        for (Map.Entry<String, Object> entry : fastjsonObject.entrySet()){
            orgJSON.put(entry.getKey(), convertValue(entry.getValue()));
        }

        return orgJSON;
    }

    public static JSONArray convertToOrgJsonArray(com.alibaba.fastjson.JSONArray fastJsonArray) throws JSONException {
        JSONArray orgJSONArray = new JSONArray();
        for (int i = 0; i < fastJsonArray.size(); ++i) {
            orgJSONArray.put(convertValue(fastJsonArray.get(i)));
        }
        return orgJSONArray;
    }

    public static Object[] convertToObjectArrayList(com.alibaba.fastjson.JSONArray fastJsonArray) throws JSONException {
        ArrayList<Object> objectArrayList = new ArrayList<>();
        for (int i = 0; i < fastJsonArray.size(); ++i) {
            objectArrayList.add(convertValue(fastJsonArray.get(i)));
        }

        return objectArrayList.toArray();
    }

    /**
     * javaMapClass must implement Map, or a RuntimeException is thrown. An interface such as Map
     * itself gets a HashMap. A concrete class needs an accessible no-argument constructor, and
     * reflection failures are rethrown unchecked. Nested values still become org.json types:
     * {"a":{"b":1}} maps "a" to an org.json JSONObject.
     */
    public static Map convertToJavaMap(com.alibaba.fastjson.JSONObject fastjsonObject, Class javaMapClass) throws JSONException {
        try {
            if (!Map.class.isAssignableFrom(javaMapClass)){
                throw new RuntimeException("invalid class:" + javaMapClass.getName());
            }
            Map map;
            if (javaMapClass.isInterface()){
                map = new HashMap();
            }
            else{
                map = (Map) javaMapClass.newInstance();
            }

            for (Map.Entry<String, Object> entry : fastjsonObject.entrySet()) {
                map.put(entry.getKey(), convertValue(entry.getValue()));
            }


            return map;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * null becomes JSONObject.NULL, including inside convertToJavaMap. Booleans, numbers and
     * strings pass through unchanged. Only the exact fastjson JSONObject and JSONArray classes are
     * converted, so subclasses and other types are returned as they are.
     */
    private static Object convertValue(Object src) throws JSONException {
        if (src == null){
            return JSONObject.NULL;
        }
        Object ret = src;
        if (!(src instanceof Boolean) && !(src instanceof Number) && !(src instanceof String)) {
            Class<?> clazz = src.getClass();

            if (clazz.equals(com.alibaba.fastjson.JSONObject.class)) {
                ret = convertToOrgJsonObject((com.alibaba.fastjson.JSONObject) src);
            } else if (clazz.equals(com.alibaba.fastjson.JSONArray.class)) {
                ret = convertToOrgJsonArray((com.alibaba.fastjson.JSONArray) src);
            }
        }
        return ret;
    }

    public static com.alibaba.fastjson.JSONObject toJSONObject(Object src) throws JSONException {
        // The cast holds only when src converts to an object. A collection converts to a JSONArray
        // and makes the cast throw.
        return (com.alibaba.fastjson.JSONObject) JSON.toJSON(src);
    }

    public static String getJsonString(Object src){
        // WriteEnumUsingName is cleared from the default features, so fastjson writes enums as
        // their ordinal numbers rather than their names.
        return JSON.toJSONString(
                src,
                JSON.DEFAULT_GENERATE_FEATURE & ~ SerializerFeature.WriteEnumUsingName.getMask());

    }
}
