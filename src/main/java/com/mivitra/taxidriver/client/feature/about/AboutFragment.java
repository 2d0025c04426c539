/*
 * Shows the About screen: the app version, a terms-of-use link, a support email and a justified
 * rules text, all filled from string resources once the view exists. The views are bound through
 * the @InjectView fields, and the two @OnClick methods open either the terms page or an email
 * chooser addressed to the support address.
 */
package com.mivitra.taxidriver.client.feature.about;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.DriverFragment;
import com.mivitra.taxidriver.client.core.utils.JustifiedTextView;

public class AboutFragment extends DriverFragment {

    @InjectView(R.id.app_version)
    TextView mAppVersion;
    @InjectView(R.id.tvIfYou)
    TextView tvIfYou;
    @InjectView(R.id.tvEmailSupport)
    TextView tvEmailSupport;
    @InjectView(R.id.txtTermsOfUsea)
    TextView txtTermsOfUsea;
    @InjectView(R.id.firstText)
    JustifiedTextView textView;

    @Override
    protected int getLayoutResource() {
        return R.layout.about_activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.about);
        String app_ver = getResources().getString(R.string.app_version);
        // The version text is a literal appended after the localized label and is not read from
        // the package.
        app_ver += " 2.14.0 (R8091)";
        mAppVersion.setText(app_ver);
        // The link colour is passed as a format argument to the terms and support strings before
        // Html.fromHtml parses them.
        int color = getActivity().getResources().getColor(R.color.link_color);

        txtTermsOfUsea.setText(Html.fromHtml(getString(R.string.app_text_term_of_use, color)));
        if ("YagoDriver".equals("VOLODriver")) {
            tvIfYou.setVisibility(View.GONE);
            tvEmailSupport.setVisibility(View.GONE);
        }
        tvEmailSupport.setText(Html.fromHtml(getResources().getString(R.string.email_support_santa, color)));
        textView.setText(getString(R.string.app_textRule));
    }

    @OnClick(R.id.txtTermsOfUsea)
    protected void onTermClick() {
        // The terms page opens only when link_term is non-empty, and TermOfUseActivity loads that
        // same link.
        if (!TextUtils.isEmpty(getString(R.string.link_term))) {
            startActivity(TermOfUseActivity.class);
        }
    }

    @OnClick(R.id.tvEmailSupport)
    protected void onEmailSupportClick() {
        // The resource is read here without the colour argument, so the fixed offsets below apply
        // to its raw text. It must be at least 36 characters long, or substring throws.
        String emailSupport = getResources().getString(R.string.email_support_santa);
        // Strip the surrounding markup to get the bare address
        emailSupport = emailSupport.substring(21, emailSupport.length() - 15);
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailSupport});
        email.putExtra(Intent.EXTRA_SUBJECT, "");
        email.putExtra(Intent.EXTRA_TEXT, "");
        // The message/rfc822 type limits the chooser to apps that handle email, and the subject
        // and body start out empty.
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, "Choose an Email client :"));
    }
}
