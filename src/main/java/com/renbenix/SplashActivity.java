/*
 * Launches MainActivity as soon as the splash is created and then finishes itself, so the splash
 * is not left on the back stack.
 */
package com.renbenix;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Auto-redirect to main app after splash
        Intent intent = new Intent(this, MainActivity.class);
        // The launch goes through the static wrapper below instead of calling startActivity
        // directly.
        safedk_SplashActivity_startActivity_e9d03c6141106a2a1280b4f9299e2a33(this, intent);
        finish();
    }

    /**
     * Logs the call, then starts the intent from the given activity; a null intent returns without
     * starting anything.
     */
    public static void safedk_SplashActivity_startActivity_e9d03c6141106a2a1280b4f9299e2a33(SplashActivity splashActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/renbenix/SplashActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {return;}
        splashActivity.startActivity(intent);
    }
}
