/*
 * Shows the share dialog in the app's locale for the text and image URL passed as extras, and
 * finishes this activity once the dialog is dismissed.
 */
package com.meldevo.lekinbufaktnew;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.meldevo.lekinbufaktnew.controller.ShareObject;
import com.meldevo.lekinbufaktnew.ui.LocaleHelper;

public class ShareDialogActivity extends Activity {
    private String shareText;
    private int shareType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView and setTitle, so the layout and title resolve their
        // strings in the app's locale.
        LocaleHelper.applyLocale(ShareDialogActivity.this, new Configuration());

        setContentView(R.layout.activity_share_dialog);
        setTitle(R.string.share);

        Intent intent = getIntent();
        shareText = intent.getStringExtra("SHARE_TEXT");
        shareType = intent.getIntExtra("SHARE_TYPE", 0);

        String imageUrl = intent.getStringExtra("SHARE_IMAGE");

        ShareObject shareObject = new ShareObject();
        shareObject.setSubject(shareText);
        // The image URL goes into the message field, and the share text into the subject.
        shareObject.setMessage(imageUrl);

        // Dismissing the dialog finishes the activity, so this screen lasts only as long as the
        // dialog.
        DialogInterface.OnDismissListener exitListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                finish();
            }
        };
        LocaleHelper.showShareDialog(ShareDialogActivity.this, shareObject, exitListener);
    }
}
