/*
 * Binds AboutFragment's views for Butter Knife. inject looks up each required view by id in the
 * given source, casts it into the matching fragment field, and attaches click listeners that call
 * onEmailSupportClick and onTermClick on the fragment. reset clears those fields again so the
 * fragment keeps no references to torn-down views. The ids, field names and method names here must
 * match the annotations on AboutFragment.
 */
package com.mivitra.taxidriver.client.feature.about;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.utils.JustifiedTextView;

public class AboutFragment$$ViewInjector<T extends AboutFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws when the id is absent from the source and names the field in its
        // message, so a layout missing any of these ids fails during inject.
        view = finder.findRequiredView(source, R.id.app_version, "field 'mAppVersion'");
        target.mAppVersion = finder.castView(view, R.id.app_version, "field 'mAppVersion'");
        view = finder.findRequiredView(source, R.id.tvIfYou, "field 'tvIfYou'");
        target.tvIfYou = finder.castView(view, R.id.tvIfYou, "field 'tvIfYou'");
        view = finder.findRequiredView(source, R.id.tvEmailSupport, "field 'tvEmailSupport' and method 'onEmailSupportClick'");
        target.tvEmailSupport = finder.castView(view, R.id.tvEmailSupport, "field 'tvEmailSupport'");
        // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap calls the
        // handler only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onEmailSupportClick();
            }
        });
        view = finder.findRequiredView(source, R.id.txtTermsOfUsea, "field 'txtTermsOfUsea' and method 'onTermClick'");
        target.txtTermsOfUsea = finder.castView(view, R.id.txtTermsOfUsea, "field 'txtTermsOfUsea'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0) {
                target.onTermClick();
            }
        });
        view = finder.findRequiredView(source, R.id.firstText, "field 'textView'");
        target.textView = finder.castView(view, R.id.firstText, "field 'textView'");
    }

    /**
     * Only the fields are nulled, and the click listeners stay attached to the views.
     */
    @Override public void reset(T target) {
        target.mAppVersion = null;
        target.tvIfYou = null;
        target.tvEmailSupport = null;
        target.txtTermsOfUsea = null;
        target.textView = null;
    }
}
