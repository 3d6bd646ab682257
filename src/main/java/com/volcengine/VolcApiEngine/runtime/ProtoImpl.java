/*
 * Converts between Java objects and a wire form. encodeArg returns basic values unchanged, and
 * turns Longs, enums, arrays, collections and maps into transferable values. Other objects become
 * JSON tagged "_type":"instance" or Spec.ArgInstance handles, and their ids are kept in the
 * two-way idMapInstance/instanceMapId registry. decodeArgs reverses this: tagged JSON becomes
 * registered instances, variables, enums or byte arrays, then numbers and arrays are adapted to
 * the expected parameter types. Objects registered while encoding another instance are recorded as
 * its dependents, and destroyInstance walks that graph, removing AUTOMATIC dependents of AUTOMATIC
 * instances. One lock guards the registry maps, and destroyed ids stay in a static set until
 * dispose.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProtoImpl {
    private final static VolcLogger logger = VolcLogger.getInstance();

    // Single lock for all data structures
    private final Object lock = new Object();
    /**
     * Source for "_type":"variable" arguments, looked up by name in decodeVariable.
     */
    public NativeVariableManager variableManager = new NativeVariableManager();
    /**
     * Kept in step with instanceMapId: encodeInstance puts into both and destroyInstanceInternal
     * removes from both.
     */
    public HashMap<String, Object> idMapInstance = new HashMap<String, Object>();
    /**
     * Keyed by the object itself through HashMap, so two objects that are equal under
     * equals/hashCode share one id.
     */
    public HashMap<Object, String> instanceMapId = new HashMap<Object, String>();
    /**
     * Static, so the set is shared by every ProtoImpl object, and dispose on any of them empties
     * it for all. Only ids passed to destroyInstance are recorded here; dependents removed during
     * the chain walk are not.
     */
    private static final Set<String> destroyedInstanceIds = new HashSet<>();
    /**
     * Holds the enum-like class list that encodeArg consults before its JSON branch.
     */
    public SerializeHelper helper = new SerializeHelper();

    // Instance dependency management: maps source instance id to its dependents
    private final Map<String, Set<String>> dependencyGraph = new HashMap<>();
    // Tracks instance type for cleanup decisions
    private final Map<String, Spec.InstanceType> instanceTypes = new HashMap<>();

    /**
     * Each argument is encoded with jsonAble true and no explicit target. Null or empty input
     * gives a new empty array, never null.
     */
    public Object[] encodeArgs(Object[] args) {
        if (args == null || args.length == 0) {
            logger.debug("[ProtoImpl] Args is null or empty");
            return new Object[0];
        }
        
        List<Object> encodedArgs = new ArrayList<>();
        for (Object arg : args) {
            encodedArgs.add(encodeArg(arg, true, null));
        }
        logger.debug("[ProtoImpl] Successfully encoded args: %s", encodedArgs);
        return encodedArgs.toArray();
    }

    /**
     * With jsonAble false, objects that are not basic values or containers always become
     * ArgInstance handles rather than JSON.
     */
    public Object encodeArg(Object arg) {
        return encodeArg(arg, false, null);
    }

    public Object encodeArg(Object arg, boolean jsonAble) {
        return encodeArg(arg, jsonAble, null);
    }

    /**
     * Checks run in a fixed order: basic wrappers, Long, enum, ByteBuffer, array, List, other
     * Collection, Map, enum-like class, JSON, and finally handle registration. The first match
     * wins, so a List is never turned into JSON even with jsonAble true. targetInstanceId names
     * the instance that newly registered objects are recorded under as dependents.
     */
    public Object encodeArg(Object arg, boolean jsonAble, String targetInstanceId) {
        logger.debug("[ProtoImpl] Encoding arg: %s with jsonAble: %b", arg, jsonAble);
        
        if (arg == null) {
            logger.debug("[ProtoImpl] Arg is null");
            return null;
        }
        
        // If targetInstanceId is null, try to get from instanceMapId
        final String effectiveTargetId;
        // If no target is given but arg itself is registered, its own id becomes the target, so
        // objects registered while encoding its contents are recorded as its dependents.
        synchronized (lock) {
            effectiveTargetId = targetInstanceId != null ? targetInstanceId : instanceMapId.get(arg);
        }
        
        Class<?> argClass = arg.getClass();
        // The checks compare exact classes. Long is left out on purpose because it gets its own
        // branch.
        if (argClass.equals(String.class) || argClass.equals(Integer.class) || argClass.equals(Float.class) || argClass.equals(Double.class) || argClass.equals(Boolean.class)
                || argClass.equals(Byte.class) || argClass.equals(Short.class) || argClass.equals(Character.class)) {
            // 基础类型直接返回
            logger.debug("[ProtoImpl] Arg is primitive type");
            return arg;
        } else if (argClass.equals(Long.class)) {
            // Longs travel as decimal text, e.g. 5L becomes "5", while an Integer 5 stays a
            // number.
            return arg.toString();
        } else if (argClass.isEnum()) {
            // 枚举类型转换为整数
            try {
                // The enum's own value() must return something that unboxes to int. For example, a
                // constant whose value() returns 10 encodes as 10. If value() is missing, throws,
                // or returns a non-Integer, the resulting exception is caught and the ordinal is
                // used instead.
                Method method = arg.getClass().getDeclaredMethod("value");
                method.setAccessible(true);
                return (int) method.invoke(arg);
            } catch (Exception e) {
                return ((Enum<?>) arg).ordinal();
            }
        } else if (ByteBuffer.class.isAssignableFrom(argClass)) {
            // ByteBuffer类型转换为ArgBuffer
            return Spec.ArgBuffer.fromBuffer((ByteBuffer) arg);
        } else if (argClass.isArray()) {
            // 处理数组类型; Array reads primitive arrays too, boxing each element
            List<Object> encodedList = new ArrayList<>();
            // Array.get boxes primitive elements. The result is always an Object[], e.g. int[]{1,
            // 2} becomes Object[]{1, 2}, and every element shares the same dependency target.
            for (int i = 0; i < Array.getLength(arg); i++) {
                encodedList.add(encodeArg(Array.get(arg, i), jsonAble, effectiveTargetId));
            }
            return encodedList.toArray();
        } else if (List.class.isAssignableFrom(argClass)) {
            // 处理List类型
            List<?> list = (List<?>) arg;
            List<Object> encodedList = new ArrayList<>();
            for (Object item : list) {
                encodedList.add(encodeArg(item, jsonAble, effectiveTargetId));
            }
            // A new ArrayList is built, so element order is kept and the caller's list is not
            // modified.
            return encodedList;
        } else if (Collection.class.isAssignableFrom(argClass)) {
            // 处理Set等集合类型
            Collection<?> collection = (Collection<?>) arg;
            // Non-List collections become a HashSet. Order is lost, and two items whose encodings
            // are equal collapse into one.
            Collection<Object> set = new HashSet<>();
            for (Object item : collection) {
                set.add(encodeArg(item, jsonAble, effectiveTargetId));
            }
            return set;
        } else if (Map.class.isAssignableFrom(argClass)) {
            // 处理Map类型
            Map<?, ?> map = (Map<?, ?>) arg;
            Map<Object, Object> encodedMap = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Only values are encoded; keys are copied as they are.
                encodedMap.put(entry.getKey(), encodeArg(entry.getValue(), jsonAble, effectiveTargetId));
            }
            return encodedMap;
        } else if (helper.isEnumLikeClass(argClass)) {
            // 处理类枚举类
            return encodeEnumLikeClass(argClass);
        } else if (jsonAble && isJsonAble(arg)){
            // 转换为json
            try {
                logger.debug("[ProtoImpl] Converting object to JSON");
                Spec.InstanceType instanceType = Spec.InstanceType.AUTOMATIC; // 默认为AUTOMATIC
                if (arg instanceof Map) {
                    Object typeObj = ((Map<?, ?>) arg).get("instanceType");
                    if (typeObj != null && "manual".equals(typeObj.toString().toLowerCase())) {
                        instanceType = Spec.InstanceType.MANUAL;
                    }
                }
                // The object is registered as AUTOMATIC before its fields are read, so its id can
                // serve as the target for nested values. If the object is already registered, the
                // existing id and stored type are kept.
                Spec.ArgInstance argInstance = encodeInstance(arg, instanceType);
                
                // Record the new instance as a dependency of the target instance if target exists
                if (effectiveTargetId != null) {
                    logger.debug("[ProtoImpl] Adding dependency from %s to %s", effectiveTargetId, argInstance._instanceId);
                    addDependency(effectiveTargetId, argInstance._instanceId);
                }
                
                // JsonHelper's output is the starting point; the loop below then overwrites
                // entries for this class's own fields.
                JSONObject json = JsonHelper.toJSONObject(arg);
                
                // Get fields declared by the object's own class
                List<Field> allFields = new ArrayList<>();
                if (argClass != null && argClass != Object.class) {
                    // getDeclaredFields covers only this class, so inherited fields are not
                    // re-encoded and keep whatever JsonHelper produced.
                    Field[] declaredFields = argClass.getDeclaredFields();
                    allFields.addAll(Arrays.asList(declaredFields));
                }
                
                for (Field field : allFields) {
                    if (Modifier.isStatic(field.getModifiers())){
                        continue;
                    }
                    // Needed to read private fields.
                    field.setAccessible(true);
                    String fieldName = field.getName();
                    Object value;
                    try {
                        value = field.get(arg);
                    } catch (Exception e) {
                        logger.error("[ProtoImpl] Exception getting field value: %s", e.getMessage());
                        continue;
                    }
                    // Null and non-JSON-able field values are left out unless they are arrays or
                    // enums, which encodeArg can still handle.
                    if (value == null) {
                        continue;
                    }
                    if (!isJsonAble(value)) {
                        Class<?> valueClass = value.getClass();
                        if (!(valueClass.isArray() || valueClass.isEnum())) {
                            continue;
                        }
                    }
                    // Nested values are encoded with this object's id as target, so any object
                    // registered while encoding them, such as an array element, becomes its
                    // dependent.
                    json.put(fieldName, encodeArg(value, jsonAble, argInstance._instanceId));
                }
                // Written last, so these tags replace any field that happens to have the same
                // name.
                json.put("_instanceId", argInstance._instanceId);
                json.put("_type", "instance");
                return json;
            } catch (Exception e) {
                // If the failure happens after registration, the object stays registered as
                // AUTOMATIC. The fallback below then reuses that id, because encodeInstance does
                // not change the type of an existing entry.
                logger.error("[ProtoImpl] Exception converting %s to JSON: %s", arg.getClass(), e.getMessage());
            }
        }
        
        // 默认情况下注册为实例
        Spec.ArgInstance argInstance = encodeInstance(arg, Spec.InstanceType.MANUAL);
        
        // Add dependency if target exists
        if (effectiveTargetId != null) {
            logger.debug("[ProtoImpl] Adding dependency from %s to %s", effectiveTargetId, argInstance._instanceId);
            addDependency(effectiveTargetId, argInstance._instanceId);
        }
        
        return argInstance;
    }

    public Object encodeEnumLikeClass(Class<?> clazz){
        return clazz.getName();
    }

    /**
     * Returns true only for String, Integer, Long, Float, Double, Boolean, or a class listed in
     * Util.JsonAbleClass; every other value gives false. Byte, Short and Character count only if
     * listed there.
     */
    public boolean isJsonAble(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof String ||
                value instanceof Integer ||
                value instanceof Long ||
                value instanceof Float ||
                value instanceof Double ||
                value instanceof Boolean) {
            return true;
        } else if (Util.JsonAbleClass.contains(value.getClass())) {
            return true;
        } else if (instanceMapId.get(value) != null) {
            return false;
        } else if (value.getClass().getName().startsWith("android.")){
            return false;
        } else if (value.getClass().getName().toLowerCase().contains("view")){
            return false;
        }
        return false;
    }

    // 默认情况下注册为MANUAL实例
    public Spec.ArgInstance encodeInstance(Object instance) {
        // A fresh uuid is generated even when the object turns out to be registered already, in
        // which case that uuid is discarded.
        return encodeInstance(instance, Util.uuid(), Spec.InstanceType.MANUAL);
    }

    // 带类型参数的实例化方法
    public Spec.ArgInstance encodeInstance(Object instance, Spec.InstanceType instanceType) {
        return encodeInstance(instance, Util.uuid(), instanceType);
    }

    // 注册实例并指定实例类型
    public Spec.ArgInstance encodeInstance(Object instance, String id, Spec.InstanceType instanceType) {
        // The first registration of an object fixes its id and type. For example, an object first
        // registered as MANUAL and later encoded through the JSON path keeps MANUAL.
        synchronized (lock) {
            String existingId = instanceMapId.get(instance);
            if (existingId != null) {
                logger.debug("[ProtoImpl] Found existing instance ID: %s", existingId);
                return Spec.ArgInstance.fromId(existingId);
            }

            // 使用新的id
            logger.debug("[ProtoImpl] Generated new instance ID: %s, type: %s", id, instanceType);

            // 注册实例并记录类型
            idMapInstance.put(id, instance);
            instanceMapId.put(instance, id);
            instanceTypes.put(id, instanceType);

            Spec.ArgInstance argInstance = new Spec.ArgInstance(id);
            logger.debug("[ProtoImpl] Successfully registered instance: %s", id);
            return argInstance;
        }
    }

    /**
     * Types are matched by position. Arguments beyond the end of expectedTypes use Object.class,
     * which means no adaptation. expectedTypes must be non-null unless arr is empty, and null arr
     * yields an empty list.
     */
    public ArrayList<Object> decodeArgs(Object[] arr, Class<?>[] expectedTypes) {
        if (arr == null) return new ArrayList<>();
        
        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; i < arr.length; i++) {
            Class<?> expectedType = i < expectedTypes.length ? expectedTypes[i] : Object.class;
            result.add(decodeArg(arr[i], expectedType));
        }
        return result;
    }

    // 添加一个不带类型参数的重载方法
    public ArrayList<Object> decodeArgs(Object[] arr) {
        return decodeArgs(arr, new Class<?>[0]);  // 默认使用 Object 类型
    }

    /**
     * 根据指定类型解码参数
     */
    private Object decodeArg(Object arg, Class<?> expectedType) {
        // Decoding happens in two stages: tags are resolved first, then the result is shaped to
        // the parameter type.
        Object decodedArg = basicDecode(arg);
        return adaptType(decodedArg, expectedType);
    }

    /**
     * 基础解码，处理基本类型和特殊类型
     */
    private Object basicDecode(Object arg) {
        // Check for null
        if (arg == null) {
            // Null passes through without any adaptation.
            return null;
        }

        // Handle basic types
        if (arg instanceof String || arg instanceof Boolean || arg instanceof Number) {
            return arg;
        } 
        // Handle complex types
        else if (arg instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) arg;
            if (jsonObject.containsKey("_type")) {
                return handleSpecialTypes(jsonObject);
            }
            // A JSONObject without "_type" is returned as it is, and the values nested inside it
            // are not decoded.
            return jsonObject;
        } 
        else if (arg instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) arg;
            List<Object> decodedList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each element is decoded recursively, so tagged objects inside arrays are
                // resolved too; the result is an ArrayList, not a JSONArray.
                decodedList.add(basicDecode(jsonArray.get(i)));
            }
            return decodedList;
        } 
        // Default return
        return arg;
    }

    /**
     * 处理特殊类型的解码
     */
    private Object handleSpecialTypes(JSONObject jsonObject) {
        String type = jsonObject.getString("_type");
        
        if ("instance".equals(type)) {
            String instanceId = jsonObject.getString("_instanceId");
            String serviceName = jsonObject.getString("_serviceName");
            // With a service name, lookup falls back to the view manager for "$View" services and
            // throws only when nothing is found. Without one, a destroyed id throws before any
            // lookup.
            Object instance = serviceName != null ? decodeInstance(instanceId, serviceName) : decodeInstance(instanceId);
            if (instance != null) {
                // An unresolved instance, like an unknown "_type", falls through and returns the
                // JSON object itself. For example, {"_type":"instance","_instanceId":"x"} with x
                // unregistered and not destroyed comes back unchanged.
                return instance;
            }
        } 
        else if ("variable".equals(type)) {
            String varName = jsonObject.getString("_varName");
            return decodeVariable(varName);
        } 
        else if ("enum".equals(type)) {
            String enumName = jsonObject.getString("_enumName");
            Integer value = jsonObject.getInteger("_value");
            String name = jsonObject.getString("_name");
            // Both the name and the numeric value are passed; decodeEnum tries the name first.
            return decodeEnum(enumName, value, name);
        } 
        else if ("base64".equals(type)) {
            return decodeBase64(jsonObject);
        } 
        else if ("asset".equals(type)) {
            return decodeAsset(jsonObject);
        }
        
        return jsonObject;
    }

    /**
     * 类型适配
     */
    private Object adaptType(Object decodedArg, Class<?> expectedType) {
        // If decodedArg is null or expectedType is Object, return directly
        if (decodedArg == null || expectedType == Object.class) {
            return decodedArg;
        }
    
        // Array type adaptation
        if (expectedType.isArray() && decodedArg instanceof Collection) {
            return convertToTypedArray((Collection<?>) decodedArg, expectedType);
        }
    
        // List/Collection type adaptation
        if (Collection.class.isAssignableFrom(expectedType)) {
            // Keep original type for collections
            return decodedArg;
        }
    
        // Basic type adaptation
        if (decodedArg instanceof Number) {
            // For example, Integer 3 with expected long becomes 3L, and Double 2.7 with expected
            // int becomes 2.
            return convertNumber((Number) decodedArg, expectedType);
        }
    
        return decodedArg;
    }

    /**
     * 数值类型转换
     */
    private Object convertNumber(Number number, Class<?> targetType) {
        // Narrowing follows Java's Number conversions. For example, 3000000000L with target int
        // becomes -1294967296. Targets other than int, long, double and float, such as short, get
        // the number unchanged.
        if (targetType == Integer.class || targetType == int.class) {
            return number.intValue();
        } else if (targetType == Long.class || targetType == long.class) {
            return number.longValue();
        } else if (targetType == Double.class || targetType == double.class) {
            return number.doubleValue();
        } else if (targetType == Float.class || targetType == float.class) {
            return number.floatValue();
        }
        return number;
    }

    /**
     * 转换为指定类型的数组
     */
    private Object convertToTypedArray(Collection<?> collection, Class<?> arrayType) {
        // The array is sized to the collection, and each element is adapted with the component
        // type, so nested arrays such as int[][] from a list of lists are built recursively.
        Class<?> componentType = arrayType.getComponentType();
        Object array = Array.newInstance(componentType, collection.size());
        
        int index = 0;
        for (Object element : collection) {
            // 递归处理数组元素的类型适配
            Object adaptedElement = adaptType(element, componentType);
            try {
                // Array.set unboxes into primitive arrays. A null or mismatched element throws
                // IllegalArgumentException, which is logged and rethrown. The post-increment is
                // why the log uses index - 1.
                Array.set(array, index++, adaptedElement);
            } catch (IllegalArgumentException e) {
                logger.error("[ProtoImpl] Type mismatch at index %d: %s cannot be cast to %s", 
                    index - 1, adaptedElement != null ? adaptedElement.getClass() : "null", componentType);
                throw e;
            }
        }
        return array;
    }

    // 不带类型信息的 decodeArg 方法
    public Object decodeArg(Object arg) {
        // Resolves tags only; no number or array adaptation is applied.
        return basicDecode(arg);
    }

    private byte[] decodeBase64(JSONObject jsonObject) {
        String base64String = jsonObject.getString("_value");
        if (base64String == null) {
            return null;
        }
        // Returns null when "_value" is missing. Malformed Base64 makes Android's decoder throw
        // IllegalArgumentException.
        return Base64.decode(base64String, Base64.DEFAULT);
    }

    /**
     * The destroyed check comes before the lookup. An unknown id returns null, and so does a
     * dependent removed by the chain walk, since only directly destroyed ids are recorded.
     */
    public Object decodeInstance(String id) {
        synchronized (lock) {
            if (isInstanceDestroyed(id)) {
                logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", id);
                throw new IllegalStateException("Instance with ID " + id + " has been destroyed.");
            }
            return idMapInstance.get(id);
        }
    }

    /**
     * A destroyed id throws only if neither the registry nor, for "$View" services, the view
     * manager still yields an object.
     */
    public Object decodeInstance(String id, String serviceName) {
        synchronized (lock) {
            Object instance = idMapInstance.get(id);
            if (instance == null && serviceName != null) {
                if (serviceName.startsWith("$View")) {
                    instance = VolcViewManager.getViewById(id);
                }
            }
            if (instance == null && isInstanceDestroyed(id)) {
                logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", id);
                throw new IllegalStateException("Instance with ID " + id + " has been destroyed.");
            }
            return instance;
        }
    }

    public Object decodeVariable(String varName) {
        return variableManager.getVar(varName, null);
    }

    /**
     * Resolves the enum class by its full name. A class that is not an enum throws
     * RuntimeException. Checked failures such as ClassNotFoundException are wrapped in
     * RuntimeException, while runtime ones are rethrown unchanged.
     */
    public Enum<?> decodeEnum(String enumName, Integer value, String name) {
        try {
            Class<?> enumClass = Class.forName(enumName);
            if (!enumClass.isEnum()) {
                throw new RuntimeException("class " + enumName + " is not enum.");
            }
            @SuppressWarnings("unchecked")
            Class<? extends Enum> typedEnumClass = enumClass.asSubclass(Enum.class);
            return decodeEnum(typedEnumClass, value, name);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Tries three steps in order: the constant name, then a "value" field, then the ordinal. A
     * failed name lookup is silently ignored. If both arguments are null or nothing matches,
     * RuntimeException is thrown; for example, value 7 on an enum with three constants and no
     * matching value field fails.
     */
    public Enum<?> decodeEnum(Class<? extends Enum> enumClass, Integer value, String name) {
        try {
            // 优先尝试枚举常量名
            if (name != null) {
                try {
                    return Enum.valueOf(enumClass, name);
                } catch (Exception e) {
                }
            }

            // 其次尝试自定义值映射
            if (value != null) {
                // Every constant's value field is tested before any ordinal, so for A(value=5),
                // B(value=0), value 0 returns B.
                Enum[] constants = (Enum[]) enumClass.getMethod("values").invoke(null);
                for (Enum constant : constants) {
                    try {
                        // The field is compared with equals against an Integer, so only int or
                        // Integer fields can match; a long field holding 5 does not equal Integer
                        // 5.
                        Field field = constant.getClass().getDeclaredField("value");
                        field.setAccessible(true);
                        Object fieldValue = field.get(constant);
                        if (fieldValue != null && fieldValue.equals(value)) {
                            return constant;
                        }
                    } catch (Exception e) {
                        // field: value not found
                    }
                }
                for (Enum constant : constants) {
                    // value is unboxed here and is non-null because of the check above.
                    if (constant.ordinal() == value) {
                        return constant;
                    }
                }
            }

            throw new RuntimeException(
                    "invalid enum value: " + value + " or " + name
            );
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a static field of the class itself by name. If there is no such field, it tries a
     * public constructor taking one String and passes the name. A failed construction is logged
     * and yields null. A non-static field or an inaccessible field throws RuntimeException, and a
     * null name returns null.
     */
    public Object decodeEnumLikeClass(Class<?> clazz, String fieldName) {
        if (fieldName == null) return null;

        Object fieldValue = null;
        try {
            Field field = clazz.getDeclaredField(fieldName);
            if (!Modifier.isStatic(field.getModifiers())) {
                throw new RuntimeException("class " + clazz.getName() + " Field " + fieldName + " is not static.");
            }
            field.setAccessible(true);
            fieldValue = field.get(null);
        } catch (NoSuchFieldException e) {
            try {
                Constructor<?> constructor = clazz.getConstructor(String.class);
                fieldValue = constructor.newInstance(fieldName);
            } catch (NoSuchMethodException nsme) {
                VolcLogger.getInstance().warn(
                        "Class " + clazz.getName() + " does not have a constructor with a single String parameter."
                );
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
                VolcLogger.getInstance().error(
                        "Failed to instantiate an object of class " + clazz.getName() + ": " + ex.getMessage()
                );
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access field " + fieldName + " in " + clazz.getName(), e);
        }
        return fieldValue;
    }

    public Object decodeAsset(JSONObject jsonObject) {
        return null;
    }

    /**
     * Clears the registry, the types, the graph and the static destroyed set, but not
     * variableManager or helper. Unlike destroyInstance, it does not clean up event emitters on
     * the objects.
     */
    public void dispose() {
        logger.debug("[ProtoImpl] Clearing all maps");
        synchronized (lock) {
            dependencyGraph.clear();
            instanceTypes.clear();
            idMapInstance.clear();
            instanceMapId.clear();
            destroyedInstanceIds.clear();
        }
        logger.debug("[ProtoImpl] Successfully cleared all data");
    }

    /**
     * Recursively cleans up all instances that the given instance depends on.
     * This method handles circular dependencies and respects instance types:
     * - MANUAL instances are never automatically destroyed
     * - AUTOMATIC instances are destroyed when their dependency chain is cleaned up
     * 
     * @param instanceId The ID of the instance whose dependencies need to be cleaned up
     * @param visited Set of visited instances to prevent circular dependencies
     */
    private void cleanupDependencyChain(String instanceId, Set<String> visited) {
        logger.debug("[ProtoImpl] Starting cleanup dependency chain for instance: %s", instanceId);
        
        // Check for circular dependency
        if (visited.contains(instanceId)) {
            logger.debug("[ProtoImpl] Instance %s has already visited, skipping", instanceId);
            return;
        }
        // The id is marked before its dependents are visited, so a cycle such as A→B→A stops at
        // the second A.
        visited.add(instanceId);
        logger.debug("[ProtoImpl] added instance %s to visited set", instanceId);

        Set<String> dependencies = dependencyGraph.get(instanceId);
        if (dependencies != null) {
            logger.debug("[ProtoImpl] Found dependencies for instance: %s", instanceId);
            // A null type, meaning the source is unregistered, takes the MANUAL branch below.
            Spec.InstanceType sourceType = instanceTypes.get(instanceId);
            logger.debug("[ProtoImpl] Instance type: %s", sourceType);
            
            for (String depId : dependencies) {
                Spec.InstanceType depType = instanceTypes.get(depId);
                if (depType != null) {
                    logger.debug("[ProtoImpl] processing dependency %s of type %s", depId, depType);
                    
                    // If source instance is AUTOMATIC, we need to destroy its dependencies
                    if (sourceType == Spec.InstanceType.AUTOMATIC) {
                        // If dependency is AUTOMATIC, recursively clean up its dependencies
                        if (depType == Spec.InstanceType.AUTOMATIC) {
                            logger.debug("[ProtoImpl] Both source and dependency are AUTOMATIC, cleaning up dependency %s", depId);
                            cleanupDependencyChain(depId, visited);
                            // Always destroy AUTOMATIC instances
                            destroyInstanceInternal(depId);
                        } else {
                            // MANUAL instance should not be auto-destroyed
                            logger.debug("[ProtoImpl] Dependency %s is MANUAL, skipping destruction", depId);
                        }
                    } else {
                        // For MANUAL source instances, only clean up their dependency chain
                        // but don't destroy the dependencies
                        logger.debug("[ProtoImpl] Source is MANUAL, only cleaning dependency chain for %s", depId);
                        cleanupDependencyChain(depId, visited);
                    }
                } else {
                    // A dependency with no type is skipped, and its own chain is not walked.
                    logger.debug("[ProtoImpl] Instance type not found for dependency: %s", depId);
                }
            }
        } else {
            logger.debug("[ProtoImpl] No dependencies found for instance: %s", instanceId);
        }
        logger.debug("[ProtoImpl] Finished cleanup dependency chain for instance: %s", instanceId);

        // Clean up this instance's dependency list
        dependencyGraph.remove(instanceId);
    }
    /**
     * Reads the public field "ee" through getField, calls cleanup on an EventEmitterImpl, then
     * clears the field. Failures to find or access the field are only logged.
     */
    private void cleanupEventReceiver(Object instance){
        if (instance instanceof BeanFactory.EventReceiver) {
            try {
                Field eventEmitterField = instance.getClass().getField("ee");
                if (eventEmitterField != null) {
                    BeanFactory.EventEmitter eventEmitter = (BeanFactory.EventEmitter) eventEmitterField.get(instance);
                    if (eventEmitter != null) {
                        // 如果 eventEmitter 是 EventEmitterImpl 类型，调用其 cleanup 方法
                        if (eventEmitter instanceof EventEmitterImpl) {
                            ((EventEmitterImpl) eventEmitter).cleanup();
                        }
                        eventEmitterField.set(instance, null);
                    }
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // 如果字段不存在或无法访问，则记录日志
                logger.warn("[ProtoImpl] Failed to clean up event emitter: %s", e.getMessage());
            }
        }
    }
    /**
     * Callers hold lock. Unknown ids are ignored. The graph and the destroyed set are not touched
     * here.
     */
    private void destroyInstanceInternal(String instanceId) {
        Object instance = idMapInstance.get(instanceId);
        if (instance == null) {
            return;
        }

        cleanupEventReceiver(instance);


        idMapInstance.remove(instanceId);
        // Removal by key relies on the instance's equals/hashCode matching its state at
        // registration.
        instanceMapId.remove(instance);
        instanceTypes.remove(instanceId); // 清理实例类型
    }


    /**
     * Null or unregistered ids only log a warning. Afterwards, decodeInstance throws for this id.
     */
    public void destroyInstance(String instanceId) {
        logger.debug("[ProtoImpl] Destroying instance: %s", instanceId);
        if (instanceId == null) {
            logger.warn("[ProtoImpl] Attempted to destroy null instanceId");
            return;
        }
        
        synchronized (lock) {
            // Check if instance exists; an id destroyed before is not found either
            Object instance = idMapInstance.get(instanceId);
            if (instance == null) {
                logger.warn("[ProtoImpl] Instance not found for id: %s", instanceId);
                return;
            }

            // Clean up dependency chain
            cleanupDependencyChain(instanceId, new HashSet<>());

            // Destroy the instance itself
            destroyInstanceInternal(instanceId);
            destroyedInstanceIds.add(instanceId);
        }
        
        logger.debug("[ProtoImpl] Successfully destroyed instance: %s", instanceId);
    }

    /**
     * Adds a dependency from one instance to another.
     * This method ensures thread safety through synchronized access to the dependency graph.
     * 
     * @param instanceId The ID of the instance that has the dependency
     * @param dependencyId The ID of the instance that is being depended upon
     */
    public void addDependency(String instanceId, String dependencyId) {
        synchronized (lock) {
            dependencyGraph.computeIfAbsent(instanceId, k -> new HashSet<>()).add(dependencyId);
            logger.debug("[ProtoImpl] Added dependency: %s -> %s", instanceId, dependencyId);
        }
    }

    /**
     * Reads the static set shared by every ProtoImpl object; the callers in this class hold lock
     * while calling it.
     */
    public static boolean isInstanceDestroyed(String instanceId) {
        return destroyedInstanceIds.contains(instanceId);
    }
}
