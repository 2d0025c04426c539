/*
 * Fills DriverFragment's Bus field for the Dagger object graph. attach asks the linker for the
 * binding keyed "com.squareup.otto.Bus", getDependencies reports it as a member-injection
 * dependency, and injectMembers assigns its instance. attach must run before injectMembers,
 * because mBus stays null until then.
 */
package com.mivitra.taxidriver.client.core.app;

import com.squareup.otto.Bus;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DriverFragment>} implementation which injects
 * the annotated fields of {@code DriverFragment}.
 */
public final class DriverFragment$$InjectAdapter extends Binding<DriverFragment>
    implements MembersInjector<DriverFragment> {
  private Binding<Bus> mBus;

  public DriverFragment$$InjectAdapter() {
    super(null, "members/com.mivitra.taxidriver.client.core.app.DriverFragment",
        false, DriverFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mBus = (Binding<Bus>) linker.requestBinding(
        "com.squareup.otto.Bus", DriverFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mBus);
  }

  @Override
  public void injectMembers(DriverFragment object) {
    object.mBus = mBus.get();
  }

}
