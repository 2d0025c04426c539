/*
 * Binds the request screen's views onto a RequestActivity. inject finds the countdown text and the
 * yes and no buttons in source, and stores the countdown view in the target's field. It sends
 * debounced clicks on the buttons to onAcceptClick and onNoClick. reset clears only that field, so
 * the click listeners stay on their views.
 */
package com.mivitra.taxidriver.client.feature.request;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class RequestActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.request.RequestActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvCountDown, "field 'tvCountDown'");
    target.tvCountDown = finder.castView(view, R.id.tvCountDown, "field 'tvCountDown'");
    // findRequiredView throws when source has no view with this id, so the layout must hold both
    // buttons.
    view = finder.findRequiredView(source, R.id.btnYes, "method 'onAcceptClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onAcceptClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btnNo, "method 'onNoClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onNoClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.tvCountDown = null;
  }
}
