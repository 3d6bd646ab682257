/*
 * Loads a 128-bit AES key from a database key store under an alias, generating and saving a new
 * one when none is stored. loadKey times the work and logs the cost, getKey returns the key it
 * left behind, and clearKey removes the stored entry. Without a Context no store exists, so
 * loading fails and clearing does nothing.
 */
package com.ss.ttvideoengine.keystore.impl.aes;

import android.content.Context;

import com.ss.ttvideoengine.keystore.impl.DbKeyStore;
import com.ss.ttvideoengine.keystore.impl.Transformation;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import java.security.Key;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESKeyLoaderExtern implements AESKeyLoader{
    private DbKeyStore mDbKeyStore = null;
    private String mAlias = null;
    private SecretKey mKey = null;
    private Transformation mTransformation = null;

    public AESKeyLoaderExtern(Context context,String alias,Transformation transformation){
        if(context != null) {
            mDbKeyStore = DbKeyStore.getInstance(context);
        }
        mAlias = alias;
        mTransformation = transformation;
    }

    @Override
    public boolean loadKey() {
        long time = System.nanoTime();
        boolean success = loadKeyInternal();
        // Converts nanoseconds to whole milliseconds by truncating division: 2,700,000 ns is
        // logged as 2ms.
        long cost = (System.nanoTime() - time)/1000000;
        TTVideoEngineLog.i("KeyLoaderCost","AESKeyLoaderExtern.loadKey alias="+mAlias+" success="+success+" cost="+cost+"ms");
        return success;
    }

    private boolean loadKeyInternal() {
        if(mTransformation == null){
            return false;
        }

        if(mDbKeyStore == null){
            return false;
        }

        mDbKeyStore.load();
        byte[] skbytes = mDbKeyStore.getKey(mAlias);
        if(skbytes != null){
            // The stored bytes are the raw key encoding, rebuilt into a key under the
            // transformation's algorithm name.
            mKey = new SecretKeySpec(skbytes,mTransformation.algorithm);
            return true;
        }

        KeyGenerator generator = null;
        try{
            generator = KeyGenerator.getInstance(mTransformation.algorithm);
        }catch (Exception e){
            e.printStackTrace();
            generator = null;
        }

        if(generator == null){
            return false;
        }

        generator.init(128);
        mKey = generator.generateKey();

        if(mKey == null){
            return false;
        }

        // A key that could not be saved is dropped, so the caller sees failure instead of using a
        // key that a later load would not find.
        boolean ret = storeKey(mAlias,mKey);
        if(!ret){
            mKey = null;
        }

        return ret && mKey != null;
    }

    @Override
    public Key getKey() {
        return mKey;
    }

    @Override
    public void clearKey() {
        if(mDbKeyStore == null){
            return;
        }
        mDbKeyStore.load();
        mDbKeyStore.clearKey(mAlias);
    }

    private boolean storeKey(String alias,SecretKey key){
        if(key != null){
            return mDbKeyStore.storeKey(alias, key.getEncoded());
        }
        return false;
    }
}
