/*
 * Drives the About screen through the test Host: after sign-in, drawer entry 6 opens
 * AboutFragment, and the test checks its version and support labels. Tapping the support address
 * must hand the system a chooser wrapping an e-mail intent, which is read back from host.external.
 * Tapping the terms link must open TermOfUseActivity with its WebView loading the link_term
 * string. tearDown stops the host after each run.
 */
package com.mivitra.taxidriver.client.feature.about;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivitra.taxidriver.Host;
import com.mivitra.taxidriver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aboutShowsTheVersionMailsSupportAndOpensTheTerms() {
        host.signIn("+12065551001", "drive123");
        AboutFragment about = host.openDrawer(6, AboutFragment.class);
        assertEquals("Version 2.14.0 (R8091)", about.mAppVersion.getText().toString());
        assertEquals("support@fleet.example", about.tvEmailSupport.getText().toString());

        about.tvEmailSupport.performClick();
        host.pump(200);
        // The chooser is the last external intent recorded, so earlier entries in the list do not
        // matter.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // message/rfc822 is the MIME type of an e-mail message.
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"support@fleet.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        about.txtTermsOfUsea.performClick();
        TermOfUseActivity terms = host.waitFor(TermOfUseActivity.class);
        WebView page = (WebView) terms.findViewById(R.id.wvTermOfUse);
        String link = terms.getString(R.string.link_term);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        // The page finishes loading: the progress shown meanwhile closes.
        shadowOf(page).getWebViewClient().onPageFinished(page, link);
        host.pump(200);
        assertNull(Host.dialog());
    }
}
