/*
 * Binds InboxFragment's list lvInbox to mListViewInbox and sends each row tap to onItemClick with
 * the tapped position only. It then binds tvContent to mWebView; both views are required when
 * inject runs.
 */
package com.mivitra.taxidriver.client.feature.inbox;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class InboxFragment$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.inbox.InboxFragment> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lvInbox, "field 'mListViewInbox' and method 'onItemClick'");
    target.mListViewInbox = finder.castView(view, R.id.lvInbox, "field 'mListViewInbox'");
    ((android.widget.AdapterView<?>) view).setOnItemClickListener(
      new android.widget.AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          android.widget.AdapterView<?> p0,
          android.view.View p1,
          int p2,
          long p3
        ) {
          // Only the position is passed; the parent, row view and row id are dropped.
          target.onItemClick(p2);
        }
      });
    view = finder.findRequiredView(source, R.id.tvContent, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.tvContent, "field 'mWebView'");
  }

  /**
   * Nulls both fields; the item listener stays set on the list view itself.
   */
  @Override public void reset(T target) {
    target.mListViewInbox = null;
    target.mWebView = null;
  }
}
