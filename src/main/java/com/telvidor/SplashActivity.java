/*
 * Splash screen that starts app-wide services, asks for storage permission and opens MainActivity
 * once permission is granted and the shared socket is connected. onCreate schedules the first
 * check after 4 seconds. Each check then proceeds or retries, 3 seconds later while permission is
 * missing or 4 seconds later while the socket is still connecting. onRequestPermissionsResult sets
 * the shared permissionGranted flag that these checks read.
 */
package com.telvidor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.tamil.statusvideo.R;

public class SplashActivity extends AppCompatActivity {
    private Handler handler;
    /**
     * The pending check, kept so onDestroy can cancel it.
     */
    private Runnable hideRunnable;

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void checkAndProceed() {
        if (TamilStatusApp.permissionGranted)
            proceed();
        else
            handler.postDelayed(hideRunnable, 3000);
    }

    public void scheduleFallback() {
        // Each call replaces the runnable, so onDestroy always cancels the latest one.
        hideRunnable = () -> checkAndProceed();
        handler.postDelayed(hideRunnable, 4000);
    }

    public void proceed() {
        if (TamilStatusApp.socket.connected())
            openMainActivity();
        else {
            StatusUtils.showSnackbar(this, "Connecting..");
            scheduleFallback();
        }
    }

    public boolean requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                return true;
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else
            return true;
    }

    @Override
    @SuppressLint("HardwareIds")
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.splashactivity);
        handler = new Handler();
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        TamilStatusApp.ensureSocketConnected();
        FirebaseApp.initializeApp(getApplicationContext());
        // False here can just mean the dialog is still pending; the result callback sets the final
        // value.
        TamilStatusApp.permissionGranted = requestStoragePermission();
        scheduleFallback();

        StatusUtils.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    protected void onDestroy() {
        if (handler != null && hideRunnable != null)
            handler.removeCallbacks(hideRunnable);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            // Only the first result, write access, decides; a denial finishes the splash.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                TamilStatusApp.permissionGranted = true;
            else {
                TamilStatusApp.permissionGranted = false;
                finish();
            }
        }
    }
}
