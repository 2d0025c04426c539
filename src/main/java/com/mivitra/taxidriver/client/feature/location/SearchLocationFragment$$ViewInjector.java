/*
 * Binds lvSearchLocation to SearchLocationFragment's mListView and routes each row tap to
 * onItemClick with the row position. The fragment uses that position to index its list of picks.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class SearchLocationFragment$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.location.SearchLocationFragment> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lvSearchLocation, "field 'mListView' and method 'onItemClick'");
    target.mListView = finder.castView(view, R.id.lvSearchLocation, "field 'mListView'");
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

  /**
   * Nulls mListView; the item listener remains set on the view.
   */
  @Override public void reset(T target) {
    target.mListView = null;
  }
}
