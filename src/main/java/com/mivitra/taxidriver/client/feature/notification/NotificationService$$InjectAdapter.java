package com.mivitra.taxidriver.client.feature.notification;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that creates NotificationService instances and injects
 * its {@literal @}Inject fields.
 */
public final class NotificationService$$InjectAdapter extends Binding<NotificationService> implements Provider<NotificationService>, MembersInjector<NotificationService> {

    /**
     * A binding representing the mNotificationManager field in NotificationService
     * which is of type com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager.
     */
    private Binding<QUpNotificationManager> mNotificationManager;

    /**
     * Creates a new uninitialized binding for NotificationService.
     */
    public NotificationService$$InjectAdapter() {
      // The first key provides instances, and the "members/" key serves field injection. false
      // means the binding is not a singleton.
      super("com.mivitra.taxidriver.client.feature.notification.NotificationService", "members/com.mivitra.taxidriver.client.feature.notification.NotificationService", false, NotificationService.class);
    }

    /**
     * Used by the injector to initialize the bindings collection so
     * it can be used during the attach phase.
     */
    @Override
    public void attach(Linker linker) {
      // The field's binding is looked up by its type's key. NotificationService is named as the
      // requester.
      mNotificationManager = (Binding<QUpNotificationManager>) linker.requestBinding("com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager", NotificationService.class, getClass().getClassLoader());
    }

    /**
     * Used by the injector to register this bindings dependency for
     * cyclic dependency detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // The field is registered as a members-injection dependency, since the constructor takes no
      // arguments.
      injectMembersBindings.add(mNotificationManager);
    }

    /**
     * Returns a new NotificationService with all its injectable members
     * supplied by the injector.
     */
    @Override
    public NotificationService get() {
      // Built with the no-arg constructor. Fields are filled only afterwards, so they are null
      // inside the constructor.
      NotificationService result = new NotificationService();
      injectMembers(result);
      return result;
    }

    /**
     * Injects the dependencies into the field and/or methods for the given object.
     */
    @Override
    public void injectMembers(NotificationService object) {
      // Each injection asks the binding again. Whether this yields a shared instance depends on
      // that binding's scope.
      object.mNotificationManager = mNotificationManager.get();
    }

}
