/*
 * Defines the message vocabulary of the API runtime: string constants for call types, result
 * statuses and argument tags, a request holder, tagged argument wrappers and a result envelope.
 * Incoming requests arrive as maps and become CallParams through fromMap, while EmitEvent builds
 * the outgoing request for an instance event. Values that cannot travel as plain data are wrapped
 * in ArgInstance, ArgCallback or ArgBuffer, each carrying a fixed _type tag taken from ARG_TYPE.
 * Results go back as a Return holding a status from API_CALL_STATUS and a msg, turned into text by
 * toJsonString.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class Spec {
  static private final VolcLogger logger = VolcLogger.getInstance();

  /**
   * The string values, not the constant names, are what callType holds, and some differ from their
   * names: INSTANCE_METHOD_CALL is "instance_method_invoke" and PROPERTIES_GET is
   * "instance_properties_get".
   */
  public static class CALL_TYPE {
    public final static String
        PLAIN_API_CALL = "plain_api_call",
        VAR_GETTER = "var_get",
        NEW_INSTANCE = "new_instance",
        DESTROY_INSTANCE = "destroy_instance",
        INSTANCE_MEMBER_GET = "instance_member_get",
        INSTANCE_MEMBER_SET = "instance_member_set",
        INSTANCE_METHOD_CALL = "instance_method_invoke",
        PROPERTIES_GET = "instance_properties_get",
        INSTANCE_EVENT_ADD = "instance_event_add",
        INSTANCE_EVENT_REMOVE = "instance_event_remove",
        INSTANCE_EVENT_EMIT = "instance_event_emit",
        INSTANCE_EVENT_RESULT = "instance_event_result"
    ;
  }

  public static class API_CALL_STATUS {
    public final static String SUCCESS = "success", FAILED = "failed", NOT_IMPLEMENTED = "not_implemented";
  }

  /**
   * Tags written into the _type field of argument wrappers; in this file INSTANCE, CALLBACK and
   * BASE64 are used, by ArgInstance, ArgCallback and ArgBuffer.
   */
  public static class ARG_TYPE {
    public final static String INSTANCE = "instance", ENUM = "enum", CALLBACK = "callback", BASE64 = "base64", ASSET = "asset", VARIABLE = "variable";
  }

  /**
   * Chosen in fromMap: MANUAL only when _instanceType reads "manual" ignoring case, AUTOMATIC for
   * any other value or when the key is missing.
   */
  public enum InstanceType {
    AUTOMATIC, MANUAL,
  }

  /**
   * One request across the bridge; the Boolean fields are boxed so they can stay null, and
   * requests built by EmitEvent leave members, runOnMainThread and _instanceType null.
   */
  public static class CallParams {
    public String callType;
    public Object[] args;
    public String serviceName, methodName, memberName; // service
    public String _instanceId; // instance

    public Map<String, Object> members; // instance > args > member
    public Boolean waitResult; // instance _event
    public Boolean runOnMainThread;
    public InstanceType _instanceType;
    public String _traceId; // event

    /**
     * Reads each known key with an unchecked cast, so a value of the wrong type throws
     * ClassCastException; "args" must be present as a list, since toArray is called on it
     * directly. Other keys may be absent and leave their fields null, except _instanceType, which
     * gets a value in both branches. Example:
     * {"callType":"new_instance","args":[],"_instanceType":"Manual"} gives callType
     * "new_instance", an empty args array and MANUAL.
     */
    public static CallParams fromMap(Map<String, Object> map) {
      CallParams callParams = new CallParams();
      callParams.callType = (String) map.get("callType");
      callParams.args = ((List<Object>) map.get("args")).toArray();
      callParams.members = (Map<String, Object>) map.get("members");
      callParams._instanceId = (String) map.get("_instanceId");
      callParams.serviceName = (String) map.get("serviceName");
      callParams.methodName = (String) map.get("methodName");
      callParams.memberName = (String) map.get("memberName");
      callParams._traceId = (String) map.get("_traceId");
      callParams.waitResult = (Boolean) map.get("waitResult");
      callParams.runOnMainThread = (Boolean) map.get("runOnMainThread");
      Object _instanceTypeObject = map.get("_instanceType");
      // toString() lets a non-String value match by its text form; the null test comes first, so a
      // missing key selects AUTOMATIC instead of throwing.
      boolean _manualInstance = _instanceTypeObject != null && "manual".equals(_instanceTypeObject.toString().toLowerCase());
      if (_manualInstance) {
        callParams._instanceType = InstanceType.MANUAL;
      } else {
        callParams._instanceType = InstanceType.AUTOMATIC;
      }
      return callParams;
    }

    /**
     * Shorthand for an emit that does not wait: traceId is the empty string and waitResult is
     * false.
     */
    public static CallParams EmitEvent(String instanceId, String event, Object[] args) {
      logger.debug("[CallParams] Creating EmitEvent params for instance: %s, service: %s", instanceId, event);
      return EmitEvent(instanceId, event, args, "", false);
    }

    public static CallParams EmitEvent(String instanceId, String event, Object[] args, String traceId, Boolean waitResult) {
      logger.debug("[CallParams] Creating EmitEvent params with traceId: %s, waitResult: %b", traceId, waitResult);
      CallParams callParams = new CallParams();
      callParams.callType = CALL_TYPE.INSTANCE_EVENT_EMIT;
      callParams._instanceId = instanceId;
      // The event name travels in serviceName, the same slot a plain call uses for its service.
      callParams.serviceName = event;
      callParams.args = args;
      callParams._traceId = traceId;
      callParams.waitResult = waitResult;
      return callParams;
    }

    /**
     * Only the four routing fields are printed; args, members and ids are left out, and each call
     * also writes the text to the debug log.
     */
    @Override
    public String toString() {
      String message = "call "
              + "callType=" + callType
              + " serviceName=" + serviceName
              + " methodName=" + methodName
              + " memberName=" + memberName;
      logger.debug("[CallParams] %s", message);
      return message;
    }
  }

  /**
   * Wraps an instance id so it crosses the bridge as a reference; _type is fixed to "instance" by
   * its initializer, so every wrapper carries the tag.
   */
  public static class ArgInstance {
    public final String _type = Spec.ARG_TYPE.INSTANCE;
    public final String _instanceId;

    static ArgInstance fromId(String instanceId) {
      logger.debug("[ArgInstance] Creating instance from ID: %s", instanceId);
      return new ArgInstance(instanceId);
    }

    public ArgInstance(String instanceId) {
      _instanceId = instanceId;
      logger.debug("[ArgInstance] Created new instance with ID: %s", instanceId);
    }
  }

  /**
   * Carries only a callback's id, tagged "callback".
   */
  public static class ArgCallback {
    public final String _type = Spec.ARG_TYPE.CALLBACK;
    public final String _callbackId;

    public ArgCallback(String callbackId) {
      _callbackId = callbackId;
    }
  }

  /**
   * Carries binary data as a Base64 string tagged "base64".
   */
  public static class ArgBuffer {
    public final String _type = Spec.ARG_TYPE.BASE64;
    public final String _value;

    static ArgBuffer fromBuffer(ByteBuffer byteBuffer) {
      logger.debug("[ArgBuffer] Converting ByteBuffer to Base64");
      // Copies the bytes from position to limit and advances the position, so the buffer is
      // consumed: position 2 and limit 6 yield 4 bytes and leave position at 6, and a second call
      // on the same buffer would encode nothing.
      byte[] bytes = new byte[byteBuffer.remaining()];
      byteBuffer.get(bytes);
      String base64;
      // java.util.Base64 exists only from API 26 (O). NO_WRAP keeps android.util.Base64 from
      // wrapping output with newlines, so older devices produce the same string for the same bytes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        base64 = Base64.getEncoder().encodeToString(bytes);
      } else {
        base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
      }
      logger.debug("[ArgBuffer] Successfully converted to Base64");
      return new ArgBuffer(base64);
    }

    public ArgBuffer(String value) {
      _value = value;
      logger.debug("[ArgBuffer] Created new buffer with Base64 string");
    }
  }

  /**
   * Result envelope sent back to the caller: status is one of the API_CALL_STATUS strings and msg
   * is the payload or the error text.
   */
  public static class Return {
    public String status;
    public Object msg;

    // For deserialize
    public static Return fromObject(Object object) {
      logger.debug("[Return] Creating return from object: %s", object);
      Return response = new Return();
      if (object instanceof JSONObject) {
        JSONObject json = (JSONObject) object;
        response.msg = json.get("msg");
        response.status = json.getString("status");
      } else {
        response.msg = object;
        response.status = API_CALL_STATUS.SUCCESS;
      }
      return response;
    }

    public static Return success(Object object) {
      logger.debug("[Return] Creating success return with message: %s", object);
      Return response = new Return();
      response.status = API_CALL_STATUS.SUCCESS;
      response.msg = object;
      return response;
    }

    /**
     * Logged at error level, unlike success, so each failure shows up in the error log.
     */
    public static Return fail(String message) {
      logger.error("[Return] Creating fail return with message: %s", message);
      Return response = new Return();
      response.status = API_CALL_STATUS.FAILED;
      response.msg = message;
      return response;
    }

    /**
     * The message gets the prefix "error:"; an exception whose getMessage() is null yields the msg
     * "error:null" through string concatenation.
     */
    public static Return fail(Exception e) {
      logger.error("[Return] Creating fail return from exception: %s", e.getMessage());
      Return response = new Return();
      response.status = API_CALL_STATUS.FAILED;
      response.msg = "error:" + e.getMessage();
      return response;
    }

    /**
     * Serialization is left to JsonHelper; the text is logged at debug before it is returned.
     */
    public String toJsonString() {
      String result = JsonHelper.getJsonString(this);
      logger.debug("[Return] Converting to JSON string: %s", result);
      return result;
    }
  }
}
