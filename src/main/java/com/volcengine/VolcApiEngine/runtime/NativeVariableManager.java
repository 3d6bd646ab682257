/*
 * Registry of named variable getters, with synchronous and asynchronous getters kept in separate
 * maps so one name can exist in both. The getVar overload used depends on whether a callback is
 * passed. A missing synchronous name returns null, and a missing asynchronous name resolves with
 * (null, null).
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.HashMap;

public class NativeVariableManager {

    private static final VolcLogger logger = VolcLogger.getInstance();
    HashMap<String, VariableGetter<?>> varMap = new HashMap<>();
    HashMap<String, AsyncVariableGetter<?>> asyncVarMap = new HashMap<>();

    public interface VariableGetter<T>{
        T get(Object[] args);
    }

    public interface AsyncVariableGetter<T>{
        void get(Object[] args, AsyncVariableGetterCallback<T> callback);
    }

    public interface AsyncVariableGetterCallback<T>{
        void resolve(Exception error, T value);
    }

    /**
     * Registering a name again replaces its earlier getter.
     */
    public void registerVar(String name, VariableGetter<?> getter){
        this.varMap.put(name, getter);
        logger.debug("Registered sync variable: %s", name);
    }

    public void registerVar(String name, AsyncVariableGetter<?> getter){
        this.asyncVarMap.put(name, getter);
        logger.debug("Registered async variable: %s", name);
    }

    public Object getVar(String name, Object[] args){
        VariableGetter getter = varMap.get(name);
        if (getter != null){
            logger.debug("Getting sync variable: %s", name);
            return getter.get(args);
        }
        else{
            logger.warn("Sync variable not found: %s", name);
            return null;
        }
    }

    public void getVar(String name, Object[] args, AsyncVariableGetterCallback callback){
        AsyncVariableGetter getter = asyncVarMap.get(name);
        if (getter != null){
            logger.debug("Getting async variable: %s", name);
            // The getter decides when, and on which thread, the callback runs.
            getter.get(args, callback);
        }
        else{
            logger.warn("Async variable not found: %s", name);
            // A missing name resolves with no error and a null value, so the caller cannot tell it
            // apart from a variable whose value is null.
            callback.resolve(null, null);
        }
    }
}
