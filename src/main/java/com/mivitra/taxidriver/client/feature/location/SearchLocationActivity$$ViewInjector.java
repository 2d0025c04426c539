/*
 * Binds SearchLocationActivity's mPagerTabStrip and mViewPager to R.id.pagerTabStrip and
 * R.id.pager. castView converts each found view to the field's type, and a missing view fails
 * inject.
 */
package com.mivitra.taxidriver.client.feature.location;

import android.view.View;
import com.mivitra.taxidriver.R;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class SearchLocationActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.location.SearchLocationActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pagerTabStrip, "field 'mPagerTabStrip'");
    target.mPagerTabStrip = finder.castView(view, R.id.pagerTabStrip, "field 'mPagerTabStrip'");
    view = finder.findRequiredView(source, R.id.pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.pager, "field 'mViewPager'");
  }

  /**
   * Drops both references so the activity no longer holds the pager views.
   */
  @Override public void reset(T target) {
    target.mPagerTabStrip = null;
    target.mViewPager = null;
  }
}
