/*
 * Describes FragmentModule to Dagger 1's object graph at runtime: it lists the member-injection
 * keys the module serves, declares no static injections or included modules, and builds module
 * instances on request through newModule.
 */
package com.mivitra.taxidriver.client.core.app;

import dagger.internal.ModuleAdapter;

public final class FragmentModule$$ModuleAdapter extends ModuleAdapter<FragmentModule> {
    /**
     * Each key is "members/" plus a fully qualified fragment class name, and the list mirrors the
     * injects array on FragmentModule, so the two lists must change together.
     */
    private static final String[] INJECTS = { "members/com.mivitra.taxidriver.client.feature.home.HomeFragment", "members/com.mivitra.taxidriver.client.feature.profile.ProfileFragment", "members/com.mivitra.taxidriver.client.feature.location.SearchLocationFragment", "members/com.mivitra.taxidriver.client.feature.drop.DropOffFragment", "members/com.mivitra.taxidriver.client.feature.receipt.ReceiptFragment", "members/com.mivitra.taxidriver.client.feature.inbox.InboxFragment", "members/com.mivitra.taxidriver.client.feature.about.AboutFragment", "members/com.mivitra.taxidriver.client.feature.pickup.PickUpFragment", "members/com.mivitra.taxidriver.client.feature.report.ReportFragment", "members/com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment", "members/com.mivitra.taxidriver.client.feature.trips.MyTripsFragment" };
    private static final Class<?>[] STATIC_INJECTIONS = {  };
    private static final Class<?>[] INCLUDES = {  };

    public FragmentModule$$ModuleAdapter() {
        // In Dagger 1's constructor order the three booleans mean that the module does not
        // override bindings, is complete, and is a library.
        super(com.mivitra.taxidriver.client.core.app.FragmentModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
    }

    @Override
    public FragmentModule newModule() {
        return new FragmentModule();
    }
}
