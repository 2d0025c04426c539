/*
 * Binds a FleetCodeActivity to its layout: the fleet code field is looked up and cast into the
 * activity's edtFleetCode, and a click on the continue button calls onContinueClick. reset clears
 * only the field reference.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;

public class FleetCodeActivity$$ViewInjector<T extends com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.edtFleetCode, "field 'edtFleetCode'");
        target.edtFleetCode = finder.castView(view, R.id.edtFleetCode, "field 'edtFleetCode'");
        // DebouncingOnClickListener drops clicks that arrive in quick succession, so a rapid
        // double tap does not call onContinueClick twice.
        view = finder.findRequiredView(source, R.id.btnContinueFleet, "method 'onContinueClick'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View v
                    ) {
                        target.onContinueClick();

                    }
                });
    }

    @Override public void reset(T target) {
        target.edtFleetCode = null;

    }
}
