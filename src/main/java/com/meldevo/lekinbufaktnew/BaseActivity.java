package com.meldevo.lekinbufaktnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.ui.LocaleHelper;

/**
 * Base of the app's screens: applies the chosen language, recreates the screen when the language
 * or the user changes, and lets the toolbar's home button go back.
 */
public class BaseActivity extends AppCompatActivity {
    private final BroadcastReceiver recreateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applyLocale(this, new Configuration());
        super.onCreate(savedInstanceState);
        AppController.initActivity(this);
        registerReceiver(recreateReceiver, new IntentFilter("com.meldevo.lekinbufaktnew.ACTION_RECREATE_ACTIVITIES"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(recreateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
