/*
 * Supplies the application-wide objects: the application as a @ForApp Context, one event bus, one
 * QUpRestAdapter, and a notification manager built from the first two. Each is @Singleton, so an
 * application graph creates each one once and the activity graphs added to it reuse them.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Context;

import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxidriver.library.anotation.ForApp;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;
import com.squareup.otto.Bus;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * App module, available for injection throughout the application.
 */
@dagger.Module(library = true)
public class AppModule {
	private final DriverApplication application;

	public AppModule(DriverApplication application) {
		this.application = application;
	}

	@Provides @ForApp
    @Singleton
    Context provideApplicationContext() {
        return this.application;
    }

    @Provides
    @Singleton
    Bus provideBus() {
        return new BusProvider();
    }

    @Provides
    @Singleton
    QUpRestAdapter provideLocationRestAdapter() {
        return new QUpRestAdapter();
    }

    @Provides
    @Singleton
    QUpNotificationManager provideQUpNotificationManager(final @ForApp Context context, Bus mBus) {
        return new QUpNotificationManager(context,mBus);
    }
}
