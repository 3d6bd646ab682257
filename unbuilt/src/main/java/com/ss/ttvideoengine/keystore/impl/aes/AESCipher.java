/*
 * Encrypts and decrypts bytes with AES in CBC mode under a 128-bit key kept either in the platform
 * key store or in a database store. init picks the key loader from the context, optionally deletes
 * the old key, then loads or generates the key. encrypt records the IV the cipher chose so that
 * decrypt, or a caller through getString and setString, can reuse it. Setup failures inside
 * encrypt or decrypt delete the stored key, and both methods return null on failure rather than
 * throwing.
 */
package com.ss.ttvideoengine.keystore.impl.aes;

import android.util.Base64;

import com.ss.ttvideoengine.keystore.TTVideoEngineCipher;
import com.ss.ttvideoengine.keystore.impl.Transformation;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class AESCipher extends TTVideoEngineCipher{
    /**
     * Has no context; support and create don't read one, so this instance can answer support and
     * build configured instances through create.
     */
    public static final AESCipher GhostCipherAES = new AESCipher(null);
    private Transformation mTransformation = null;
    private AESKeyLoader mAESKeyLoader = null;
    private Key mSecretKey = null;
    private byte[] mIv = null;

    private CipherContext mContext;

    private AESCipher(CipherContext context){
        mContext = context;
    }

    @Override
    public boolean support(CipherTransformation transformation) {
        if (transformation == CipherTransformation.AES_CBC_PKCS7){
            return true;
        }
        return false;
    }

    @Override
    public TTVideoEngineCipher create(CipherContext context) {
        return new AESCipher(context);
    }

    /**
     * For any transformation other than AES_CBC_PKCS7 this returns false and leaves the key null,
     * so encrypt and decrypt then return null.
     */
    @Override
    protected boolean init() {
        if (mContext.transformation == CipherTransformation.AES_CBC_PKCS7){
            mTransformation = createTransformation(mContext.transformation);
            return initAES();
        }
        return false;
    }

    private Transformation createTransformation(CipherTransformation transformation){
        if (transformation != CipherTransformation.AES_CBC_PKCS7){
            throw new IllegalArgumentException("unsupport version:" + transformation);
        }
        Transformation result = new Transformation();
        result.algorithm = "AES";
        result.blockMode = "CBC";
        result.padding = "PKCS7Padding";
        return result;
    }

    private boolean initAES(){
        genKeyLoader();
        if (mContext.forceUpdate){
            clearKey();
        }
        boolean ret = mAESKeyLoader.loadKey();
        if(ret) {
            mSecretKey = mAESKeyLoader.getKey();
        }
        return ret;
    }

    /**
     * Builds the loader at most once per instance; clearKey calls this too, so it works even
     * before init.
     */
    private void genKeyLoader(){
        if(mAESKeyLoader != null) {
            return;
        }
        if(!mContext.useExtern) {
            mAESKeyLoader = new AESKeyLoaderSystem(mContext.id, mTransformation);
        }else{
            mAESKeyLoader = new AESKeyLoaderExtern(mContext.context, mContext.id, mTransformation);
        }
    }

    @Override
    public void clearKey() {
        genKeyLoader();
        mAESKeyLoader.clearKey();
        mSecretKey = null;
        mIv = null;
    }



    /**
     * Only the IV is exposed; Base64.DEFAULT output wraps lines and ends in a newline, and
     * setString decodes it back with the same flag.
     */
    @Override
    public String getString(StringKey key) {
        String value = null;
        if (key == StringKey.iv_BASE64){
            value = (mIv == null) ? null : (Base64.encodeToString(mIv,Base64.DEFAULT));
        }
        return value;
    }

    @Override
    public byte[] getByte(ByteKey key) {
        byte[] value = null;
        if (key == ByteKey.iv){
            value = mIv;
        }
        return value;
    }

    /**
     * Any other key, or a null value, leaves the current IV unchanged.
     */
    @Override
    public void setString(StringKey key, String value) {
        if (key == StringKey.iv_BASE64){
            if(value != null) {
                mIv = Base64.decode(value, Base64.DEFAULT);
            }
        }
    }

    @Override
    public byte[] encrypt(byte[] data) {
        if(mSecretKey == null || data == null){
            return null;
        }

        Cipher aesCipher = null;
        try{
            aesCipher = Cipher.getInstance(mTransformation.toString());
            // No IV is passed, so the cipher makes a random one; it is read back below and
            // overwrites any IV set earlier through setString.
            aesCipher.init(Cipher.ENCRYPT_MODE, mSecretKey);

        }catch (Exception e){
            e.printStackTrace();
            // Clearing deletes the stored key too, so the next init generates a new one and data
            // encrypted under the old key can no longer be decrypted.
            clearKey();
            aesCipher = null;
        }

        byte[] result = null;
        if(aesCipher != null){
            try{
                mIv = aesCipher.getIV();
                result = aesCipher.doFinal(data);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public byte[] encrypt(String plain) {
        // Uses the platform default charset to turn the text into bytes.
        return encrypt(plain.getBytes());
    }

    @Override
    public byte[] decrypt(byte[] encryptData) {
        if(mSecretKey == null || encryptData == null){
            return null;
        }

        Cipher aesCipher = null;
        try{
            aesCipher = Cipher.getInstance(mTransformation.toString());
            // Needs the IV used when this data was encrypted, from the last encrypt or from
            // setString; a different IV corrupts the first 16-byte block of output.
            aesCipher.init(Cipher.DECRYPT_MODE, mSecretKey,new IvParameterSpec(mIv));

        }catch (Exception e){
            e.printStackTrace();
            clearKey();
            aesCipher = null;
        }

        byte[] result = null;
        if(aesCipher != null){
            try{
                result = aesCipher.doFinal(encryptData);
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
}
