package com.mivitra.taxidriver.client.core.app;

import android.app.Application;

import dagger.ObjectGraph;

/**
 * Holds the application graph. Activities, fragments and services plus their own modules onto it.
 */
public class DriverApplication extends Application {

    private ObjectGraph mAppGraph;

    @Override
    public void onCreate() {
        super.onCreate();
        getAppGraph();
    }

    public synchronized ObjectGraph getAppGraph() {
        if (mAppGraph == null) {
            mAppGraph = ObjectGraph.create(new AppModule(this));
        }
        return mAppGraph;
    }
}
