/*
 * Defines the contract for a key-holding cipher. A CipherContext names the algorithm, the key
 * alias and where keys live, and create builds an instance for it. In the implementations here,
 * init loads or makes the keys that encrypt and decrypt then use. StringKey and ByteKey select
 * values such as the public key or IV to read out or set.
 */
package com.ss.ttvideoengine.keystore;

import android.content.Context;

public abstract class TTVideoEngineCipher {
    /**
     * forceUpdate makes init in the implementations here delete existing keys before loading.
     * useExtern picks the database-backed key store over the platform one.
     */
    public static class CipherContext {
        public  Context context = null;
        public  CipherTransformation transformation = CipherTransformation.NONE;
        public String id = null;
        public boolean forceUpdate = false;
        public boolean useExtern = false;
    }

    /**
     * A class with fixed instances instead of an enum; instances are only made in this class, so
     * == comparison is enough.
     */
    public static class CipherTransformation{
        public static final CipherTransformation NONE = new CipherTransformation(0);
        public static final CipherTransformation RSA_NONE_PKCS1 = new CipherTransformation(1);
        public static final CipherTransformation AES_CBC_PKCS7 = new CipherTransformation(2);
        private int mVersion;

        /**
         * Maps a stored number back to its instance, for example 2 to AES_CBC_PKCS7; any number
         * other than 0, 1 or 2 throws IllegalArgumentException.
         */
        public static CipherTransformation fromInt(int version) {
            switch (version) {
                case 0:
                    return NONE;
                case 1:
                    return RSA_NONE_PKCS1;
                case 2:
                    return AES_CBC_PKCS7;
                default:
                    throw new IllegalArgumentException();
            }
        }

        private CipherTransformation(int version){
            mVersion = version;
        }

        /**
         * Returns the number given at construction, so fromInt(x.ordinal()) yields x.
         */
        public int ordinal(){
            return mVersion;
        }
    }

    public enum StringKey{
        publicKey_BASE64,
        iv_BASE64
    }

    public enum ByteKey{
        publicKey,
        iv
    }

    protected abstract boolean init();

    public abstract boolean support(CipherTransformation transformation);
    public abstract TTVideoEngineCipher create(CipherContext context);

    public abstract String getString(StringKey key);
    public abstract byte[] getByte(ByteKey key);

    public abstract void setString(StringKey key,String value);

    public abstract byte[] encrypt(byte[] data);
    public abstract byte[] encrypt(String plain);

    public abstract byte[] decrypt(byte[] encryptData);
    public abstract byte[] decrypt(String encryptTxt);

    public abstract void clearKey();
}
