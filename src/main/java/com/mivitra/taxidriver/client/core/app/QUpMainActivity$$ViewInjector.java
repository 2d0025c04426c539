/*
 * Binds QUpMainActivity's drawer views through ButterKnife. inject looks up the drawer layout and
 * the drawer list by id in the given source and stores both on the target. It also routes list
 * item clicks to the target's onItemMenuClick with the clicked position, and reset clears both
 * fields.
 */
package com.mivitra.taxidriver.client.core.app;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;

public class QUpMainActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.core.app.QUpMainActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the given description when the id is absent, so both views
        // must exist in the layout.
        view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
        target.mDrawerLayout = finder.castView(view, R.id.drawer_layout, "field 'mDrawerLayout'");
        // A single lookup serves both the field and the click listener, which is why the
        // description names both.
        view = finder.findRequiredView(source, R.id.left_drawer, "field 'mDrawerList' and method 'onItemMenuClick'");
        target.mDrawerList = finder.castView(view, R.id.left_drawer, "field 'mDrawerList'");
        ((AdapterView<?>) view).setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(
                    AdapterView<?> p0,
                    View p1,
                    int p2,
                    long p3
                ) {
                    // Only the position is passed on; the parent, the row view and the row id are
                    // dropped.
                    target.onItemMenuClick(p2);
                }
            });
    }

    @Override public void reset(T target) {
        target.mDrawerLayout = null;
        target.mDrawerList = null;
    }
}
