/*
 * Shows the app's About text, built from an HTML string resource, in a text view whose links go
 * through the shared SpanClickMovementMethod instance. onCreate sets the toolbar with an up
 * button, fills the text and installs a listener that claims only clicks on the Facebook page
 * link. openFacebookPage then picks the native app or the mobile site. onDestroy clears the
 * listener again, because the movement method outlives this screen.
 */
package com.meldevo.lekinbufaktnew;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.ui.SpanClickMovementMethod;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        TextView aboutText = (TextView) findViewById(R.id.about_text);
        aboutText.setText(Html.fromHtml(getString(R.string.about_app)));
        // The cast relies on getInstance handing back the shared SpanClickMovementMethod object,
        // so the listener set here is the one onDestroy later clears.
        SpanClickMovementMethod movementMethod = (SpanClickMovementMethod) SpanClickMovementMethod.getInstance();
        movementMethod.setSpanClickListener(new SpanClickMovementMethod.SpanClickListener() {
            @Override
            public boolean onSpanClick(ClickableSpan span) {
                URLSpan urlSpan = (URLSpan) span;
                boolean result = false;
                // Only the one Facebook page link is handled here. For any other span, or a null
                // one, the method returns false, so this listener does not claim the click.
                if (urlSpan != null && "fb://page/examplepage".equals(urlSpan.getURL())) {
                    openFacebookPage(urlSpan.getURL());
                    result = true;
                }
                return result;
            }
        });
        aboutText.setMovementMethod(movementMethod);
    }

    @Override
    protected void onDestroy() {
        // The movement method is shared, so it lets go of this screen's listener.
        ((SpanClickMovementMethod) SpanClickMovementMethod.getInstance()).setSpanClickListener(null);
        super.onDestroy();
    }

    // Opens the page in the Facebook app if installed, otherwise on the mobile site
    private void openFacebookPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (AppController.isPackageInstalled(this, "com.facebook.katana")) {
            intent.setData(Uri.parse(url));
        } else {
            // Without the Facebook app, the fb page scheme and prefix become the mobile site's
            // https host, and the page name is kept as the path.
            intent.setData(Uri.parse(url.replace("fb://page", "https://m.facebook.com")));
        }
        startActivity(intent);
    }

}
