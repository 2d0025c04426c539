/*
 * Binds the view with id lvMyBook to the fragment's mListViewBook field when injecting, and sets
 * the field back to null on reset.
 */
package com.mivitra.taxidriver.client.feature.trips;

import android.view.View;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

public class MyTripsFragment$$ViewInjector<T extends MyTripsFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the layout has no such view, and the quoted field name is used
    // in that error.
    view = finder.findRequiredView(source, R.id.lvMyBook, "field 'mListViewBook'");
    target.mListViewBook = finder.castView(view, R.id.lvMyBook, "field 'mListViewBook'");
  }

  @Override public void reset(T target) {
    target.mListViewBook = null;
  }
}
