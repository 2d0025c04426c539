/*
 * Declares a Dagger module that has no provider methods and extends the graph built from
 * ActivityModule. Each listed fragment can then receive field injection from bindings that the
 * activity-level graph already holds.
 */
package com.mivitra.taxidriver.client.core.app;

import com.mivitra.taxidriver.client.feature.about.AboutFragment;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.inbox.InboxFragment;
import com.mivitra.taxidriver.client.feature.location.SearchLocationFragment;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.profile.ProfileFragment;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptFragment;
import com.mivitra.taxidriver.client.feature.report.ReportFragment;
import com.mivitra.taxidriver.client.feature.trips.MyTripsFragment;

import dagger.Module;

/**
 * Setting library = true turns off Dagger's unused-binding check for this module. Any fragment
 * added to injects also needs its key in the INJECTS array of FragmentModule$$ModuleAdapter.
 */
@Module(
        addsTo = ActivityModule.class,
        injects = {
                HomeFragment.class,
                ProfileFragment.class,
                SearchLocationFragment.class,
                DropOffFragment.class,
                ReceiptFragment.class,
                InboxFragment.class,
                AboutFragment.class,
                PickUpFragment.class,
                ReportFragment.class,
                PendingReceiptFragment.class,
                MyTripsFragment.class
        },
        library = true
)
public class FragmentModule {
}
