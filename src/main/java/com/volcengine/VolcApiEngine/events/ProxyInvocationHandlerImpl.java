/*
 * InvocationHandler behind a dynamic proxy of clazz that turns calls into events or falls back to
 * local behaviour. invoke answers hashCode, equals and toString itself and forwards void methods
 * whose name is listened for as events through the MessageSender. Next it runs interface default
 * methods on API 26 and above, then tries a locally created instance of clazz. Last, it returns a
 * zero value or null. That instance exists only when clazz is a concrete class whose no-arg
 * constructor can be called.
 */
package com.volcengine.VolcApiEngine.events;

import android.os.Build;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @hide
 */
public class ProxyInvocationHandlerImpl implements InvocationHandler {
    private static final VolcLogger logger = VolcLogger.getInstance();
    private final MessageSender msgClient;
    private final Class<?> proxyInterface;
    private final String instanceId;
    private final List<String> listenEvents;
    private Object instance;

    public ProxyInvocationHandlerImpl(
            MessageSender client,
            Class<?> clazz, String instanceId,
            Object[] args
    ) {
        logger.debug("[ProxyInvocationHandler] Initializing with interface: %s, instanceId: %s",
                clazz.getName(), instanceId);
        this.msgClient = client;
        this.proxyInterface = clazz;

        // Interfaces and abstract classes cannot be instantiated, so they get no backing instance
        // and rely on events, default methods or zero values.
        if (!clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
            try {
                instance = clazz.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                logger.error("[ProxyInvocationHandler] Failed to create instance for concrete class %s: %s. " +
                                "This usually indicates that the class has no accessible no-arg constructor "
                                + "or is not accessible. Please check the implementation.",
                        clazz.getName(), e.getMessage());
            }
        } else {
            logger.debug("[ProxyInvocationHandler] Skipping instance creation for interface/abstract class: %s",
                    clazz.getName());
        }

        this.instanceId = instanceId;
        // args[0] must be a list of strings, the same shape BeanFactory.createClassImpl expects; a
        // non-string element makes Arrays.copyOf throw ArrayStoreException.
        Object[] eventNames = ((ArrayList<?>) args[0]).toArray();
        String[] events = Arrays.copyOf(eventNames, eventNames.length, String[].class);
        this.listenEvents = Arrays.asList(events);
        logger.debug("[ProxyInvocationHandler] Registered events: %s",
                Arrays.toString(events));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // The proxy passes null for a method with no arguments; an empty array keeps the later
        // equals check, event send and reflective invoke uniform.
        if (args == null) args = new Object[]{};

        // Matching is by name alone, so an interface method named hashCode, equals or toString
        // with other parameters is also handled by these branches.
        if (methodName.equals("hashCode")) {
            logger.debug("[ProxyInvocationHandler] Handling hashCode");
            // Identity hash, matching the identity equality below, so hash maps find the proxy.
            return System.identityHashCode(proxy);
        }

        if (methodName.equals("equals")) {
            logger.debug("[ProxyInvocationHandler] Handling equals");
            return proxy == args[0];
        }

        if (methodName.equals("toString")) {
            logger.debug("[ProxyInvocationHandler] Handling toString");
            return this.proxyInterface.getName();
        }

        // Only void methods become events; a listened method with a return value falls through to
        // the later steps.
        if (listenEvents.contains(methodName) && method.getReturnType() == void.class) {
            logger.debug("[ProxyInvocationHandler] Sending event: %s with args: %s",
                    methodName, Arrays.toString(args));
            msgClient.sendEvent(instanceId, methodName, args);
            return null;
        }

        // unreflectSpecial bound to the proxy runs the interface's own default body instead of
        // re-entering this handler. Below API 26, default methods take the instance or zero-value
        // path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && method.isDefault()) {
            logger.debug("[ProxyInvocationHandler] Handling default method: %s", methodName);
            try {
                method.setAccessible(true);
                return MethodHandles.privateLookupIn(this.proxyInterface, MethodHandles.lookup())
                        .unreflectSpecial(method, this.proxyInterface)
                        .bindTo(proxy)
                        .invokeWithArguments(args);
            } catch (Throwable e) {
                logger.error("[ProxyInvocationHandler] Failed to invoke default method: %s", e.getMessage());
                throw e;
            }
        }

        if (this.instance != null) {
            try {
                return method.invoke(this.instance, args);
            } catch (Exception e) {
                logger.error("[ProxyInvocationHandler] Failed to invoke instance method: %s", e.getMessage());
            }
        }

        // A primitive return type gets its zero value (false for boolean). Returning it keeps the
        // proxy from unboxing null there.
        if (method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
            logger.debug("[ProxyInvocationHandler] Returning default %s value for method: %s", method.getReturnType(), methodName);
            // A fresh one-element array of the primitive type holds that type's default, and
            // Array.get boxes it; for example, int yields Integer 0.
            return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
        }

        logger.debug("[ProxyInvocationHandler] Returning null for method: %s", methodName);
        return null;
    }
}
