/*
 * Executes incoming reflective API calls against Java classes named by the caller: creating
 * instances, calling static and instance methods, reading and writing fields, reading values and
 * delivering event results. Both handleApiCall forms go through callApiImpl, which moves $View
 * services and runOnMainThread calls onto the Android main looper; executeApiCall then dispatches
 * on callType. Arguments are decoded by the inherited proto, matched to a method or constructor
 * and coerced by normalizeValue. Bitmap parameters load through AssetHelper, either by blocking or
 * by tasks queued on the AsyncExecutionContext. Results are encoded through proto and wrapped as
 * Spec.Return, either for a callback or as JSON.
 */
package com.volcengine.VolcApiEngine.runtime;

import static java.util.Map.entry;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;
import com.volcengine.VolcApiEngine.events.ProxyInvocationHandlerImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 消息消费者 - 处理传入的API调用请求
 */
public class MessageConsumer extends MessageSender {
    private static final VolcLogger logger = VolcLogger.getInstance();
    /**
     * Handler bound to the main looper; callApiImpl posts calls here when they must run on the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a primitive type name to the boxed class name that reflection reports for an argument
     * value, so the constructor search accepts an Integer argument for an int parameter: "int"
     * maps to "java.lang.Integer".
     */
    private static final Map<String, String> PrimitiveClassMap = Map.ofEntries(
            entry("int", "java.lang.Integer"),
            entry("long", "java.lang.Long"),
            entry("boolean", "java.lang.Boolean"),
            entry("byte", "java.lang.Byte"),
            entry("short", "java.lang.Short"),
            entry("float", "java.lang.Float"),
            entry("double", "java.lang.Double"),
            entry("char", "java.lang.Character"));


    /**
     * The receiver goes to MessageSender; the proto and beanFactory fields used throughout this
     * class are inherited rather than declared here.
     */
    public MessageConsumer(IEventReceiver callback) {
        super(callback);
    }

    /**
     * 异步处理API调用
     * @param callParams 调用参数
     * @param callback 回调接口
     */
    public void handleApiCall(Spec.CallParams callParams, VolcApiEngine.CallApiCallback callback) {
        // Callback form: errors thrown while the call is set up go straight to resultHandler, and
        // values or errors produced by queued tasks reach it through the execution context, so
        // callback.onReturn always receives a Spec.Return rather than an exception.
        logger.debug("[MessageConsumer] Handling API call: %s", callParams.callType);
        
        // 创建回调处理器
        AsyncHelper.CallApiResultHandler resultHandler = new AsyncHelper.CallApiResultHandler() {
            @Override
            public void onResult(Exception error, Object returnValue) {
                if (error != null) {
                    logger.error("[MessageConsumer] API call failed: %s - %s", callParams, error.getMessage());
                    error.printStackTrace();
                    Spec.Return errorResult = Spec.Return.fail(error);
                    callback.onReturn(errorResult);
                } else {
                    logger.debug("[MessageConsumer] API call succeeded with value: %s", returnValue);
                    Spec.Return successResult = Spec.Return.success(returnValue);
                    callback.onReturn(successResult);
                }
            }
        };

        // The context is passed down so that main-thread hops, bitmap loads and variable lookups
        // can queue tasks instead of blocking; those paths return null and leave the real value to
        // the queued tasks.
        AsyncHelper.AsyncExecutionContext asyncTaskExecutor = new AsyncHelper.AsyncExecutionContext(resultHandler);
        
        try {
            logger.debug("[MessageConsumer] Executing API call: %s", callParams);
            Object returnValue = callApiImpl(callParams, asyncTaskExecutor);
            // The direct return value is handed to the context, which by now also holds any tasks
            // that callApiImpl queued.
            asyncTaskExecutor.execute(returnValue);
        } catch (Exception e) {
            logger.error("[MessageConsumer] Failed to execute API call: %s - %s", callParams, e.getMessage());
            // Exceptions from reflection or dispatch, including the RuntimeExceptions raised for
            // unknown classes or instance ids, become a failed Spec.Return.
            resultHandler.onResult(e, null);
        }
    }

    /**
     * 同步处理API调用
     * @param callParams 调用参数
     * @return JSON格式的结果
     */
    public String handleApiCall(Spec.CallParams callParams) {
        // With no execution context every path blocks: worker-thread calls that need the main
        // thread wait on a latch, and bitmap arguments are loaded with join, so the JSON holds the
        // final value or the error.
        try {
            logger.debug("[MessageConsumer] Handling sync API call: %s", callParams);
            Object returnValue = callApiImpl(callParams, null);
            Spec.Return result = Spec.Return.success(returnValue);
            return JsonHelper.getJsonString(result);
        } catch (Exception e) {
            logger.error("[MessageConsumer] Sync API call failed: %s - %s", callParams, e.getMessage());
            e.printStackTrace();
            Spec.Return errorResult = Spec.Return.fail(e);
            return JsonHelper.getJsonString(errorResult);
        }
    }

