/*
 * Registers ActivityModule's five @Provides methods with Dagger 1 under string keys, so an
 * activity-level object graph can build them without reflection. getBindings adds one
 * ProvidesBinding per method. For the two bindings with parameters, the linker calls attach to
 * resolve Bus and QUpRestAdapter; this module provides neither, so both come from the AppModule
 * graph it is added to. getDependencies reports those links so the graph can check them, and get()
 * passes the resolved values to the module method. The three parameterless bindings have no attach
 * and call the module directly.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Context;
import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.network.FourSquareClient;
import com.mivitra.taxidriver.client.core.network.LocationClient;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class ActivityModule$$ModuleAdapter extends ModuleAdapter<com.mivitra.taxidriver.client.core.app.ActivityModule> {
  /**
   * The members/ prefix is Dagger 1's key form for injecting a class's fields rather than
   * providing an instance. The 21 entries mirror the injects array on ActivityModule in the same
   * order, so a new activity has to appear in both.
   */
  private static final String[] INJECTS = { "members/com.mivitra.taxidriver.client.feature.pickup.MessagesActivity", "members/com.mivitra.taxidriver.client.feature.signin.SignInActivity", "members/com.mivitra.taxidriver.client.feature.report.ReportDetailActivity", "members/com.mivitra.taxidriver.client.feature.request.RequestActivity", "members/com.mivitra.taxidriver.client.feature.location.SearchLocationActivity", "members/com.mivitra.taxidriver.client.feature.receipt.ReceiptDetailActivity", "members/com.mivitra.taxidriver.client.feature.drop.NavigationActivity", "members/com.mivitra.taxidriver.client.feature.profile.ShiftActivity", "members/com.mivitra.taxidriver.client.feature.about.TermOfUseActivity", "members/com.mivitra.taxidriver.client.feature.receipt.ClosedReceiptActivity", "members/com.mivitra.taxidriver.client.feature.splash.SplashActivity", "members/com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity", "members/com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity", "members/com.mivitra.taxidriver.client.feature.receipt.InputCCActivity", "members/com.mivitra.taxidriver.client.feature.agreement.AgreementActivity", "members/com.mivitra.taxidriver.client.core.service.QUPService", "members/com.mivitra.taxidriver.client.feature.update.UpdateActivity", "members/com.mivitra.taxidriver.client.core.app.QUpMainActivity", "members/com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity", "members/com.mivitra.taxidriver.client.feature.home.SelectCarActivity", "members/com.mivitra.taxidriver.client.feature.profile.ChangePasswordActivity" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public ActivityModule$$ModuleAdapter() {
    // After the module class come the injectable keys, no static injections, false for overrides
    // and no included modules. The two trues mark the module complete and library, the last
    // matching library = true on ActivityModule.
    super(com.mivitra.taxidriver.client.core.app.ActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public void getBindings(BindingsGroup map, com.mivitra.taxidriver.client.core.app.ActivityModule module) {
    // The activity is bound under its @ForActivity key, beside the application's @ForApp one.
    map.contributeProvidesBinding("@com.mivitra.taxidriver.library.anotation.ForActivity()/android.content.Context", new ProvideActivityContextProvidesAdapter(module));
    map.contributeProvidesBinding("android.support.v7.app.ActionBar", new ProvideActionBarProvidesAdapter(module));
    map.contributeProvidesBinding("com.squareup.picasso.Picasso", new ProvidePicassoProvidesAdapter(module));
    // Each key string must equal the one consumers request through the linker; any mismatch leaves
    // that dependency unresolved when the graph links.
    map.contributeProvidesBinding("com.mivitra.taxidriver.client.core.network.LocationClient", new ProvideLocationClientProvidesAdapter(module));
    map.contributeProvidesBinding("com.mivitra.taxidriver.client.core.network.FourSquareClient", new ProvideFourSquareClientProvidesAdapter(module));
  }

  /**
   * Manages access to {@link ActivityModule#provideFourSquareClient(Bus,
   * QUpRestAdapter)}.
   */
  public static final class ProvideFourSquareClientProvidesAdapter extends ProvidesBinding<FourSquareClient> implements Provider<FourSquareClient> {
    private final com.mivitra.taxidriver.client.core.app.ActivityModule module;
    /**
     * These stay null until attach runs, and get() dereferences both, so the linker must attach
     * this binding before any get().
     */
    private Binding<Bus> bus;
    private Binding<QUpRestAdapter> restAdapter;

    public ProvideFourSquareClientProvidesAdapter(com.mivitra.taxidriver.client.core.app.ActivityModule module) {
      // The true marks the binding singleton, matching @Singleton on the module method, so the
      // graph calls get() once and reuses the result. The last two strings name the source module
      // and method.
      super("com.mivitra.taxidriver.client.core.network.FourSquareClient", true, "com.mivitra.taxidriver.client.core.app.ActivityModule", "provideFourSquareClient");
      this.module = module;
      // Library bindings are not reported as unused when the graph is validated.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // ActivityModule is passed as the requiring module. It has no Bus binding of its own, so the
      // linker finds Bus in the graph this one extends.
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ActivityModule.class, getClass().getClassLoader());
      restAdapter = (Binding<QUpRestAdapter>) linker.requestBinding("com.mivitra.taxidriver.library.network.QUpRestAdapter", ActivityModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Listing both bindings lets graph validation see this edge, for example when it checks for
      // missing bindings or cycles.
      getBindings.add(bus);
      getBindings.add(restAdapter);
    }

    @Override
    public FourSquareClient get() {
      // The values are read from the linked bindings on every call. Singleton caching is done by
      // the wrapper the linker places around this binding, not here.
      return module.provideFourSquareClient(bus.get(), restAdapter.get());
    }
  }

  /**
   * Manages access to {@link ActivityModule#provideLocationClient(Bus,
   * QUpRestAdapter)}.
   */
  public static final class ProvideLocationClientProvidesAdapter extends ProvidesBinding<LocationClient> implements Provider<LocationClient> {
    private final com.mivitra.taxidriver.client.core.app.ActivityModule module;
    private Binding<Bus> bus;
    private Binding<QUpRestAdapter> restAdapter;

    public ProvideLocationClientProvidesAdapter(com.mivitra.taxidriver.client.core.app.ActivityModule module) {
      super("com.mivitra.taxidriver.client.core.network.LocationClient", true, "com.mivitra.taxidriver.client.core.app.ActivityModule", "provideLocationClient");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // These are the same two keys the Foursquare binding uses, so both clients get the one Bus
      // and the one QUpRestAdapter held by the parent graph.
      bus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", ActivityModule.class, getClass().getClassLoader());
      restAdapter = (Binding<QUpRestAdapter>) linker.requestBinding("com.mivitra.taxidriver.library.network.QUpRestAdapter", ActivityModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(bus);
      getBindings.add(restAdapter);
    }

    @Override
    public LocationClient get() {
      return module.provideLocationClient(bus.get(), restAdapter.get());
    }
  }

  /**
   * Manages access to {@link ActivityModule#providePicasso()}.
   */
  public static final class ProvidePicassoProvidesAdapter extends ProvidesBinding<Picasso> implements Provider<Picasso> {
    private final com.mivitra.taxidriver.client.core.app.ActivityModule module;

    public ProvidePicassoProvidesAdapter(com.mivitra.taxidriver.client.core.app.ActivityModule module) {
      super("com.squareup.picasso.Picasso", true, "com.mivitra.taxidriver.client.core.app.ActivityModule", "providePicasso");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Picasso get() {
      // With no dependencies there is no attach or getDependencies override; the module method
      // builds the instance by itself.
      return module.providePicasso();
    }
  }

  /**
   * Manages access to {@link ActivityModule#provideActionBar()}.
   */
  public static final class ProvideActionBarProvidesAdapter extends ProvidesBinding<ActionBar> implements Provider<ActionBar> {
    private final com.mivitra.taxidriver.client.core.app.ActivityModule module;

    public ProvideActionBarProvidesAdapter(com.mivitra.taxidriver.client.core.app.ActivityModule module) {
      super("android.support.v7.app.ActionBar", true, "com.mivitra.taxidriver.client.core.app.ActivityModule", "provideActionBar");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ActionBar get() {
      return module.provideActionBar();
    }
  }

  /**
   * Manages access to {@link ActivityModule#provideActivityContext()}.
   */
  public static final class ProvideActivityContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final com.mivitra.taxidriver.client.core.app.ActivityModule module;

    public ProvideActivityContextProvidesAdapter(com.mivitra.taxidriver.client.core.app.ActivityModule module) {
      // The qualifier is part of the key string, so an injection point without @ForActivity does
      // not match this binding.
      super("@com.mivitra.taxidriver.library.anotation.ForActivity()/android.content.Context", true, "com.mivitra.taxidriver.client.core.app.ActivityModule", "provideActivityContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      // Returns the activity held by the module, so every consumer in this graph shares that one
      // activity instance.
      return module.provideActivityContext();
    }
  }
}
