/*
 * Binds MessagesActivity's input field, send button and message list, and wires their events
 * through ButterKnife. Every text change in edtContentMessage calls onTextChanged with the full
 * new text. Taps on btnSendMessage reach onSendClick through a debouncing listener, and
 * mListViewMessage is only bound. All three views must exist when inject runs.
 */
package com.mivitra.taxidriver.client.feature.pickup;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class MessagesActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.pickup.MessagesActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edtContentMessage, "field 'edtContentMessage' and method 'onTextChanged'");
    target.edtContentMessage = finder.castView(view, R.id.edtContentMessage, "field 'edtContentMessage'");
    ((android.widget.TextView) view).addTextChangedListener(
      new android.text.TextWatcher() {
        @Override public void onTextChanged(
          java.lang.CharSequence p0,
          int p1,
          int p2,
          int p3
        ) {
          // Only the new text is passed; start, before and count are dropped.
          target.onTextChanged(p0);
        }
        // The TextWatcher interface requires all three callbacks; this one and afterTextChanged do
        // nothing.
        @Override public void beforeTextChanged(
          java.lang.CharSequence p0,
          int p1,
          int p2,
          int p3
        ) {
          
        }
        @Override public void afterTextChanged(
          android.text.Editable p0
        ) {
          
        }
      });
    view = finder.findRequiredView(source, R.id.btnSendMessage, "field 'btnSendMessage' and method 'onSendClick'");
    target.btnSendMessage = finder.castView(view, R.id.btnSendMessage, "field 'btnSendMessage'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSendClick();
        }
      });
    view = finder.findRequiredView(source, R.id.lvMessage, "field 'mListViewMessage'");
    target.mListViewMessage = finder.castView(view, R.id.lvMessage, "field 'mListViewMessage'");
  }

  /**
   * Nulls the three fields; the text watcher and click listener stay attached to the views.
   */
  @Override public void reset(T target) {
    target.edtContentMessage = null;
    target.btnSendMessage = null;
    target.mListViewMessage = null;
  }
}
