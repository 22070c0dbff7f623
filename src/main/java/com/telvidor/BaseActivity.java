package com.telvidor;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens that set their own Toolbar as the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
