/*
 * Binds lvReceipt to ReceiptFragment's mListViewReceipt and turns each row tap into onItemClick
 * with the row position, which the fragment reads from its receipt adapter. The list view must be
 * present when inject runs.
 */
package com.mivitra.taxidriver.client.feature.receipt;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class ReceiptFragment$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.receipt.ReceiptFragment> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lvReceipt, "field 'mListViewReceipt' and method 'onItemClick'");
    target.mListViewReceipt = finder.castView(view, R.id.lvReceipt, "field 'mListViewReceipt'");
    ((android.widget.AdapterView<?>) view).setOnItemClickListener(
      new android.widget.AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          android.widget.AdapterView<?> p0,
          android.view.View p1,
          int p2,
          long p3
        ) {
          // Parent, row view and row id are dropped; only the position reaches the fragment.
          target.onItemClick(p2);
        }
      });
  }

  @Override public void reset(T target) {
    // Nulls the list field; the item listener stays set on the view.
    target.mListViewReceipt = null;
  }
}
