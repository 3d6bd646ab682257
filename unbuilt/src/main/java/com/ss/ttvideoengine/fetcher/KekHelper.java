/*
 * Holds a single process-wide RSA cipher under the fixed id "_drmkek". getKek exports its public
 * key, passed through a native transform, Base64-encoded and cached. decryptPlayAuth uses the same
 * cipher to decrypt a Base64 play-auth string. getKek(true) drops the cache and rebuilds the
 * cipher with forceUpdate, so later decryptions use the new cipher. The instance is created lazily
 * with double-checked locking.
 */
package com.ss.ttvideoengine.fetcher;

import android.content.Context;
import android.util.Base64;

import com.ss.ttvideoengine.JniUtils;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.keystore.TTVideoEngineCipher;
import com.ss.ttvideoengine.keystore.TTVideoEngineCipherFactory;

public class KekHelper {
    private final static String TAG = "KekHelper";

    private TTVideoEngineCipher engineCipher = null;
    private String mKek = null;
    private Context mContext = null;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile KekHelper sInstance = null;

    private KekHelper(Context context){
        // With a null context no cipher is built, so getKek and decryptPlayAuth return null. Since
        // the first instance is kept and later contexts are ignored, this stays so for the whole
        // process.
        if (context == null){
            return;
        }
        mContext = context.getApplicationContext();
        genCipher(false);
    }

    public static KekHelper getInstance(Context context){
        if (sInstance == null) {
            synchronized (KekHelper.class) {
                if (sInstance == null) {
                    sInstance = new KekHelper(context);
                }
            }
        }
        return sInstance;
    }

    private void genCipher(boolean forceUpdate){
        TTVideoEngineCipher.CipherContext cipherContext = new TTVideoEngineCipher.CipherContext();
        cipherContext.context = mContext;
        cipherContext.id = "_drmkek";
        cipherContext.transformation = TTVideoEngineCipher.CipherTransformation.RSA_NONE_PKCS1;
        cipherContext.forceUpdate = forceUpdate;
        // The extern flag is read from the static setting each time the cipher is rebuilt.
        cipherContext.useExtern = TTVideoEngine.sEnableCustomKeyExtern;
        engineCipher = TTVideoEngineCipherFactory.createEngineCipher(cipherContext);
    }

    public String getKek(boolean forceUpdate){
        if (engineCipher == null){
            return null;
        }
        // The cache is cleared before the rebuild, so the key exported below comes from the new
        // cipher.
        if (forceUpdate){
            mKek = null;
            genCipher(true);
        }
        if (mKek != null){
            return mKek;
        }
        byte[] key = engineCipher.getByte(TTVideoEngineCipher.ByteKey.publicKey);
        if (key == null){
            return null;
        }

        byte[] transkey = null;

        try{
            // An exception from the native transform ends the same way as a null result: getKek
            // returns null and nothing is cached.
            transkey = JniUtils.transformEncodeV2(key);
        }catch (Exception e){
        }

        if (transkey == null){
            return null;
        }
        // Base64.DEFAULT output contains line breaks.
        mKek = Base64.encodeToString(transkey, Base64.DEFAULT);
        return mKek;
    }

    public String decryptPlayAuth(String playAuth){
        if (engineCipher == null){
            return null;
        }
        byte[] playAuthBytes = engineCipher.decrypt(Base64.decode(playAuth, Base64.DEFAULT));
        if (playAuthBytes == null){
            return null;
        }
        // The decrypted bytes are turned into text with the platform default charset.
        return new String(playAuthBytes);
    }
}
