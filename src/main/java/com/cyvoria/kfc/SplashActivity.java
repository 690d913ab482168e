/*
 * Sets no layout of its own and forwards straight to MainActivity after a 200 ms pause on a worker
 * thread, finishing itself so Back does not return here.
 */
package com.cyvoria.kfc;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigate();

    }

    /**
     * Waits briefly on a background thread, then opens MainActivity and closes the splash.
     */
    private void navigate() {
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Inside finally, so navigation still happens if the sleep is interrupted.
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();

            }

        }).start();
    }
}
