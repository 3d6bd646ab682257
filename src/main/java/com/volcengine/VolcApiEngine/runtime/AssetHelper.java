/*
 * Turns an image source object into a URI string and loads that URI as a Bitmap on a background
 * thread. tryResolveReactImageResourceUri reads the "uri" key from either an org.json or a
 * fastjson JSONObject. tryResolveReactImageResource wraps that URI in a BitmapTask. The caller
 * then sets a Callback and calls start. The result arrives on the worker thread, or at once if the
 * bitmap is already loaded.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AssetHelper {
    public interface Callback {
        void onResult(Exception error, Bitmap bitmap);
    }

    /**
     * The worker thread and the caller both read and write bitmap and cb, which together decide
     * who invokes the callback.
     */
    public static class BitmapTask{
        private final String uri;

        BitmapTask(String uri) {
            this.uri = uri;
        }

        private Callback cb;
        private Bitmap bitmap;

        /**
         * If the load has already succeeded, the callback runs at once on the caller's thread;
         * otherwise it is stored for the worker. Only one callback is kept, so a second call
         * replaces the first. After a failed load, bitmap stays null, so a callback set later is
         * stored but nothing calls it.
         */
        void setCallback(Callback cb) {
            if (this.bitmap != null){
                cb.onResult(null, this.bitmap);
            } else{
                this.cb = cb;
            }
        }

        /**
         * Each call starts a new thread, so the callback runs off the UI thread.
         */
        void start() {
            new Thread(()->{
                try{
                    Bitmap bitmap;
                    if (uri.startsWith("http")) {
                        URL url = new URL(uri);
                        // The connection is wrapped by Firebase Performance, which records this
                        // request.
                        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        connection.setDoInput(true);
                        connection.connect();
                        try (InputStream input = connection.getInputStream()) {
                            // decodeStream returns null for data it cannot decode, so the callback
                            // can receive (null, null) as a success.
                            bitmap = BitmapFactory.decodeStream(input);
                        } finally {
                            connection.disconnect();
                        }
                    }
                    else if (uri.startsWith("file")){
                        String path = uri.substring("file://".length());
                        try (FileInputStream input = new FileInputStream(path)) {
                            bitmap = BitmapFactory.decodeStream(input);
                        }
                    }
                    else{
                        try (FileInputStream input = new FileInputStream(uri)) {
                            bitmap = BitmapFactory.decodeStream(input);
                        }
                    }

                    // The bitmap is stored before the callback so that a later setCallback can get
                    // it immediately.
                    this.bitmap = bitmap;

                    if (this.cb != null){
                        this.cb.onResult(null, bitmap);
                    }
                }catch (Exception e){
                    // A bad URL, an I/O error or a missing file is reported with a null bitmap.
                    if (this.cb != null){
                        this.cb.onResult(e, null);
                    }
                }
            }).start();
        }
    }

    public static BitmapTask tryResolveReactImageResource(Object source){
        String uri = tryResolveReactImageResourceUri(source);
        if (uri != null){
            return new BitmapTask(uri);
        }
        else{
            return null;
        }
    }

    /**
     * org.json is tried first and fastjson second. A source that is neither type, or that lacks
     * "uri", gives null after two debug logs.
     */
    public static String tryResolveReactImageResourceUri(Object source){
        try{

            JSONObject data = (JSONObject) source;
            //"file:///storage/emulated/0/xxxx.png"
            return data.getString("uri");
        }catch(Exception e){
            VolcLogger.getInstance().debug("tryResolveReactImageResource fail: %s", e.getMessage());
            try{

                com.alibaba.fastjson.JSONObject data = (com.alibaba.fastjson.JSONObject) source;
                //"file:///storage/emulated/0/xxxx.png"
                return data.getString("uri");
            }catch(Exception e1){
                VolcLogger.getInstance().debug("tryResolveReactImageResource fail: %s", e1.getMessage());
                return null;
            }
        }
    }
}
