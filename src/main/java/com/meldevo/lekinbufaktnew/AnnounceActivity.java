/*
 * Shows either a single announcement or a form for writing a new one, chosen by the intent extras.
 * When a TITLE extra is present, its text is shown as a read-only, scrollable post. Otherwise the
 * view switcher moves to its next child, the form. onClickSend checks the form and passes the post
 * to Service with an explicit action.
 */
package com.meldevo.lekinbufaktnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.meldevo.lekinbufaktnew.service.Service;

public class AnnounceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announce);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");
        String text = intent.getStringExtra("TEXT");
        final ViewSwitcher viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        // A missing TITLE extra is the signal for compose mode. TEXT is not checked on that path,
        // and it is never read when the title is absent.
        if (title == null)
            viewSwitcher.showNext();
        else {
            setTitle(title);
            TextView postText = (TextView) findViewById(R.id.post_text);
            // The post's text view scrolls by itself, through ScrollingMovementMethod, so long
            // announcements are readable within its fixed area.
            postText.setMovementMethod(ScrollingMovementMethod.getInstance());
            postText.setText(text);
        }
    }

    public void onClickSend(View view) {
        TextView newPostTitle = (TextView) findViewById(R.id.new_post_title);
        TextView newPostText = (TextView) findViewById(R.id.new_post_text);
        // Both fields are checked before anything returns, so an empty title and an empty message
        // show their errors together in one tap.
        boolean error = false;
        if (newPostTitle.getText().toString().isEmpty()) {
            newPostTitle.setError(getString(R.string.title_not_filled));
            error = true;
        }
        if (newPostText.getText().toString().isEmpty()) {
            newPostText.setError(getString(R.string.message_not_filled));
            error = true;
        }

        if (!error) {
            // The post is handed to Service under the same TITLE and TEXT keys that onCreate
            // reads. The send action string must match the one Service handles.
            Intent intent = new Intent(this, Service.class);
            intent.setAction("com.meldevo.lekinbufaktnew.ACTION_SEND_NEW_POST");
            intent.putExtra("TITLE", newPostTitle.getText().toString());
            intent.putExtra("TEXT", newPostText.getText().toString());
            startService(intent);
        }
    }
}