    /**
     * 核心API调用实现
     */
    private Object callApiImpl(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext asyncTaskExecutor)
            throws NoSuchFieldException, InvocationTargetException, IllegalAccessException, InstantiationException {

        // $View services and calls with runOnMainThread set must run on the Android main thread;
        // when already on it, the else branch runs the call inline, because waiting on the latch
        // from the main thread would block the very thread that has to run the posted call.
        if ((callParams.serviceName.startsWith("$View") || Boolean.TRUE.equals(callParams.runOnMainThread)) && !isMainThread()) {
            if (asyncTaskExecutor != null) {
                // Async path: the whole call becomes one queued task that runs on the main looper
                // and passes its value, or the wrapped exception, to next; tasks that
                // executeApiCall queues itself land on the same context, and the caller gets null
                // now.
                asyncTaskExecutor.addAsyncTask(asyncHandler -> mainHandler.post(() -> {
                    try {
                        Object value = executeApiCall(callParams, asyncTaskExecutor);
                        asyncHandler.next(value);
                    } catch (Exception e) {
                        asyncHandler.next(new RuntimeException(e));
                    }
                }));
                return null;
            } else {
                // Sync path from a worker thread: one-element arrays carry the value and the
                // exception out of the lambda, and the latch makes this thread wait until the main
                // looper has run the call.
                Object[] result = new Object[1];
                Exception[] exception = new Exception[1];
                CountDownLatch latch = new CountDownLatch(1);
                mainHandler.post(() -> {
                    try {
                        result[0] = executeApiCall(callParams, asyncTaskExecutor);
                    } catch (Exception e) {
                        exception[0] = e;
                    } finally {
                        // countDown sits in finally so the waiting thread is released even when
                        // the call throws.
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // Interruption while waiting does not cancel the posted call; it still runs on
                    // the main thread, but its result is dropped.
                    throw new RuntimeException("Main thread execution interrupted", e);
                }

                if(exception[0] != null) {
                    // A failure inside the posted call is rethrown here, wrapped, so the
                    // synchronous caller's catch turns it into a failed Spec.Return.
                    throw new RuntimeException(exception[0]);
                }
                return result[0];
            }
        } else {
            // Already on the main thread, or not required to be there: the call runs on the
            // current thread.
            return executeApiCall(callParams, asyncTaskExecutor);
        }
    }

    /**
     * 执行API调用的具体逻辑
     */
    private Object executeApiCall(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext asyncTaskExecutor)
            throws NoSuchFieldException, InvocationTargetException, IllegalAccessException, InstantiationException {
        
        // Unpacks the call parameters and routes by callType; each handler returns an already
        // encoded value or null, and null is also what unknown call types yield.
        String callType = callParams.callType;
        String serviceName = callParams.serviceName;
        String memberName = callParams.memberName;
        String methodName = callParams.methodName;
        String instanceId = callParams._instanceId;
        String traceId = callParams._traceId;
        Object[] args = callParams.args;
        Map<String, Object> data = callParams.members;
        // A missing instance type falls back to AUTOMATIC before it is passed on to
        // newInstanceCallImpl.
        Spec.InstanceType instanceType = callParams._instanceType != null ? 
            callParams._instanceType : Spec.InstanceType.AUTOMATIC;
        
        logger.debug("[MessageConsumer] Processing API call - Type: %s, Service: %s, Method: %s",
                callType, serviceName, methodName);

        // Checked before the switch because most handlers use the service name as a class name or
        // as part of the instance lookup.
        if (serviceName == null) {
            logger.error("[MessageConsumer] Service name is null");
            throw new RuntimeException("Invalid service name");
        }

        // This is a switch on a String, so a null callType throws NullPointerException here, which
        // the handleApiCall methods report as a failure.
        switch (callType) {
            case "new_instance":
                logger.debug("[MessageConsumer] Handling NEW_INSTANCE: %s (id: %s)", serviceName, instanceId);
                return newInstanceCallImpl(serviceName, instanceId, args, data, instanceType, asyncTaskExecutor);
                
            case "plain_api_call":
                logger.debug("[MessageConsumer] Handling PLAIN_API_CALL: %s.%s", serviceName, methodName);
                return plainApiCallImpl(serviceName, methodName, args, asyncTaskExecutor);
                
            case "instance_properties_get":
                return instancePropertiesGet(serviceName, instanceId);
                
            case "destroy_instance":
                return destroyInstanceImpl(instanceId);
                
            case "instance_event_add":
                return instanceEventAddImpl(serviceName, instanceId, methodName);
                
            case "instance_event_remove":
                return instanceEventRemoveImpl(serviceName, instanceId, methodName);

            case "instance_event_result":
                // Only the first argument is forwarded as the event payload; an empty args array
                // throws ArrayIndexOutOfBoundsException here.
                return instanceEventResultImpl(serviceName, instanceId, traceId, args[0]);
            case "var_get":
                logger.debug("[MessageConsumer] Handling VAR_GETTER: %s.%s", serviceName, memberName);
                return varGetImpl(serviceName, memberName, args, asyncTaskExecutor);
            case "instance_member_get":
                return instanceMemberGetImpl(serviceName, instanceId, memberName);
                
            case "instance_member_set":
                return instanceMemberSetImpl(serviceName, instanceId, memberName, args);
                
            case "instance_method_invoke":
                logger.debug("[MessageConsumer] Handling INSTANCE_METHOD_CALL: %s.%s", serviceName, methodName);
                return instanceMethodCallImpl(serviceName, instanceId, methodName, args, asyncTaskExecutor);
                
            default:
                logger.warn("[MessageConsumer] Unknown call type: %s", callType);
                return null;
        }
    }

    /**
     * Resolves a named value in up to three stages. First it tries the variable manager's
     * synchronous lookup with the decoded arguments. With an execution context it then queues the
     * manager's callback lookup as a task. Only for synchronous calls does it finally read a
     * public static field of className by reflection.
     */
    private Object varGetImpl(String className, String memberName, Object[] args, AsyncHelper.AsyncExecutionContext asyncTaskExecutor) {
        Object[] trueArgs = proto.decodeArgs(args).toArray();

        Object cachedValue = this.proto.variableManager.getVar(memberName, trueArgs);
        // A null from the synchronous lookup counts as a miss, so a variable whose value is null
        // falls through to the later stages.
        if (cachedValue != null) {
            return proto.encodeArg(cachedValue);
        }

        if (asyncTaskExecutor != null) {
            // The callback lookup reports an error or a value; the error goes to next unencoded,
            // while the value is encoded through proto first.
            asyncTaskExecutor.addAsyncTask(asyncHandler -> this.proto.variableManager.getVar(memberName, trueArgs, (e, v) -> {
                if(e != null) {
                    asyncHandler.next(e);
                } else {
                    asyncHandler.next(proto.encodeArg(v));
                }
            }));
            return null;
        }

        try {
            // Synchronous fallback: getField finds only public fields, inherited ones included,
            // and get(null) reads the field as static.
            Class<?> clazz = Class.forName(className);
            Object ret = clazz.getField(memberName).get(null);
            if (ret != null) {
                return proto.encodeArg(ret);
            }
        } catch (Exception ignored) {
            // Every failure in this block, whether an unknown class or a missing or unreadable
            // field, is reported with the same class-name message.
            throw new RuntimeException("invalid class name:" + className);
        }

        // A static field holding null yields null, the same result as an unknown call type.
        return null;
    }
    /**
     * 普通API调用实现
     */
    private Object plainApiCallImpl(String className, String methodName, Object[] args, AsyncHelper.AsyncExecutionContext asyncTaskExecutor)
            throws InvocationTargetException, IllegalAccessException {
        
        // Static call: the class is loaded by name, findMethod picks the method, the arguments are
        // decoded and coerced to its parameter types, and the result is encoded through proto.
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (Exception e) {
            throw new RuntimeException("invalid class name:" + className);
        }

        Method targetMethod = findMethod(clazz, methodName, args);
        Object[] trueArgs = this.normalizeArguments(targetMethod, args, asyncTaskExecutor);
        // hasPendingTask is true when normalizeArguments queued a bitmap load. The invocation is
        // then queued behind that load so it sees the loaded bitmap, which the loader writes into
        // this same trueArgs array.
        if (asyncTaskExecutor != null && asyncTaskExecutor.hasPendingTask()) {
            // Bitmap arguments are still loading; the method runs once they are in trueArgs.
            asyncTaskExecutor.addAsyncTask(asyncHandler -> asyncHandler.next(proto.encodeArg(this.invokeFn(clazz, targetMethod, trueArgs))));
            return null;
        }
        // The Class object is passed as receiver; Method.invoke ignores the receiver for static
        // methods, so this path is meant for static targets.
        Object result = this.invokeFn(clazz, targetMethod, trueArgs);
        return proto.encodeArg(result);
    }

    /**
     * 创建新实例
     */
    private Object newInstanceCallImpl(String className, String instanceId, Object[] args,
                                      Map<String, Object> data, Spec.InstanceType instanceType, AsyncHelper.AsyncExecutionContext asyncTaskExecutor)
            throws InvocationTargetException, IllegalAccessException, InstantiationException {
        
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (Exception e) {
            throw new RuntimeException("invalid class name:" + className);
        }

        // An instance is built in one of three ways: through the bean factory for a registered
        // class, as a dynamic proxy for an interface, or through one of a concrete class's public
        // constructors.
        boolean hasRegisteredImpl = this.beanFactory.contains(clazz);
        Object instance;
        if (hasRegisteredImpl) {
            // Registered classes get the decoded args without per-parameter coercion; a null from
            // the factory means no implementation was found for the class.
            Object[] trueArgs = proto.decodeArgs(args).toArray();

            instance = this.beanFactory.createClassImpl(clazz, instanceId, trueArgs);
            if (instance == null) {
                throw new RuntimeException("invalid abstract class, can't find implement class=" + className);
            }

            return proto.encodeInstance(instance, instanceId, instanceType);
        } else if (clazz.isInterface()) {
            Object[] trueArgs = proto.decodeArgs(args).toArray();

            // The proxy routes every interface method to ProxyInvocationHandlerImpl, which
            // receives this consumer, the interface, the instance id and the decoded args.
            instance = Proxy.newProxyInstance(
                clazz.getClassLoader(),
                new Class[]{clazz},
                new ProxyInvocationHandlerImpl(this, clazz, instanceId, trueArgs)
            );

            return proto.encodeInstance(instance, instanceId, instanceType);
        } else {
            // Constructor search: the first public constructor of matching arity whose coerced
            // arguments all fit wins. An argument fits when its class equals the parameter type or
            // is the boxed form of a primitive parameter. If none fits fully, the last
            // arity-matching public constructor examined is kept, along with its trueArgs.
            Constructor<?> targetConstructor = null;
            Constructor<?>[] constructors = clazz.getDeclaredConstructors();
            
            Object[] trueArgs = null;
            for (Constructor<?> constructor : constructors) {
                Class<?>[] parameterTypes = constructor.getParameterTypes();
                if (Modifier.isPublic(constructor.getModifiers()) && parameterTypes.length == args.length) {
                    targetConstructor = constructor;
                    // Arguments are coerced to this candidate's parameter types before the check,
                    // so an incoming numeric value is already parsed for a primitive parameter
                    // when the names are compared.
                    trueArgs = normalizeArguments(targetConstructor, args, asyncTaskExecutor);
                    int i = 0;
                    for (; i < parameterTypes.length; i++) {
                        // null fits any parameter but a primitive one
                        if (trueArgs[i] == null) {
                            if (parameterTypes[i].isPrimitive()) break;
                            continue;
                        }
                        String paramTypeName = parameterTypes[i].getName();
                        // Compared by exact class name, so a subclass or implementation does not
                        // match its supertype; for example, an ArrayList argument for a List
                        // parameter breaks the loop.
                        String argValueName = trueArgs[i].getClass().getName();

                        if (!paramTypeName.equals(argValueName)) {
                            // A name mismatch is accepted only when the parameter is primitive and
                            // the argument is its boxed class, such as int with java.lang.Integer
                            // or boolean with java.lang.Boolean.
                            if (!PrimitiveClassMap.containsKey(paramTypeName) ||
                                !Objects.equals(PrimitiveClassMap.get(paramTypeName), argValueName)) {
                                break;
                            }
                        }
                    }
                    // Reaching the end without a break means every argument fit, so this
                    // constructor and its trueArgs are final.
                    if (i == parameterTypes.length) {
                        break;
                    }
                }
            }

            if (targetConstructor == null) {
                throw new RuntimeException("invalid class, can't find available constructor" + className);
            }

            // If a bitmap load was queued, creation is redone inside a task with a null context.
            // That makes normalizeArguments load the bitmaps synchronously and repeat the
            // constructor search. The freshly built, encoded instance is passed to next.
            if (asyncTaskExecutor != null && asyncTaskExecutor.hasPendingTask()) {
                // Bitmap arguments are still loading; once they have, the instance is made as a
                // synchronous call makes it.
                asyncTaskExecutor.addAsyncTask(asyncHandler -> {
                    try {
                        asyncHandler.next(newInstanceCallImpl(className, instanceId, args, data, instanceType, null));
                    } catch (InstantiationException e) {
                        asyncHandler.next(e);
                    }
                });
                return null;
            }
            // The constructor runs with the coerced arguments; an exception thrown inside it
            // surfaces as InvocationTargetException.
            instance = targetConstructor.newInstance(trueArgs);

            // 设置成员字段数据
            if (data != null) {
                // Each members entry sets a field declared by this exact class, not by a
                // superclass, on the new instance. The value is decoded and then coerced to the
                // field's generic type first, and setAccessible lets private fields be written.
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    try {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        Field field = clazz.getDeclaredField(key);
                        field.setAccessible(true);
                        // 进行类型转换（处理包装类型如Float和原始类型）
                        Object trueValue = this.proto.decodeArg(value);
                        Object normalizedValue = normalizeValue(field.getGenericType(), trueValue);
                        field.set(instance, normalizedValue);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        // An unknown or inaccessible field is logged and skipped, so the remaining
                        // members are still applied and the instance is still returned.
                        logger.warn("[MessageConsumer] Failed to set member %s: %s: %s",
                                className, entry.getKey(), e.getMessage());
                    }
                }
            }
        }

        // Only the constructor path reaches here; the registered and interface paths return
        // earlier.
        return proto.encodeInstance(instance, instanceId, instanceType);
    }

    /**
     * 实例方法调用
     */
    private Object instanceMethodCallImpl(String className, String instanceId, String methodName, Object[] args, AsyncHelper.AsyncExecutionContext asyncTaskExecutor)
            throws InvocationTargetException, IllegalAccessException {

        // The instance is looked up in proto by id and class name; an id that resolves to nothing
        // fails the call.
        Object instance = this.proto.decodeInstance(instanceId, className);
        if(instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }

        // Any raw argument that is a map tagged with _type "instance" and carrying an _instanceId
        // records a dependency from this instance to the argument instance, before the method is
        // invoked.
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Map) {
                    Map<?, ?> objArgMap = (Map<?, ?>) arg;
                    if ("instance".equals((String) objArgMap.get("_type"))) {
                        String instanceArgId = (String) objArgMap.get("_instanceId");
                        if (instanceArgId != null) {
                            logger.debug("[MessageConsumer] Adding dependency from %s to %s", instanceId, instanceArgId);
                            proto.addDependency(instanceId, instanceArgId);
                        }
                    }
                }
            }
        }

        // The method is searched on the runtime class of the instance rather than on className, so
        // methods of a subclass are found.
        Method targetMethod = findMethod(instance.getClass(), methodName, args);
        Object[] trueArgs = this.normalizeArguments(targetMethod, args, asyncTaskExecutor);

        if(asyncTaskExecutor != null && asyncTaskExecutor.hasPendingTask()) {
            asyncTaskExecutor.addAsyncTask(asyncHandler -> {
                Object result = this.invokeFn(instance, targetMethod, trueArgs);
                // Unlike the static path, the result is encoded with a false flag and the owning
                // instance id.
                result = proto.encodeArg(result, false, instanceId);

                asyncHandler.next(result);
            });
            return null;
        } else {
            Object result = this.invokeFn(instance, targetMethod, trueArgs);
            return proto.encodeArg(result, false, instanceId);
        }
    }
    /**
     * 设置实例属性
     */
    private Object instanceMemberSetImpl(String className, String instanceId, String memberName, Object[] args)
            throws IllegalAccessException, NoSuchFieldException {
        // Setter: the field is looked up among the runtime class's own declarations, the first
        // argument is decoded and coerced to the field's generic type, and setAccessible allows
        // private fields to be written.
        Object instance = this.proto.decodeInstance(instanceId, className);
        if(instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }

        Field field = instance.getClass().getDeclaredField(memberName);
        // normalizeMemberSetValue reads index 0 of the decoded list, so an empty list fails there
        // before the field is touched.
        Object finalObject = this.normalizeMemberSetValue(field, args);

        field.setAccessible(true);
        field.set(instance, finalObject);

        // The dependency is recorded only after the set has succeeded, and only when the raw value
        // is a map tagged as an instance reference.
        if (args != null && args.length > 0) {
            Object argValue = args[0];
            if (argValue instanceof Map) {
                Map<?, ?> objArgMap = (Map<?, ?>) argValue;
                if ("instance".equals((String) objArgMap.get("_type"))) {
                    String instanceArgId = (String) objArgMap.get("_instanceId");
                    if (instanceArgId != null) {
                        logger.debug("[MessageConsumer] Adding property dependency from %s to %s", instanceId, instanceArgId);
                        proto.addDependency(instanceId, instanceArgId);
                    }
                }
            }
        }

        // A successful set always reports null as its value.
        return null;
    }

    /**
     * 获取实例属性
     */
    private Object instanceMemberGetImpl(String className, String instanceId, String memberName)
            throws IllegalAccessException, NoSuchFieldException {
        // Reads a field declared by the instance's runtime class, private ones included, and
        // encodes it without an owner id.
        Object instance = this.proto.decodeInstance(instanceId, className);
        if(instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }

        Field field = instance.getClass().getDeclaredField(memberName);
        field.setAccessible(true);
        Object result = field.get(instance);

        return proto.encodeArg(result);
    }

    /**
     * 添加实例事件监听
     */
    private Object instanceEventAddImpl(String className, String instanceId, String methodName) {
        // Validates that the instance id resolves; when it does, the call returns null.
        Object instance = proto.decodeInstance(instanceId, className);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }
        return null;
    }

    /**
     * 移除实例事件监听
     */
    private Object instanceEventRemoveImpl(String className, String instanceId, String methodName) {
        // Same existence check as event add; a resolved instance yields null.
        Object instance = proto.decodeInstance(instanceId, className);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }
        return null;
    }

    /**
     * 实例事件回调
     */
    private Object instanceEventResultImpl(String className, String instanceId, String traceId, Object data) {
        Object instance = proto.decodeInstance(instanceId, className);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }

        // The payload is turned into a Spec.Return and delivered for traceId. It goes to the
        // instance itself when that is an EventEmitter, or to the EventEmitter in its public field
        // ee when it is an EventReceiver. Any other instance only causes a warning to be logged.
        if (instance instanceof BeanFactory.EventEmitter) {
             ((BeanFactory.EventEmitter) instance).onResult(traceId, Spec.Return.fromObject(data));
        } else if (instance instanceof BeanFactory.EventReceiver) {
            try {
                // getField finds only public fields, inherited ones included, and the cast throws
                // ClassCastException if ee holds something other than an EventEmitter.
                Field eventEmitterField = instance.getClass().getField("ee");
                ((BeanFactory.EventEmitter) eventEmitterField.get(instance)).onResult(traceId, Spec.Return.fromObject(data));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // A missing or unreadable ee field becomes an unchecked exception, which the
                // handleApiCall methods report as a failure.
                throw new RuntimeException(e);
            }
        } else {
            logger.warn("[MessageConsumer] Instance %s is neither EventEmitter nor EventReceiver", instanceId);
        }
        return null;
    }

    private Object instancePropertiesGet(String className, String instanceId) {
        // Converts the whole instance to a fastjson JSONObject through JsonHelper and returns its
        // backing map, without passing it through proto.encodeArg.
        Object instance = proto.decodeInstance(instanceId, className);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }
        JSONObject jsonObject;
        try {
             jsonObject = JsonHelper.toJSONObject(instance);
        } catch (JSONException e) {
            throw new RuntimeException("JSON Converter Error " + e.getMessage());
        }
        return jsonObject.getInnerMap();
    }


    /**
     * 查找方法
     */
    private Method findMethod(Class<?> clazz, String methodName, Object[] args) {
        // Searches in order: the cache keyed by class name and method name, then methods declared
        // by the class itself, then all public methods including inherited ones. Within each set a
        // single name match is cached and returned. Several overloads are told apart only by
        // argument count, and that choice is not cached.
        logger.debug("[MessageConsumer] Finding method: %s in class: %s", methodName, clazz.getName());
        
        // 首先尝试从缓存获取
        Method method = MethodSignature.findClassMethod(clazz.getName(), methodName);
        // The cache key holds no parameter types, so once a single match is cached, later calls
        // with any argument count get that same method.
        if (method != null) {
            logger.debug("[MessageConsumer] Found cached method: %s", method);
            return method;
        }

        // 尝试声明的方法
        Method[] declaredMethods = clazz.getDeclaredMethods();
        ArrayList<Method> filterMethodsList = new ArrayList<>();
        for (Method m : declaredMethods) {
            if (m.getName().equals(methodName)) {
                filterMethodsList.add(m);
            }
        }
        // A lone declared match is taken whatever its arity; normalizeArguments later throws if
        // fewer arguments arrive than it declares.
        if (filterMethodsList.size() == 1) {
            method = filterMethodsList.get(0);
            logger.debug("[MessageConsumer] Found single declared method: %s", method);
            MethodSignature.putClassMethod(clazz.getName(), methodName, method);
            return method;
        } else if (filterMethodsList.size() > 1) {
            // The first overload whose declared parameter count equals args.length wins. For
            // example, with foo(int) and foo(int, String), two args select the second. Same-arity
            // overloads are decided by reflection order, which the JDK does not specify.
            for (Method m : filterMethodsList) {
                int paramCount = m.getGenericParameterTypes().length;
                if (paramCount == args.length) {
                    return m;
                }
            }
        }

        // 尝试所有公开方法
        Method[] publicMethods = clazz.getMethods();
        // getMethods includes inherited and interface methods, so this covers public methods
        // declared on a superclass that the declared-method search cannot see.
        ArrayList<Method> allFilterMethodsList = new ArrayList<>();
        for (Method m : publicMethods) {
            if (m.getName().equals(methodName)) {
                allFilterMethodsList.add(m);
            }
        }
        if (allFilterMethodsList.size() == 1) {
            method = allFilterMethodsList.get(0);
            MethodSignature.putClassMethod(clazz.getName(), methodName, method);
            return method;
        } else if (allFilterMethodsList.size() > 1) {
            for (Method m : allFilterMethodsList) {
                int paramCount = m.getGenericParameterTypes().length;
                if (paramCount == args.length) {
                    return m;
                }
            }
        }

        // Reached when neither set has a match by name, or when several overloads exist and none
        // has the right arity.
        logger.error("[MessageConsumer] Could not find method: %s for class: %s", methodName, clazz.getName());
        throw new RuntimeException("Can't find method for class " + clazz.getName() + " and method " + methodName);
    }

    /**
     * 规范化构造函数参数
     */
    private synchronized Object[] normalizeArguments(Constructor<?> constructor, Object[] args, AsyncHelper.AsyncExecutionContext asyncTaskExecutor) {
        // Decodes the raw arguments with the parameter classes as hints, rejects too few
        // arguments, and coerces the rest; synchronized serializes this work across threads for
        // this consumer.
        Class<?>[] types = constructor.getParameterTypes();
        Object[] trueArgs = this.proto.decodeArgs(args, types).toArray();
        Type[] formalTypes = constructor.getGenericParameterTypes();
        int formalLen = formalTypes.length;
        int actualLen = trueArgs.length;
        // Example: a two-parameter constructor that receives one argument throws here with
        // "require 2 args, but only received 1". Extra arguments pass the check and stay decoded
        // but uncoerced.
        if (actualLen < formalLen) {
            throw new RuntimeException("constructor '" + constructor + "' require " + formalLen + " args, but only received " + actualLen);
        } else {
            return this.normalizeArgumentsInput(trueArgs, formalTypes, asyncTaskExecutor);
        }
    }

    /**
     * 规范化方法参数
     */
    private synchronized Object[] normalizeArguments(Method method, Object[] args, AsyncHelper.AsyncExecutionContext asyncTaskExecutor) {
        // Same steps as the constructor overload, using the method's parameter types and its name
        // in the error.
        Class<?>[] types = method.getParameterTypes();
        Object[] trueArgs = this.proto.decodeArgs(args, types).toArray();
        Type[] formalTypes = method.getGenericParameterTypes();
        int formalLen = formalTypes.length;
        int actualLen = trueArgs.length;
        if (actualLen < formalLen) {
            throw new RuntimeException("method '" + method + "' require " + formalLen + " args, but only received " + actualLen);
        } else {
            return this.normalizeArgumentsInput(trueArgs, formalTypes, asyncTaskExecutor);
        }
    }

    /**
     * 规范化参数输入
     */
    private Object[] normalizeArgumentsInput(Object[] trueArgs, Type[] formalTypes, AsyncHelper.AsyncExecutionContext asyncTaskExecutor) {
        // Coerces each argument in place to its declared generic type; for a Bitmap parameter, the
        // coerced value is handed to AssetHelper, which may return a task that loads the image.
        for (int i = 0; i < formalTypes.length; i++) {
            Type formalType = formalTypes[i];
            Object argV = trueArgs[i];
            Class<?> formalClass = Util.getTypeClass(formalType);
            Object trueValue = this.normalizeValue(formalType, argV);
            if (formalClass != null && formalClass.equals(Bitmap.class)) {
                AssetHelper.BitmapTask bitmapTask = AssetHelper.tryResolveReactImageResource(trueValue);
                // When AssetHelper returns no task, the Bitmap parameter receives null, because
                // the slot is overwritten with the task reference.
                trueValue = bitmapTask;
                if (bitmapTask != null && asyncTaskExecutor == null) {
                    // A synchronous call has no task chain, so it waits here for the bitmap.
                    CompletableFuture<Bitmap> loaded = new CompletableFuture<>();
                    bitmapTask.setCallback((e, bmp) -> loaded.complete(bmp));
                    bitmapTask.start();
                    // join blocks the calling thread until the loader's callback completes the
                    // future with the bitmap it reports.
                    trueValue = loaded.join();
                } else if (bitmapTask != null) {
                    int finalI = i;
                    // 位图加载完成后替换对应参数; the load starts once the callback is set, so none is missed
                    asyncTaskExecutor.addAsyncTask(asyncHandler -> {
                        bitmapTask.setCallback((e, bmp) -> {
                            trueArgs[finalI] = bmp;
                            asyncHandler.next(trueArgs);
                        });
                        bitmapTask.start();
                    });
                }
            }
            // In the async case this stores the task object itself; the queued task's callback
            // later overwrites the slot with the loaded bitmap.
            trueArgs[i] = trueValue;
        }
        return trueArgs;
    }

    /**
     * 规范化字段设置值
     */
    private Object normalizeMemberSetValue(Field field, Object[] args) {
        List<?> trueArgs = this.proto.decodeArgs(args);
        Object argV = trueArgs.get(0);
        return this.normalizeValue(field.getGenericType(), argV);
    }

    /**
     * 规范化值
     */
    private Object normalizeValue(Type type, Object value) {
        // Tries coercion rules in order: arrays from lists, typed lists, enums, strings for
        // non-primitive classes, primitive parsing, ByteBuffer, maps and JSON types. The first
        // rule that applies returns its result, and values no rule handles pass through unchanged.
        if (value == null) {
            return null;
        }

        Class<?> formalClass = Util.getTypeClass(type);
        // A type that Util.getTypeClass cannot resolve yields null rather than the input value.
        if (formalClass == null) {
            return null;
        }

        logger.debug("[MessageConsumer] Normalizing value of type: %s", formalClass.getName());

        try {
            // 处理数组类型
            if (formalClass.isArray()) {
                logger.debug("[MessageConsumer] Normalizing Array type: %s", formalClass.getName());
                // Only a List is converted here. Each element is decoded and normalized against
                // the component type, then stored with Array.set, which unboxes for primitive
                // arrays. For example, a list whose elements normalize to Integer 1 and 2 fills an
                // int[] of length 2.
                List<?> listV = value instanceof List ? (List<?>) value : null;
                if (listV != null) {
                    Class<?> elemType = formalClass.getComponentType();
                    Object ret = Array.newInstance(elemType, listV.size());
                    for (int i = 0; i < listV.size(); i++) {
                        Object elem = listV.get(i);
                        elem = this.proto.decodeArg(elem);
                        Object normalizeElem = normalizeValue(elemType, elem);
                        Array.set(ret, i, normalizeElem);
                    }
                    return ret;
                }
            }

            // 处理List类型
            if (List.class.isAssignableFrom(formalClass) && type instanceof ParameterizedType) {
                // Lists need a parameterized declared type. The declared list class is
                // instantiated when possible; for an interface such as List itself that throws,
                // and an ArrayList is used instead. Elements are decoded but not normalized
                // against the element type.
                logger.debug("[MessageConsumer] Normalizing List type");
                ParameterizedType paramType = (ParameterizedType) type;
                Type elemType = paramType.getActualTypeArguments()[0];
                List<Object> ret = new ArrayList<>();
                try {
                    ret = List.class.cast(formalClass.newInstance());
                } catch (IllegalAccessException | InstantiationException e) {
                    // ignore
                }
                
                List<?> listValue = (List<?>) value;
                for (int i = 0; i < listValue.size(); i++) {
                    Object elem = listValue.get(i);
                    elem = this.proto.decodeArg(elem);
                    ret.add(elem);
                }
                return ret;
            }

            // 处理枚举类型
            if (formalClass.isEnum()) {
                // Enum values arrive either as a constant name string or as an integer; both forms
                // go to proto.decodeEnum, and any other value falls through to the later rules.
                if (value instanceof String) {
                    logger.debug("[MessageConsumer] Converting String to Enum: %s", value);
                    return this.proto.decodeEnum(formalClass.asSubclass(Enum.class), null, (String) value);
                } else if (value instanceof Integer) {
                    logger.debug("[MessageConsumer] Converting Integer to Enum: %s", value);
                    return this.proto.decodeEnum(formalClass.asSubclass(Enum.class), (Integer) value, null);
                }
            }

            // Strings aimed at a class that Util.isPrimitiveClass rejects are resolved by
            // proto.decodeEnumLikeClass and returned from here.
            if (value instanceof String && Util.isPrimitiveClass(formalClass) == false) {
                return this.proto.decodeEnumLikeClass(formalClass, (String) value);
            }

            // 处理基本类型转换
            if (formalClass.equals(float.class)) {
                // Primitive targets are parsed from toString. For example, a Double 3.0 sent for
                // an int parameter gives "3.0", which Integer.parseInt rejects, so the catch below
                // returns the Double unchanged.
                return Float.parseFloat(value.toString());
            }
            if (formalClass.equals(double.class)) {
                return Double.parseDouble(value.toString());
            }
            if (formalClass.equals(long.class)) {
                return Long.parseLong(value.toString());
            }
            if (formalClass.equals(int.class)) {
                return Integer.parseInt(value.toString());
            }
            if (formalClass.equals(boolean.class)) {
                // An actual Boolean falls through and is returned as is; anything else is parsed,
                // and only a case-insensitive "true" gives true.
                if(!(value instanceof Boolean)) {
                    return Boolean.parseBoolean(value.toString());
                }
            }
            if (formalClass.equals(byte.class)) {
                return Byte.parseByte(value.toString());
            }
            if (formalClass.equals(short.class)) {
                return Short.parseShort(value.toString());
            }
            if (formalClass.equals(char.class)) {
                String stringValue = value.toString();
                // An empty string for a char parameter is not converted and falls through
                // unchanged.
                if (stringValue.length() > 0) {
                    return stringValue.charAt(0);
                }
            }
            // ByteBuffer
            if (formalClass.equals(ByteBuffer.class)) {
                // ByteBuffer.wrap does not copy, so the buffer shares the incoming byte array.
                if(value instanceof byte[]) {
                    return ByteBuffer.wrap((byte[])value);
                }
            }
            // Map
            if (Map.class.isAssignableFrom(formalClass)) {
                // Only an exact fastjson JSONObject is converted; if the conversion fails, the
                // value falls through to the later rules.
                if(value.getClass().equals(JSONObject.class)) {
                    try {
                        return JsonHelper.convertToJavaMap((JSONObject) value, formalClass);
                    } catch (JSONException ignore) {}
                }
            }
            // JSON Object
            if (formalClass.equals(org.json.JSONObject.class)) {
                if(value.getClass().equals(JSONObject.class)) {
                    try {
                        return JsonHelper.convertToOrgJsonObject((JSONObject) value);
                    } catch (JSONException ignore) {}
                }
            }
            // JSON Array
            if (formalClass.equals(JSONArray.class)) {
                if(value.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
                    try {
                        return JsonHelper.convertToOrgJsonArray((com.alibaba.fastjson.JSONArray) value);
                    } catch (JSONException ignore) {}
                }
            }
            // Object Array
            if (formalClass.isArray()) {
                if(value.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
                    try {
                        return JsonHelper.convertToObjectArrayList((com.alibaba.fastjson.JSONArray) value);
                    } catch (JSONException ignore) {}
                }
            }
            // JSONObject => JsonObject
            if(value.getClass().equals(JSONObject.class)) {
                // Any remaining fastjson JSONObject becomes an org.json object whatever the
                // declared type, and the original is returned if that conversion fails.
                try {
                    return JsonHelper.convertToOrgJsonObject((JSONObject) value);
                } catch (JSONException ignore) {
                    return value;
                }
            }
            return value;
        } catch (Exception e) {
            // Any exception during coercion is logged, and the unconverted value is returned to
            // the caller.
            logger.error("[MessageConsumer] Error normalizing value: %s", e.getMessage());
        }
        return value;
    }

    /**
     * 调用方法
     */
    public Object invokeFn(Object thisArg, Method fn, Object[] args) throws InvocationTargetException, IllegalAccessException {
        // Null or empty args call the no-argument form; both forms rethrow exceptions from the
        // target wrapped in InvocationTargetException.
        if (args == null || args.length == 0) {
            return fn.invoke(thisArg);
        } else {
            return fn.invoke(thisArg, args);
        }
    }

    /**
     * 销毁实例
     */
    private Object destroyInstanceImpl(String instanceId) {
        logger.debug("[MessageConsumer] Destroying instance: %s", instanceId);
        
        // A null id is logged and ignored rather than passed on to proto.
        if (instanceId == null) {
            logger.warn("[MessageConsumer] Attempted to destroy null instanceId");
            return null;
        }
        
        proto.destroyInstance(instanceId);
        return null;
    }

    /**
     * Compares the current thread with the main looper's thread; callApiImpl relies on this check
     * to avoid posting to the main looper and then blocking that same thread.
     */
    private static boolean isMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        return mainLooper.getThread() == Thread.currentThread();
    }
}
