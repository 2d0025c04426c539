/*
 * Wires three taps of AgreementActivity through ButterKnife: imvAgree to onAgreeClick,
 * layoutSendMail to onSendMail and imvNotAgree to onDeclineClick. Each view is required, so a
 * layout without one fails inject. Each listener is debouncing, so rapid repeat taps run the
 * handler once.
 */
package com.mivitra.taxidriver.client.feature.agreement;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class AgreementActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.agreement.AgreementActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imvAgree, "method 'onAgreeClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          // Calls the target captured at inject time; the tapped view passed in is not used.
          target.onAgreeClick();
        }
      });
    view = finder.findRequiredView(source, R.id.layoutSendMail, "method 'onSendMail'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSendMail();
        }
      });
    view = finder.findRequiredView(source, R.id.imvNotAgree, "method 'onDeclineClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onDeclineClick();
        }
      });
  }

  /**
   * Empty because only listeners were bound; no field of the target holds a view to clear.
   */
  @Override public void reset(T target) {
  }
}
