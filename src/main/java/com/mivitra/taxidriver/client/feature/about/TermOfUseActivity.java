/*
 * Shows the terms of use from the link_term URL in a WebView with JavaScript enabled. A progress
 * message is shown before loading, and the WebViewClient closes it when the page finishes. The
 * back key and any action bar item both close the activity.
 */
package com.mivitra.taxidriver.client.feature.about;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.utils.Messages;

public class TermOfUseActivity extends DriverActivity{
    @InjectView(R.id.wvTermOfUse)
    WebView wvTerm;
    @Override
    protected int getLayoutResource() {
        return R.layout.term_of_use_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is set before loadUrl so that onPageFinished runs for this load and closes
        // the progress message shown below.
        wvTerm.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Messages.closeMessage();
            }
        });
        Messages.showProgress(this);
        wvTerm.getSettings().setJavaScriptEnabled(true);
        wvTerm.loadUrl(getString(R.string.link_term));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.finish();
        // Leaving through the menu uses a right-to-left slide animation, while back uses the
        // default transition.
        overridePendingTransition(
                R.anim.from_right_to_left, 0);
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }
}
