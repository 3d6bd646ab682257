/*
 * Process-wide registry of live engines, used to decode an argument that the requesting protocol
 * could not decode itself. Engines are held through weak references, so the pool does not keep
 * them alive, and cleared references are pruned lazily while decodeArg iterates. Both methods
 * synchronize on the singleton, so adding an engine and decoding never interleave.
 */
package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.ProtoImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * @hide
 */
public class VolcApiEnginePool {
    private static final VolcLogger logger = VolcLogger.getInstance();
    private static final VolcApiEnginePool instance = new VolcApiEnginePool();

    public static VolcApiEnginePool getInstance() {
        logger.debug("[VolcApiEnginePool] Getting shared instance");
        return instance;
    }

    private final ArrayList<WeakReference<VolcApiEngine>> engines =
            new ArrayList<>();

    private VolcApiEnginePool() {
        logger.debug("[VolcApiEnginePool] Initialized with engines array");
    }

    public void addEngine(VolcApiEngine engine) {
        if (engine == null) {
            logger.warn("[VolcApiEnginePool] Warning: Attempted to add null engine");
            return;
        }

        synchronized (this) {
            engines.add(new WeakReference<>(engine));
            logger.debug("[VolcApiEnginePool] Added engine, current count: %d", engines.size());
        }
    }

    /**
     * Tries every other engine in insertion order and returns the first non-null result, skipping
     * the requester's own proto. If no engine yields a value, msg itself comes back unchanged
     * rather than null.
     */
    public Object decodeArg(Object msg, ProtoImpl requester) {
        synchronized (this) {
            logger.debug("[VolcApiEnginePool] Decoding arg with %d engines", engines.size());
            Iterator<WeakReference<VolcApiEngine>> iterator = engines.iterator();
            while (iterator.hasNext()) {
                WeakReference<VolcApiEngine> engineRef = iterator.next();
                VolcApiEngine realEngine = engineRef.get();
                if (realEngine == null) {
                    logger.warn("[VolcApiEnginePool] Warning: Encountered null engine during decode");
                    // Removing through the iterator prunes collected engines without a
                    // ConcurrentModificationException.
                    iterator.remove();
                    continue;
                }

                if (realEngine.msgClient.proto == requester) {
                    continue;
                }

                Object ret = realEngine.decodeArg(msg);
                if (ret != null) {
                    logger.debug("[VolcApiEnginePool] Arg decoded successfully");
                    return ret;
                }
            }
            logger.debug("[VolcApiEnginePool] No engine could decode arg");
            return msg;
        }
    }

}
