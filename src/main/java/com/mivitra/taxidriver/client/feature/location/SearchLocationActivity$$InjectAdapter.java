/*
 * Dagger binding that creates SearchLocationActivity instances and fills their LocationClient and
 * FourSquareClient fields. It then hands the same object to DriverActivity's members binding for
 * the inherited fields. attach resolves all three bindings through the Linker, so it must run
 * before get or injectMembers use them.
 */
package com.mivitra.taxidriver.client.feature.location;

import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.mivitra.taxidriver.client.core.network.FourSquareClient;
import com.mivitra.taxidriver.client.core.network.LocationClient;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SearchLocationActivity$$InjectAdapter extends Binding<SearchLocationActivity> implements Provider<SearchLocationActivity>, MembersInjector<SearchLocationActivity> {
    private Binding<LocationClient> mLocationClient;
    private Binding<FourSquareClient> mFourSquareClient;
    private Binding<DriverActivity> supertype;

    public SearchLocationActivity$$InjectAdapter() {
        // Registers under the provider key and the "members/" key; false marks the binding as not
        // a singleton, so each get() builds a new activity.
        super("com.mivitra.taxidriver.client.feature.location.SearchLocationActivity", "members/com.mivitra.taxidriver.client.feature.location.SearchLocationActivity", false, SearchLocationActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        // Resolves the field dependencies through the linker; get and injectMembers dereference
        // these bindings, so this must have run first.
        mLocationClient = (Binding<LocationClient>) linker.requestBinding("com.mivitra.taxidriver.client.core.network.LocationClient", SearchLocationActivity.class, getClass().getClassLoader());
        mFourSquareClient = (Binding<FourSquareClient>) linker.requestBinding("com.mivitra.taxidriver.client.core.network.FourSquareClient", SearchLocationActivity.class, getClass().getClassLoader());
        // The members-only binding of DriverActivity injects the fields declared in the
        // superclass.
        supertype = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", SearchLocationActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go to members injection; get() needs no constructor arguments, so getBindings
        // is left untouched.
        injectMembersBindings.add(mLocationClient);
        injectMembersBindings.add(mFourSquareClient);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SearchLocationActivity get() {
        SearchLocationActivity result = new SearchLocationActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SearchLocationActivity object) {
        object.mLocationClient = mLocationClient.get();
        object.mFourSquareClient = mFourSquareClient.get();
        // Superclass fields are filled after this class's own two fields.
        supertype.injectMembers(object);
    }
}
