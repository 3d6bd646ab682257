/*
 * Registers two named variables with the client's runtime variable manager; each lambda ignores
 * its args and returns the captured React context or its application context.
 */
package com.volcengine.reactnative.veplayer;

import com.facebook.react.bridge.ReactApplicationContext;
import com.volcengine.VolcApiEngine.runtime.MessageClient;

public class NativeVariableManager {
  static void init(MessageClient client, ReactApplicationContext reactApplicationContext) {
    // Written fully qualified because the runtime class shares this class's simple name.
    com.volcengine.VolcApiEngine.runtime.NativeVariableManager nativeVariableManager = client.proto.variableManager;
    nativeVariableManager.registerVar("ApplicationContext", args -> reactApplicationContext.getApplicationContext());
    nativeVariableManager.registerVar("ReactApplicationContext", args -> reactApplicationContext);
  }
}
