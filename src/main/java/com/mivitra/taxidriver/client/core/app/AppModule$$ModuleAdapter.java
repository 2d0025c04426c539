/*
 * Registers AppModule's four @Provides methods with Dagger 1 as singleton library bindings keyed
 * by type name, with the application Context under its @ForApp qualifier. Only the notification
 * manager binding has parameters. Its attach asks the linker for the @ForApp Context and Bus keys,
 * which are served by bindings added in this same getBindings call. The other three call their
 * module method directly. Activity graphs that extend this one resolve their Bus and
 * QUpRestAdapter requests against the bindings registered here.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Context;

import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;
import com.squareup.otto.Bus;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

public final class AppModule$$ModuleAdapter extends ModuleAdapter<com.mivitra.taxidriver.client.core.app.AppModule> {
  /**
   * This is empty because AppModule declares no injects; injection of the activities and the
   * service is listed on ActivityModule instead.
   */
  private static final String[] INJECTS = { };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public AppModule$$ModuleAdapter() {
    // The flags follow the same order as the activity adapter: overrides false, complete true,
    // library true.
    super(com.mivitra.taxidriver.client.core.app.AppModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override
  public void getBindings(BindingsGroup map, com.mivitra.taxidriver.client.core.app.AppModule module) {
    map.contributeProvidesBinding("@com.mivitra.taxidriver.library.anotation.ForApp()/android.content.Context", new ProvideApplicationContextProvidesAdapter(module));
    map.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
    // The QUpRestAdapter key is served by provideLocationRestAdapter, so every request for
    // QUpRestAdapter, in this graph or in one extending it, reaches that method.
    map.contributeProvidesBinding("com.mivitra.taxidriver.library.network.QUpRestAdapter", new ProvideLocationRestAdapterProvidesAdapter(module));
    map.contributeProvidesBinding("com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager", new ProvideQUpNotificationManagerProvidesAdapter(module));
  }

  /**
   * Manages access to {@link AppModule#provideQUpNotificationManager(Context,
   * Bus)}.
   */
  public static final class ProvideQUpNotificationManagerProvidesAdapter extends ProvidesBinding<QUpNotificationManager> implements Provider<QUpNotificationManager> {
    private final AppModule module;
    /**
     * Both fields stay null until attach runs, and get() depends on the linker attaching first.
     */
    private Binding<Context> context;
    private Binding<Bus> mBus;

    public ProvideQUpNotificationManagerProvidesAdapter(AppModule module) {
      super("com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager", true, "com.mivitra.taxidriver.client.core.app.AppModule", "provideQUpNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // The key string carries the @ForApp qualifier, so this resolves to the application Context,
      // not an activity one, even when the request comes from an activity graph.
      context = (Binding<Context>) linker.requestBinding("@com.mivitra.taxidriver.library.anotation.ForApp()/android.content.Context", AppModule.class, getClass().getClassLoader());
      mBus = (Binding<Bus>) linker.requestBinding("com.squareup.otto.Bus", AppModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declared so validation sees that the notification manager depends on the Context and Bus
      // bindings.
      getBindings.add(context);
      getBindings.add(mBus);
    }

    @Override
    public QUpNotificationManager get() {
      // Each call builds a new manager from the linked values, but the singleton flag set in the
      // constructor means the graph calls this only once.
      return module.provideQUpNotificationManager(context.get(), mBus.get());
    }
  }

  /**
   * Manages access to {@link AppModule#provideLocationRestAdapter()}.
   */
  public static final class ProvideLocationRestAdapterProvidesAdapter extends ProvidesBinding<QUpRestAdapter> implements Provider<QUpRestAdapter> {
    private final AppModule module;

    public ProvideLocationRestAdapterProvidesAdapter(AppModule module) {
      super("com.mivitra.taxidriver.library.network.QUpRestAdapter", true, "com.mivitra.taxidriver.client.core.app.AppModule", "provideLocationRestAdapter");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public QUpRestAdapter get() {
      // With no parameters, the module method builds the adapter without any linked bindings.
      return module.provideLocationRestAdapter();
    }
  }

  /**
   * Manages access to {@link AppModule#provideBus()}.
   */
  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> implements Provider<Bus> {
    private final AppModule module;

    public ProvideBusProvidesAdapter(AppModule module) {
      super("com.squareup.otto.Bus", true, "com.mivitra.taxidriver.client.core.app.AppModule", "provideBus");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Bus get() {
      // There is one Bus per application graph. Activity graphs request the same key, so posts and
      // subscriptions from different activities share it.
      return module.provideBus();
    }
  }

  /**
   * Manages access to {@link AppModule#provideApplicationContext()}.
   */
  public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final AppModule module;

    public ProvideApplicationContextProvidesAdapter(AppModule module) {
      super("@com.mivitra.taxidriver.library.anotation.ForApp()/android.content.Context", true, "com.mivitra.taxidriver.client.core.app.AppModule", "provideApplicationContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideApplicationContext();
    }
  }
}
