/*
 * Lets an object expose the VolcApiEngine that backs it.
 */
package com.volcengine.VolcApiEngine;

public interface IVeEngine {
    VolcApiEngine getApiEngine();
}
