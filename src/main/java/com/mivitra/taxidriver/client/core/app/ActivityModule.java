/*
 * Declares the objects tied to one driver activity: its Context, its action bar, an image loader,
 * and two HTTP clients, one for the Google Maps API and one for Foursquare. Each ActivityModule
 * wraps a single DriverActivity and is added to the AppModule graph. Bus and QUpRestAdapter
 * therefore come from application scope, while everything declared here is cached once per
 * activity graph. Both client methods start from the shared QUpRestAdapter, set their own endpoint
 * and build a typed API interface from it. The injects list names the classes that graph can
 * inject.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Context;
import android.support.v7.app.ActionBar;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.mivitra.taxidriver.client.core.maps.FourSquareResponse;
import com.mivitra.taxidriver.client.core.network.FourSquareApi;
import com.mivitra.taxidriver.client.core.network.FourSquareClient;
import com.mivitra.taxidriver.client.core.network.FourSquareClientImpl;
import com.mivitra.taxidriver.client.core.network.LocationApi;
import com.mivitra.taxidriver.client.core.network.LocationClient;
import com.mivitra.taxidriver.client.core.network.LocationClientImpl;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.about.TermOfUseActivity;
import com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.location.SearchLocationActivity;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.profile.ChangePasswordActivity;
import com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity;
import com.mivitra.taxidriver.client.feature.profile.ShiftActivity;
import com.mivitra.taxidriver.client.feature.receipt.ClosedReceiptActivity;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptDetailActivity;
import com.mivitra.taxidriver.client.feature.report.ReportDetailActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.library.anotation.ForActivity;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import dagger.Provides;

import javax.inject.Singleton;

import retrofit.converter.GsonConverter;

@dagger.Module(
		injects = {
				MessagesActivity.class,
				SignInActivity.class,
				ReportDetailActivity.class,
				RequestActivity.class,
				SearchLocationActivity.class,
				ReceiptDetailActivity.class,
				NavigationActivity.class,
				ShiftActivity.class,
				TermOfUseActivity.class,
				ClosedReceiptActivity.class,
				SplashActivity.class,
				PaymentCompletedActivity.class,
				PlateNumberActivity.class,
				InputCCActivity.class,
				AgreementActivity.class,
				QUPService.class,
				UpdateActivity.class,
				QUpMainActivity.class,
                FleetCodeActivity.class,
                SelectCarActivity.class,
                ChangePasswordActivity.class
		},
		addsTo = AppModule.class,
		library = true
)
public class ActivityModule {
    // Keeps the activity reachable for as long as the module and any graph built from it.
    private final DriverActivity activity;

    public ActivityModule(DriverActivity activity) {
        this.activity = activity;
    }

    // Other methods here call this directly rather than through the graph. That gives the same
    // result, because it always returns the same field and needs no scoping.
    @ForActivity
    @Provides
    @Singleton
    Context provideActivityContext() {
        return this.activity;
    }

    // The action bar is read when first requested and then cached for this graph. A consumer that
    // asks before the activity sets up its action bar keeps that earlier value.
    @Provides
    @Singleton
    ActionBar provideActionBar() {
        return activity.getSupportActionBar();
    }

    @Provides
    @Singleton
    Picasso providePicasso() {
        // Picasso.with returns Picasso's process-wide default instance, so the loader is not
        // scoped to this activity even though the activity context is passed in.
        return Picasso.with(this.provideActivityContext());
    }

    @Provides
    @Singleton
    LocationClient provideLocationClient(Bus bus, QUpRestAdapter restAdapter) {
        // No converter is set for this client, unlike the Foursquare client below.
        return new LocationClientImpl(this.provideActivityContext(),
                bus, restAdapter.setEndpoint("https://maps.googleapis.com/maps/api/").build().create(LocationApi.class));
    }

    @Provides
    @Singleton
    FourSquareClient provideFourSquareClient(Bus bus, QUpRestAdapter restAdapter) {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // Maps camelCase Java fields to snake_case JSON names; for example, a field checkinsCount
        // would read the JSON key checkins_count.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        gsonBuilder
                .registerTypeAdapter(FourSquareResponse.class, new FourSquareResponse.FourSquareResponseTypeAdapter());
        // Only this client's converter is replaced. The Gson instance is created on each call to
        // this method, which the @Singleton scope limits to once per activity graph.
        return new FourSquareClientImpl(bus, this.provideActivityContext(),
                restAdapter.setEndpoint("https://api.foursquare.com/v2/")
                        .setConverter(new GsonConverter(gsonBuilder.create())).build().create(FourSquareApi.class));
    }

}
