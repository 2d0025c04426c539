/*
 * Dagger binding that builds PlateNumberActivity instances and fills their injected fields. attach
 * must run first, resolving the Bus binding and the DriverActivity members binding, and
 * getDependencies reports both as member-injection dependencies. get creates a new activity and
 * injects it. injectMembers sets mBus, then hands the object to the DriverActivity binding for its
 * inherited fields.
 */
package com.mivitra.taxidriver.client.feature.profile;

import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PlateNumberActivity$$InjectAdapter extends Binding<PlateNumberActivity> implements Provider<PlateNumberActivity>, MembersInjector<PlateNumberActivity> {
  private Binding<Bus> mBus;
  private Binding<DriverActivity> supertype;

  public PlateNumberActivity$$InjectAdapter() {
    // Registered under both the provide key and the members key, and not as a singleton, so each
    // get call returns a new instance.
    super("com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity", "members/com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity", false, PlateNumberActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", PlateNumberActivity.class, getClass().getClassLoader());
    supertype = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", PlateNumberActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mBus);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PlateNumberActivity get() {
    PlateNumberActivity result = new PlateNumberActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PlateNumberActivity object) {
    object.mBus = mBus.get();
    supertype.injectMembers(object);
  }

}
