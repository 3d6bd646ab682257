/*
 * Loads an AES key from the Android Keystore by alias, generating one there when the alias has no
 * entry. A generated key is 128 bits, limited to encryption and decryption with the
 * transformation's block mode and padding, and needs no user authentication. loadKey logs how long
 * this took; clearKey deletes the entry so the next load generates a fresh key. Any exception
 * during loading is printed and reported as false.
 */
package com.ss.ttvideoengine.keystore.impl.aes;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.ss.ttvideoengine.keystore.impl.Transformation;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class AESKeyLoaderSystem implements AESKeyLoader {
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    private String mAlias;
    private SecretKey mKey = null;
    private Transformation mTransformation = null;

    public AESKeyLoaderSystem(String alias,Transformation transformation){
        mAlias = alias;
        mTransformation = transformation;
    }

    @Override
    public boolean loadKey() {
        long time = System.nanoTime();
        boolean success = loadKeyInternal();
        long cost = (System.nanoTime() - time)/1000000;
        TTVideoEngineLog.i("KeyLoaderCost","AESKeyLoaderSystem.loadKey alias="+mAlias+" success="+success+" cost="+cost+"ms");
        return success;
    }

    private boolean loadKeyInternal() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            if(keyStore == null){
                return false;
            }

            // The Android Keystore takes no input stream; load(null) readies it for lookups.
            keyStore.load(null);
            // If the alias held a non-secret entry the cast throws; that lands in the catch and
            // loading returns false.
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry)keyStore.getEntry(mAlias,null);
            if(entry != null){
                mKey = entry.getSecretKey();
            }

            if(mKey != null){
                return true;
            }

            // Generating with this provider stores the key under mAlias in the keystore, so no
            // separate save step is needed.
            KeyGenerator generator = KeyGenerator.getInstance(mTransformation.algorithm,KEYSTORE_PROVIDER);
            generator.init(new KeyGenParameterSpec.Builder(mAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(mTransformation.blockMode)
                    .setEncryptionPaddings(mTransformation.padding)
                    .setUserAuthenticationRequired(false)
                    .setKeySize(128)
                    .build());
            mKey = generator.generateKey();

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return mKey != null;
    }

    @Override
    public Key getKey() {
        return mKey;
    }

    @Override
    public void clearKey() {
        try{
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            if(keyStore != null){
                keyStore.load(null);
                keyStore.deleteEntry(mAlias);
                mKey = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
