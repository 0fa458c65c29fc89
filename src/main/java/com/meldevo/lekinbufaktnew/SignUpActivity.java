package com.meldevo.lekinbufaktnew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.meldevo.lekinbufaktnew.service.Service;

/**
 * E-mail sign-up: the e-mail and password go to the server as a USER_REG push message, and the
 * server's USER_REGISTRATION or USER_SIGN_IN answer ends the screen signed in, or shows an error.
 */
public class SignUpActivity extends BaseActivity {
    private SharedPreferences prefs;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("success".equals(intent.getStringExtra("result"))) {
                String userName = intent.getStringExtra("userName");
                prefs.edit()
                        .putBoolean("USER_AUTH", true)
                        .putBoolean("USERINFOSENT", false)
                        .putString("USER_SOC_NET", "mail")
                        .putString("UUID", "mail:" + userName)
                        .putString("USER_EMAIL", userName)
                        .apply();
                SignUpActivity.this.setResult(RESULT_OK);
                finish();
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.sign_up_failed, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.sign_up);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        IntentFilter filter = new IntentFilter("com.meldevo.lekinbufaktnew.ACTION_USER_REGISTRATION");
        filter.addAction("com.meldevo.lekinbufaktnew.ACTION_USER_SIGN_IN");
        registerReceiver(resultReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    public void onClickSignUp(View view) {
        EditText userNameView = (EditText) findViewById(R.id.user_name);
        EditText passwordView = (EditText) findViewById(R.id.password);
        String userName = userNameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (userName.isEmpty()) {
            userNameView.setError(getString(R.string.error_fill_email));
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.error_fill_password));
            return;
        }
        Intent intent = new Intent(this, Service.class);
        intent.setAction("com.meldevo.lekinbufaktnew.ACTION_USER_SIGN_IN");
        intent.putExtra("userName", userName);
        intent.putExtra("password", password);
        startService(intent);
    }
}
