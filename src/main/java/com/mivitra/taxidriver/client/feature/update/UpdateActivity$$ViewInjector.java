/*
 * Binds the update screen onto an UpdateActivity. inject finds the message text and the Later and
 * Update buttons in source, and stores the message view and the Later button in the target's
 * fields. It sends debounced clicks to onLaterClick and onUpdateClick. The Update button is never
 * stored, so reset clears just the two fields and every listener stays on its view.
 */
package com.mivitra.taxidriver.client.feature.update;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class UpdateActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.update.UpdateActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvUpdateMessage, "field 'tvUpdateMessage'");
    target.tvUpdateMessage = finder.castView(view, R.id.tvUpdateMessage, "field 'tvUpdateMessage'");
    view = finder.findRequiredView(source, R.id.btnUpdateLater, "field 'btnUpdateLater' and method 'onLaterClick'");
    target.btnUpdateLater = finder.castView(view, R.id.btnUpdateLater, "field 'btnUpdateLater'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onLaterClick();
        }
      });
    // This button is looked up only to get its click listener.
    view = finder.findRequiredView(source, R.id.btnUpdateNow, "method 'onUpdateClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onUpdateClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.tvUpdateMessage = null;
    target.btnUpdateLater = null;
  }
}
