/*
 * Process-wide registry of reflected Methods, keyed first by class name and then by method name.
 * createClassMethodRegister must run for a class before putClassMethod can store anything for it.
 * A lookup on an unknown class returns null silently. An unknown method logs a warning and returns
 * null.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.lang.reflect.Method;
import java.util.HashMap;

public class MethodSignature {
    private static final VolcLogger logger = VolcLogger.getInstance();
    public static final HashMap<String, ClassMethodRegister> METHOD_HASH_MAP = new HashMap<>();

    /**
     * Holds one Method per name, so overloads that share a name replace each other and the last
     * put wins.
     */
    public static class ClassMethodRegister extends HashMap<String, Method>{
        @Override
        public Method put(String methodName, Method method) {
            // For example, put("start", m) throws when m is actually named "stop".
            if (!method.getName().equals(methodName)){
                logger.error("Method name mismatch: expected %s but got %s", methodName, method.getName());
                throw new RuntimeException("method is " + methodName + " but receive signature with name "+method.getName());
            }

            logger.debug("Registering method: %s", methodName);
            return super.put(methodName, method);
        }
    }

    public static ClassMethodRegister createClassMethodRegister(String className){
        logger.info("Creating new ClassMethodRegister for class: %s", className);
        ClassMethodRegister register = new ClassMethodRegister();
        // Creating a register again for the same class name replaces the old one and drops its
        // methods.
        METHOD_HASH_MAP.put(className, register);
        return register;
    }

    public static Method putClassMethod(String className, String methodName, Method method){
        ClassMethodRegister classReg = METHOD_HASH_MAP.get(className);
        // For an unregistered class nothing is stored, and null is returned just as when there was
        // no previous mapping.
        if (classReg != null){
            return classReg.put(methodName, method);
        }
        else{
            return null;
        }
    }

    public static Method findClassMethod(String className, String methodName){
        ClassMethodRegister classReg = METHOD_HASH_MAP.get(className);
        if (classReg != null){
            Method method = classReg.get(methodName);
            if (method != null) {
                logger.debug("Found method: %s.%s", className, methodName);
            } else {
                logger.warn("Method not found: %s.%s", className, methodName);
            }
            return method;
        }
        else{
            return null;
        }
    }
}
