/*
 * Keeps a process-wide map from an API type's name to its implementation class and builds
 * implementations by reflection. register fills the shared static map, so every BeanFactory sees
 * the same registrations. createClassImpl looks up the implementation and calls its constructor
 * that takes a single BeanFactory.EventEmitter. It passes that constructor an EventEmitterImpl
 * bound to this factory's MessageSender, the instance id and the event names taken from the first
 * call argument.
 */
package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 用于管理和创建java引擎接口实现的工厂类（提供一致的接口用于管理接口实现类）
 */
public class BeanFactory {
    protected static HashMap<String, Class<?>> classImplMap = new HashMap<String, Class<?>>();

    public interface EventReceiver {
        EventEmitter ee = null;

    }

    /**
     * 插件submit的event接口
     */
    public interface EventEmitter {
        void sendEvent(String name, Object... arg);

        Object sendEventSyncWithResult(String name, Object... arg);

        void onResult(String id, Spec.Return ret);

        void addVar(Object id);
    }

    public static void register(Class<?> api, Class<?> impl) {
        classImplMap.put(api.getName(), impl);
    }

    /**
     * Registers impl under its direct superclass's name; an impl with no superclass, such as an
     * interface or a primitive type, is skipped. A class declared without extends is keyed as
     * java.lang.Object.
     */
    public static void register(Class<?> impl) {
        Class<?> api = impl.getSuperclass();

        if (api == null) {
            return;
        }
        classImplMap.put(api.getName(), impl);
    }

    private final MessageSender client;

    public BeanFactory(MessageSender client) {
        this.client = client;
    }

    public boolean contains(Class<?> clazz) {
        return classImplMap.containsKey(clazz.getName());
    }

    public Object createClassImpl(Class<?> api, String id, Object[] args) {
        Class<?> impl = classImplMap.get(api.getName());
        if (impl == null) {
            return null;
        }
        try {
            Constructor<?> constructor = impl.getConstructor(BeanFactory.EventEmitter.class);
            // args[0] must be a list whose elements are strings; Arrays.copyOf into String[]
            // throws ArrayStoreException for any other element, and that exception is not among
            // those caught here.
            Object[] eventNames = ((ArrayList) args[0]).toArray();
            return constructor.newInstance(createEventEmitter(
                    id, Arrays.copyOf(eventNames, eventNames.length, String[].class)));
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException |
                 InstantiationException e) {
            // Any of the caught reflection failures returns null, the same result as an
            // unregistered API; this includes a missing EventEmitter constructor and a constructor
            // that throws.
            return null;
        }
    }

    private EventEmitterImpl createEventEmitter(String id, String[] eventNames) {
        return new EventEmitterImpl(
                client, id, eventNames);
    }

}
