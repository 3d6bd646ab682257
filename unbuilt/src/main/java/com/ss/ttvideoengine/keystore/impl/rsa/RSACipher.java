/*
 * Encrypts with an RSA public key and decrypts with the matching private key using PKCS#1 padding.
 * The key pair comes from a loader that keeps it in the platform key store or a database store.
 * init picks the loader, optionally deletes the old pair, then loads or generates it and copies
 * both keys out. The public key can be read as bytes or Base64, and nothing can be set. encrypt
 * and decrypt return null on failure, and a failure to set up the cipher deletes the stored pair.
 */
package com.ss.ttvideoengine.keystore.impl.rsa;

import android.util.Base64;

import com.ss.ttvideoengine.keystore.TTVideoEngineCipher;
import com.ss.ttvideoengine.keystore.impl.Transformation;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class RSACipher extends TTVideoEngineCipher {
    /**
     * Holds no context; support and create don't read one, so it can answer support and build
     * configured instances through create.
     */
    public static final RSACipher GhostCipherRSA = new RSACipher(null);
    private Transformation mTransformation = null;
    RSAKeyLoader mRSAKeyLoader = null;
    private PublicKey mPublicKey = null;
    private PrivateKey mPrivateKey =null;

    private  CipherContext mContext = null;

    private RSACipher(CipherContext context){
        this.mContext = context;
    }

    @Override
    public boolean support(CipherTransformation transformation) {
        if(transformation == CipherTransformation.RSA_NONE_PKCS1){
            return true;
        }
        return false;
    }

    @Override
    public TTVideoEngineCipher create(CipherContext context) {
        return new RSACipher(context);
    }

    /**
     * Any transformation other than RSA_NONE_PKCS1 returns false and leaves both keys null, so
     * encrypt and decrypt then return null.
     */
    @Override
    protected boolean init() {
        if(mContext.transformation == CipherTransformation.RSA_NONE_PKCS1){
            mTransformation = createTransformation(mContext.transformation);
            return initRSA();
        }
        return false;
    }

    private Transformation createTransformation(CipherTransformation transformation){
        if (transformation != CipherTransformation.RSA_NONE_PKCS1){
            throw new IllegalArgumentException("unsupport version:" + transformation);
        }

        Transformation result = new Transformation();
        result.algorithm = "RSA";
        result.blockMode = "NONE";
        result.padding = "PKCS1Padding";

        return result;
    }

    @Override
    public String getString(StringKey key) {
        String value = null;
        // Only the public key is exposed; Base64.DEFAULT wraps lines and ends the text with a
        // newline.
        if (key == StringKey.publicKey_BASE64){
            value = (mPublicKey == null) ? null: Base64.encodeToString(mPublicKey.getEncoded(),Base64.DEFAULT);
        }
        return value;
    }

    @Override
    public byte[] getByte(ByteKey key) {
        byte[] value = null;
        if (key == ByteKey.publicKey){
            value = (mPublicKey == null) ? null:mPublicKey.getEncoded();
        }
        return value;
    }

    /**
     * RSA has no settable values here, so every call is ignored.
     */
    @Override
    public void setString(StringKey key, String value) {
    }

    @Override
    public byte[] encrypt(byte[] data) {
        if(mPublicKey == null || data == null){
            return null;
        }
        Cipher rsaCipher = null;
        try{
            rsaCipher = Cipher.getInstance(mTransformation.toString());
            rsaCipher.init(Cipher.ENCRYPT_MODE,mPublicKey);
        }catch (Exception e){
            e.printStackTrace();
            clearKey();
            rsaCipher = null;
        }
        byte[] result = null;
        if(rsaCipher != null){
            try{
                // PKCS#1 padding uses 11 bytes, so with a 2048-bit key at most 256 - 11 = 245
                // bytes fit; longer data throws here and the method returns null.
                result = rsaCipher.doFinal(data);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public byte[] encrypt(String plainTxt) {
        return encrypt(plainTxt.getBytes());
    }

    @Override
    public byte[] decrypt(byte[] encryptData) {
        if(mPrivateKey == null || encryptData == null){
            return null;
        }
        Cipher rsaCipher = null;
        try{
            rsaCipher = Cipher.getInstance(mTransformation.toString());
            rsaCipher.init(Cipher.DECRYPT_MODE,mPrivateKey);
        }catch (Exception e){
            e.printStackTrace();
            // Clearing removes the stored pair as well, so the next init makes a new one and
            // earlier ciphertext can no longer be decrypted.
            clearKey();
            rsaCipher = null;
        }
        byte[] result = null;
        if(rsaCipher != null){
            try{
                result = rsaCipher.doFinal(encryptData);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public byte[] decrypt(String encryptTxt) {
        return decrypt(encryptTxt.getBytes());
    }

    private boolean initRSA(){
        genKeyLoader();

        if(mContext.forceUpdate){
            this.clearKey();
        }

        // Keys are copied only on success; on failure the fields keep their earlier values, which
        // are null after a forced clear.
        boolean ret = mRSAKeyLoader.loadKey();
        if(ret){
            mPrivateKey = mRSAKeyLoader.getPrivateKey();
            mPublicKey = mRSAKeyLoader.getPublicKey();
        }

        return ret;
    }
    private void genKeyLoader(){
        if(mRSAKeyLoader != null) {
            return;
        }
        if(mContext==null || !mContext.useExtern) {
            mRSAKeyLoader = new RSAKeyLoaderSystem(mContext.id, mTransformation);
        }else{
            mRSAKeyLoader = new RSAKeyLoaderExtern(mContext.context, mContext.id, mTransformation);
        }
    }

    @Override
    public void clearKey() {
        genKeyLoader();
        mRSAKeyLoader.clearKey();
        mPrivateKey = null;
        mPublicKey = null;
    }
}
