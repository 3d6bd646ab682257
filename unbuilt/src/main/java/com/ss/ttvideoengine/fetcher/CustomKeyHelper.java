/*
 * Creates an RSA cipher whose key id comes from the engine id and returns its public key. getKey
 * must run before decrypt, because decrypt uses the cipher that getKey stores and returns null
 * until that happens.
 */
package com.ss.ttvideoengine.fetcher;

import android.content.Context;

import com.ss.ttvideoengine.keystore.TTVideoEngineCipher;
import com.ss.ttvideoengine.keystore.TTVideoEngineCipherFactory;

public class CustomKeyHelper {
    private Context mContext = null;
    private String mEngineId = null;
    private boolean mForceUpdate = true;
    private boolean mUseExtern = false;

    private TTVideoEngineCipher engineCipher = null;

    public CustomKeyHelper(Context context, String id) {
        mContext = context.getApplicationContext();
        mEngineId = id;
    }

    public void forceUpdateKey(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }

    public void useExtern(boolean useExtern) {
        mUseExtern = useExtern;
    }

    public byte[] getKey() {
        // The key id is the engine id with "_customkey" appended, so each engine id gets its own
        // key entry.
        String keyId = mEngineId + "_customkey";
        TTVideoEngineCipher.CipherContext cipherContext = new TTVideoEngineCipher.CipherContext();
        cipherContext.context = mContext;
        cipherContext.id = keyId;
        cipherContext.transformation = TTVideoEngineCipher.CipherTransformation.RSA_NONE_PKCS1;
        cipherContext.forceUpdate = mForceUpdate;
        cipherContext.useExtern = mUseExtern;
        // Each call replaces the stored cipher, so decrypt then works with the cipher built by the
        // latest getKey call, including its forceUpdate and useExtern settings.
        engineCipher =TTVideoEngineCipherFactory.createEngineCipher(cipherContext);
        if (engineCipher == null) {
            return null;
        }
        return engineCipher.getByte(TTVideoEngineCipher.ByteKey.publicKey);
    }

    public byte[] decrypt(byte[] data) {
        // This stays null until getKey has produced a cipher, and also after a getKey call whose
        // factory returned null.
        if (engineCipher == null) {
            return null;
        }
        return engineCipher.decrypt(data);
    }

}
