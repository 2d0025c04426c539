/*
 * Base fragment hosted by a DriverActivity. onCreateView injects it through the activity's object
 * graph, gives the action bar the colorPrimary background (except in HomeFragment), registers it
 * on the bus and inflates its layout. onDestroyView unregisters it and drops the activity
 * reference. Titles, UI-thread posts, socket calls and location lookups go to the activity only
 * while that reference is set. Outside that window they do nothing, or return null.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.app.event.RequestEvent;
import com.mivitra.taxidriver.client.core.service.QUpListener;
import com.mivitra.taxidriver.client.core.utils.Messages;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.library.util.Log;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public abstract class DriverFragment extends Fragment implements QUpListener {

	public final String TAG = getClass().getSimpleName();
    /**
     * Set in onCreateView and cleared in onDestroyView; every forwarding method checks it for
     * null.
     */
    private DriverActivity mActivity;
    @Inject protected Bus mBus;

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG,"onCreateView");
        // The cast requires the host to be a DriverActivity, or it throws ClassCastException.
        mActivity = (DriverActivity) getActivity();
        // Uses the activity's shared graph, so mBus is the activity's Bus; this must come before
        // mBus.register below.
        mActivity.inject(this);

        if (!(this instanceof HomeFragment)) {
            // Set new color on Action Bar.
            final TypedValue value = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(value.data));
            }
        }
        mBus.register(this);

		View view = inflater.inflate(getLayoutResource(), container, false);
		ButterKnife.inject(this, view);
		return view;
	}

    @Override
	public void onDestroyView() {
		super.onDestroyView();
        mActivity = null;

        // Pairs with the register in onCreateView, so a recreated view registers again from a
        // clean state.
        mBus.unregister(this);
		Log.i(TAG,"onDestroyView");
	}

    /**
     * Start activity with the CLEAR_TOP flag
     * @param mClass - Activity which will be start
     */
    protected final void startActivity(Class<? extends DriverActivity> mClass) {
        Intent intent = new Intent(getActivity(), mClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Set Title on Action Bar
     * @param id - string id From string.xml
     */
    protected final void setTitle(int id) {
        if (mActivity != null) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(id);
            }
        }
    }

    protected final void setTitle(String message) {
        if (mActivity != null) {
            ActionBar actionBar = mActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(message);
            }
        }
    }

    /**
     * A runnable posted while no activity is attached is silently dropped.
     */
    protected void runOnUiThread(Runnable runnable) {
        if (mActivity != null) {
            mActivity.runOnUiThread(runnable);
        }
    }

    /**
     * Call Socket from Activity
     * @param event - Request event
     */
    protected void callSocket(RequestEvent event) {
        if (mActivity != null) {
            mActivity.callSocket(event);
        }
    }

    /**
     * Returns null when detached, and also while the activity is still binding and has queued a
     * LOCATION request for the listener.
     */
    protected Location getCurrentLocation(QUpListener listener) {
        Location location = null;
        if (mActivity != null) {
            location = mActivity.getCurrentLocation(listener);
        }
        return location;
    }

    /**
     * Null when detached; otherwise the service location, or the stored last location.
     */
    protected Location getCurrentLocation() {
        Location location = null;
        if (mActivity != null) {
            location = mActivity.getCurrentLocation();
        }
        return location;
    }

    protected abstract int getLayoutResource();

    @Override
    public void onSocketResponse(String action, Object data) {

    }

    @Override
    public void onRequestNetworkError() {
        Messages.showToast(getActivity(), R.string.error_connection, false);
    }
}
