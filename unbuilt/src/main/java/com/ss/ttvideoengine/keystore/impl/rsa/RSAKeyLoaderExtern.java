/*
 * Loads an RSA key pair from a database key store. The private key is kept in PKCS#8 form under
 * the alias plus "_prk", and the public key in X.509 form under the alias plus "_puk". If either
 * half is missing or cannot be decoded, a new 2048-bit pair is generated and both halves are
 * saved; when saving fails, both entries are removed and no key is kept. Without a Context there
 * is no store, so loading fails and clearing does nothing.
 */
package com.ss.ttvideoengine.keystore.impl.rsa;

import android.content.Context;

import com.ss.ttvideoengine.keystore.impl.DbKeyStore;
import com.ss.ttvideoengine.keystore.impl.Transformation;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAKeyLoaderExtern implements RSAKeyLoader{
    private DbKeyStore mDbKeyStore = null;
    private PublicKey mPublicKey = null;
    private PrivateKey mPrivateKey = null;
    private Transformation mTransformation = null;
    private String mAlias = null;

    public RSAKeyLoaderExtern(Context context,String alias, Transformation transformation){
        if(context != null) {
            mDbKeyStore = DbKeyStore.getInstance(context);
        }
        mTransformation = transformation;
        mAlias = alias;
    }
    @Override
    public boolean loadKey() {
        long time = System.nanoTime();
        boolean success = loadKeyInternal();
        long cost = (System.nanoTime() - time)/1000000;
        TTVideoEngineLog.i("KeyLoaderCost","RSAKeyLoaderExtern.loadKey alias="+mAlias+" success="+success+" cost="+cost+"ms");
        return success;
    }

    private boolean loadKeyInternal() {
        if(mDbKeyStore == null){
            return false;
        }

        mDbKeyStore.load();

        // For the alias "player" the two entries are "player_prk" and "player_puk".
        String privAlias = mAlias + "_prk";
        String publAlias = mAlias + "_puk";

        byte[] prkBytes = mDbKeyStore.getKey(privAlias);
        if(prkBytes != null){
            try{
                // A decode failure is only logged; the key stays null and the pair is regenerated
                // below.
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(prkBytes);
                KeyFactory factory = KeyFactory.getInstance("RSA");
                mPrivateKey = factory.generatePrivate(spec);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        byte[] pukBytes = mDbKeyStore.getKey(publAlias);
        if(pukBytes != null){
            try{
                X509EncodedKeySpec spec = new X509EncodedKeySpec(pukBytes);
                KeyFactory factory = KeyFactory.getInstance("RSA");
                mPublicKey = factory.generatePublic(spec);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Both halves are replaced together so they always match; reusing one decoded half with a
        // newly generated other half would make decryption fail.
        if(mPrivateKey == null || mPublicKey == null){
            KeyPairGenerator generator = null;
            try{
                generator = KeyPairGenerator.getInstance("RSA");
            }catch (Exception e){
                e.printStackTrace();
            }

            // With no generator this falls through and reports failure, since at least one half is
            // still null here.
            if(generator != null){
                generator.initialize(2048);
                KeyPair keyPair = generator.generateKeyPair();
                mPrivateKey = keyPair.getPrivate();
                mPublicKey = keyPair.getPublic();

                boolean ret = storeKeyPair(privAlias, publAlias);
                if(!ret){
                    mPublicKey = null;
                    mPrivateKey = null;
                }
            }
        }

        return mPrivateKey != null && mPublicKey != null;
    }

    @Override
    public PublicKey getPublicKey() {
        return mPublicKey;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return mPrivateKey;
    }

    @Override
    public void clearKey() {

        if(mDbKeyStore == null){
            return;
        }

        String privAlias = mAlias + "_prk";
        String publAlias = mAlias + "_puk";

        mDbKeyStore.load();
        // Removes both stored entries and the keys held in this object, so the next load makes a new pair.
        mDbKeyStore.clearKey(publAlias);
        mDbKeyStore.clearKey(privAlias);
        mPublicKey = null;
        mPrivateKey = null;
    }

    /**
     * The public half is saved first; if either save fails, clearKey deletes both entries, so a
     * half saved before the failure is removed again.
     */
    private boolean storeKeyPair(String privAlias,String publAlias){
        boolean publicKeyStored = false;
        boolean privateKeyStored = false;

        if(mPublicKey != null && mPrivateKey != null){
            publicKeyStored = mDbKeyStore.storeKey(publAlias, mPublicKey.getEncoded());
            privateKeyStored = mDbKeyStore.storeKey(privAlias, mPrivateKey.getEncoded());
        }

        if(publicKeyStored && privateKeyStored){
            return true;
        }else{
            clearKey();
            return false;
        }
    }
}
