/*
 * Base holding a process-wide name-to-class map and a per-instance ProtoImpl.
 */
package com.volcengine.VolcApiEngine.runtime;

import java.util.HashMap;

public class MessageBase {
    public static final HashMap<String, Class<?>> globalNamespace = new HashMap<>();
    public ProtoImpl proto = new ProtoImpl();
}
